package ua.zalneria.core.route

import kotlin.math.min

/** A profile = a max-speed ceiling and motorway rules. */
enum class Vehicle(val code: String, val maxKmh: Double?, val noMotorway: Boolean) {
    BIKE("bike", 18.0, true),
    SCOOTER("scooter", 45.0, true),
    MOTO("moto", null, false),       // uncapped
    CAR("car", null, false),
    TRUCK("truck", 80.0, false);

    /**
     * Only noMotorway profiles reject edges, and only motorway and motorway-link edges.
     */
    fun forbidsEdge(graph: RoadGraph, i: Int): Boolean {
        if (!noMotorway) return false
        val rc = graph.wayClass(graph.edgeWay(i))
        return rc == RoadClass.MOTORWAY || rc == RoadClass.MOTORWAY_LINK
    }

    /** time_adjust on the route: Σ length/min(profile ceiling, effective speed) / actual Σ length/speed.
     *  ≥1; 1 means the ceiling did not affect the route (car/moto). */
    fun timeFactor(route: Route, graph: RoadGraph): Double {
        // Uncapped profiles are never slowed, so the factor is exactly 1.
        val v = maxKmh ?: return 1.0
        var profT = 0.0
        var actT = 0.0
        for (i in route.segArc.indices) {
            val dm = route.cumM[i + 1] - route.cumM[i]
            // Zero-length segments add no time and are skipped.
            if (dm <= 0.0) continue
            val way = graph.edgeWay(route.arcs[route.segArc[i]].edge)
            val sp = EdgeCost.kmh(graph.wayClass(way), graph.wayMaxspeed(way), 1,
                graph.wayFlags(way), graph.costRules)
            actT += dm / sp
            // For example, 1 km at 90 km/h under an 18 km/h ceiling counts five times as long.
            profT += dm / min(sp, v)
        }
        // An empty route gives 1 instead of dividing by zero.
        return if (actT > 0.0) profT / actT else 1.0
    }

    companion object {
        /**
         * A null or unknown code falls back to CAR.
         */
        fun of(code: String?) = entries.firstOrNull { it.code == code } ?: CAR
    }
}
