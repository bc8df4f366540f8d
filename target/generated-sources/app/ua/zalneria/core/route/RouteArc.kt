package ua.zalneria.core.route

/** Edge index + direction. */
data class RouteArc(val edge: Int, val dir: Int)
