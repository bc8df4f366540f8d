package ua.zalneria.core.model

/**
 * Оценка скорости на повороте.
 *
 * @param speedMps — скорость, м/с.
 * @param sigmaMps — σ скорости, м/с.
 */
data class CurveSpeed(
    override val t: Long,
    val speedMps: Double,
    val sigmaMps: Double,
) : Measurement
