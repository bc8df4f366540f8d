package ua.zalneria.core.model

/** Vibration level as an RMS value. */
data class VibrationLevel(override val t: Long, val rms: Double) : Measurement
