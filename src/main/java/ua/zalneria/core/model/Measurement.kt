package ua.zalneria.core.model

/**
 * One measurement that can be put on the timeline: anything that has a timestamp.
 */
sealed interface Measurement {
    /** Timestamp of taking the measurement. */
    val t: Long
}
