package ua.zalneria.core.route

import ua.zalneria.core.geo.LatLon

/** Result of matching a GPS point onto the road graph. */
data class Snap(
    val edge: Int,
    val t: Double,     // 0..1 along the edge
    val point: LatLon,
    val distM: Double, // distance from the input point to the snapped point
    val bearingRad: Double,
)
