package ua.zalneria.core.model

/** A pedestrian step (one event per step). */
data class StepEvent(override val t: Long) : Measurement
