package ua.zalneria.core.model

/** Recognised sign text. */
data class SignText(override val t: Long, val text: String) : Measurement
