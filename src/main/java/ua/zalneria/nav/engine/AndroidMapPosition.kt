/*
 * Holds one position fix with its accuracy radius in metres and its measurement time.
 */
package ua.zalneria.nav.engine

import ua.zalneria.core.geo.LatLon

/**
 * Speed and bearing values may be null; speedEstimated defaults to false.
 */
data class AndroidMapPosition(
    val pos: LatLon,
    val radiusM: Double,
    val measuredAt: Long,
    val speedMps: Double?,
    val bearingRad: Double?,
    val bearingSigmaRad: Double?,
    val speedEstimated: Boolean = false
)
