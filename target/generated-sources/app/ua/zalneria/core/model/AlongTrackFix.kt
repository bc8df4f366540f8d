package ua.zalneria.core.model

import ua.zalneria.core.geo.LatLon

/**
 * Привязка вдоль пути по карте.
 *
 * @param bearingRad — курс в радианах.
 * @param offsetM    — смещение вдоль пути, м.
 * @param sigmaM     — σ измерения, м.
 */
data class AlongTrackFix(
    override val t: Long,
    val point: LatLon,
    val bearingRad: Double,
    val offsetM: Double,
    val sigmaM: Double,
) : Measurement
