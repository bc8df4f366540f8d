package ua.zalneria.core.route

/** A right-of-way warning over the route. */
data class PriorityEvent(val atM: Double, val kind: Priority)
