package ua.zalneria.nav.ui

import ua.zalneria.core.geo.LatLon
import ua.zalneria.core.route.RoadGraph

/** Ями з графа в межах 2500 м від позиції; помилка → порожній список, аби не ронило UI. */
internal fun mapScreenBumpsPts(graph: RoadGraph, here: LatLon): Any? = try {
    // Any failure, including Errors, yields an empty list instead of propagating.
    graph.bumpsNear(here, 2500.0)
} catch (e: Throwable) {
    emptyList<Any>()
}
