package ua.zalneria.core.model

/**
 * Heading derived from a body seen in the sky.
 *
 * @property yawRad bearing to [body], radians.
 * @property sigmaRad 1σ heading uncertainty, radians.
 * @property body what was recognised.
 */
data class SkyHeading(
    override val t: Long,
    val yawRad: Double,
    val sigmaRad: Double,
    val body: String,
) : Measurement
