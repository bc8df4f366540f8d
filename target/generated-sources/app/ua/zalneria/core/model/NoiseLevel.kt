package ua.zalneria.core.model

/**
 * Ambient noise level.
 *
 * @property db level in decibels.
 */
data class NoiseLevel(override val t: Long, val db: Double) : Measurement
