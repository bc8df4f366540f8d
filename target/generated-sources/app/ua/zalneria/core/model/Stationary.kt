package ua.zalneria.core.model

/** Pseudo-measurement: position does not change, speed ≈ 0. */
data class Stationary(override val t: Long, val strict: Boolean = true) : Measurement
