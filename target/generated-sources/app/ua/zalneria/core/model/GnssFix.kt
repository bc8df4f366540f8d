package ua.zalneria.core.model

import ua.zalneria.core.geo.LatLon

/**
 * GNSS-позиция и скорость.
 *
 * @param pos            — позиция.
 * @param accuracyM      — горизонтальная точность, м.
 * @param speedMps       — скорость, м/с.
 * @param speedAccMps    — σ скорости, м/с.
 * @param bearingRad     — курс в радианах, если приёмник отдал.
 */
data class GnssFix(
    override val t: Long,
    val pos: LatLon,
    val accuracyM: Double,
    val speedMps: Double? = null,
    val speedAccMps: Double? = null,
    val bearingRad: Double? = null,
    val bearingAccRad: Double? = null,
    /**
     * Флаг мок-локации.
     */
    val isMock: Boolean = false,
    val clockOffsetMs: Long? = null,
    val gnssMinusMonoMs: Long? = null,
) : Measurement
