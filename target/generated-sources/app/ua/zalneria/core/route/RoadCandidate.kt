package ua.zalneria.core.route

import ua.zalneria.core.geo.LatLon

/** One road candidate for map matching. */
data class RoadCandidate(
    /** Graph edge id. */
    val edge: Int,
    val dir: Int,
    val point: LatLon,
    val bearingRad: Double,
    /** Distance to [point], metres. */
    val distM: Double,
    /** Probability of this candidate. */
    val prob: Double,
)
