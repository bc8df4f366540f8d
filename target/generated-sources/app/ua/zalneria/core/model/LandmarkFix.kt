package ua.zalneria.core.model

import ua.zalneria.core.geo.LatLon

/**
 * Привязка по ориентиру.
 *
 * @param kind — тип ориентира.
 */
data class LandmarkFix(
    override val t: Long,
    val pos: LatLon,
    val sigmaM: Double,
    val kind: String,
) : Measurement
