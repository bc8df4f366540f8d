package ua.zalneria.core.model

/**
 * Heading measured by the magnetometer.
 *
 * @property yawRad magnetic heading, radians.
 * @property fieldQuality quality of the measured magnetic field.
 */
data class MagHeading(
    override val t: Long,
    val yawRad: Double,
    val fieldQuality: Double,
) : Measurement
