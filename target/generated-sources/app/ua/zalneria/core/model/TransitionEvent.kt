package ua.zalneria.core.model

/**
 * A transition of the given kind; t and detectedT are stored separately.
 */
data class TransitionEvent(
    override val t: Long,
    val kind: TransitionKind,
    val detectedT: Long,
    val confidence: Double,
) : Measurement
