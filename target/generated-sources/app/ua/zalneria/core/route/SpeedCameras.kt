package ua.zalneria.core.route

/** Явное ограничение скорости (км/ч) на ребре дуги маршрута или null. */
fun RoadGraph.speedLimit(arc: RouteArc): Int? = speedLimitOnEdge(arc.edge)

/** Явное ограничение maxspeed пути, к которому относится ребро, или null, если оно не задано. */
fun RoadGraph.speedLimitOnEdge(edge: Int): Int? {
    val v = wayMaxspeed(edgeWay(edge))
    // Zero or negative maxspeed means none is set.
    return if (v > 0) v else null
}
