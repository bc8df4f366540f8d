package ua.zalneria.core.route

import ua.zalneria.core.geo.LatLon

class Route(
    val arcs: List<RouteArc>,
    val points: List<LatLon>,
    val cumM: DoubleArray,
    val segArc: IntArray,
    val timeS: Double,
    val maneuvers: List<Maneuver>,
    // Maxspeed per arc, or 0; index-synced with arcs.
    val arcMaxspeed: IntArray,
    val cameras: List<Pair<Double, String>> = emptyList(),   // (offsetM, type)
    // Bump offsets along the route (m from the start)
    val bumps: List<Double> = emptyList(),
    // Turn points along the route, with their left/right flags.
    val turnPoints: List<TurnPoint> = emptyList(),
    // Speed limit per arc, index-synced with arcs (empty when not available).
    val arcLimit: List<SpeedLimit?> = emptyList()
) {
    val lengthM get() = cumM.last()

    /** Concatenation: [o] appended after this route, its offsets shifted by this route's length. */
    fun concat(o: Route): Route {
        val off = lengthM
        // The first point of o is the same as this route's last point, so it is dropped.
        val mergedPts = points + o.points.drop(1)
        val mergedCum = DoubleArray(mergedPts.size)
        cumM.indices.forEach { mergedCum[it] = cumM[it] }
        for (i in 1 until o.cumM.size) mergedCum[cumM.size - 1 + i] = o.cumM[i] + off
        val mergedSegArc = IntArray(mergedPts.size - 1)
        segArc.indices.forEach { mergedSegArc[it] = segArc[it] }
        // Arc indices of o are shifted by this route's arc count. Example: with 3 arcs here, o's
        // arc 0 becomes 3.
        o.segArc.indices.forEach { mergedSegArc[segArc.size + it] = arcs.size + o.segArc[it] }
        // This route's ARRIVE at the joint and o's first maneuver (its DEPART) are dropped, and o's
        // offsets are shifted. Example: a 1000 m route makes o's 200 m become 1200 m.
        val mergedMan = maneuvers.dropLastWhile { it.type == ManeuverType.ARRIVE } + o.maneuvers.drop(1).map { it.copy(atM = it.atM + off) }
        return Route(arcs + o.arcs, mergedPts, mergedCum, mergedSegArc, timeS + o.timeS, mergedMan,
            arcMaxspeed + o.arcMaxspeed,
            cameras + o.cameras.map { it.copy(first = it.first + off) },
            bumps + o.bumps.map { it + off },
            turnPoints + o.turnPoints.map { it.copy(atM = it.atM + off) },
            if (arcLimit.size == arcs.size && o.arcLimit.size == o.arcs.size) arcLimit + o.arcLimit else emptyList())
    }

    /** Range of ordinals of the maneuver [nextIdx] among same-side turn points before it.
     * Turn points beyond `fromM + 2*behindM` always count; those within `2*behindM` of `fromM`
     * may or may not. `null` if the maneuver is not a left/right turn or is already behind. */
    fun turnsBefore(nextIdx: Int, fromM: Double, behindM: Double): IntRange? {
        val m = maneuvers.getOrNull(nextIdx) ?: return null
        val want = when (m.type) {
            ManeuverType.RIGHT, ManeuverType.SLIGHT_RIGHT, ManeuverType.SHARP_RIGHT,
            ManeuverType.KEEP_RIGHT, ManeuverType.EXIT_RIGHT -> true
            ManeuverType.LEFT, ManeuverType.SLIGHT_LEFT, ManeuverType.SHARP_LEFT,
            ManeuverType.KEEP_LEFT, ManeuverType.EXIT_LEFT -> false
            else -> return null
        }
        // Guard against non-finite or negative behindM.
        val behind = if (behindM.isFinite()) behindM.coerceAtLeast(0.0) else 1e9
        val guard = behind * 2
        if (m.atM < fromM - guard) return null
        var n = 1; var suppressed = 0
        for (t in turnPoints) {
            // Stops at turn points within 12 m before the maneuver, which belong to the maneuver
            // itself. This relies on turnPoints being ordered by atM.
            if (t.atM >= m.atM - 12) break
            // Example: fromM 500, behindM 20 gives guard 40. A turn at 600 counts, one at 520 is
            // uncertain, one at 450 is ignored.
            if (if (want) t.right else t.left) when {
                t.atM > fromM + guard -> n++
                t.atM > fromM - guard -> suppressed++
            }
        }
        // n starts at 1, so the maneuver itself is ordinal 1 plus the certain turns before it.
        return n..(n + suppressed)
    }
}
