package ua.zalneria.core.model

/**
 * Скорость автомобиля.
 *
 * @param speedMps — скорость, м/с.
 */
data class CarSpeed(
    override val t: Long,
    val speedMps: Double,
) : Measurement
