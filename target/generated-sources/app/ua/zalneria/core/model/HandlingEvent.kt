package ua.zalneria.core.model

/**
 * Событие управления.
 */
data class HandlingEvent(
    override val t: Long,
) : Measurement
