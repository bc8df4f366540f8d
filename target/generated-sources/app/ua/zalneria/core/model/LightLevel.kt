package ua.zalneria.core.model

/**
 * Освещённость.
 *
 * @param lux — уровень освещённости, lux.
 */
data class LightLevel(
    override val t: Long,
    val lux: Double,
) : Measurement
