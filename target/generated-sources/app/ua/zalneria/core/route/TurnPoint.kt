package ua.zalneria.core.route

/** A maneuver point at [atM] with left/right turn flags. */
data class TurnPoint(val atM: Double, val left: Boolean, val right: Boolean)
