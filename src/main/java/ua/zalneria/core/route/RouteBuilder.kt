/*
 * Builds a full Route from a router result, which is a list of directed arcs plus fractional start
 * and end positions on the first and last edges. build stitches the arc polylines into one point
 * list, trimming the first and last edge, and computes cumulative distances; every later position
 * (atM) is measured on that scale. It records which arc owns each point and segment. Maneuvers,
 * trigger points and snapped landmarks all read those index arrays, so they must be filled before
 * those steps run.
 */
package ua.zalneria.core.route

import ua.zalneria.core.geo.Geo
import ua.zalneria.core.geo.LatLon
import kotlin.math.abs

/** Router.Result → full Route (geometry, timing, instructions, landmarks, speed limits). */
class RouteBuilder(private val graph: RoadGraph) {

    fun build(result: Router.Result): Route {
        // pts is the merged polyline and pidx gives the arc that owns each segment
        // pts[i]→pts[i+1], so pidx ends up one shorter than pts.
        val pts = ArrayList<LatLon>(); val pidx = IntArrayList()
        val arcs = result.arcs
        val arcAtPt = IntArray(arcs.size)
        for ((ai, arc) in arcs.withIndex()) {
            var poly = graph.edgePoints(arc.edge)
            // dir 1 travels against the stored point order, so the polyline is reversed and the
            // edge fraction t becomes 1 - t.
            if (arc.dir == 1) poly = poly.reversed()
            if (ai == 0) poly = cutFrom(poly, if (arc.dir == 0) result.from.t else 1 - result.from.t, arc.edge)
            // When the route starts and ends on one arc, the leading part is already cut off, so
            // the end fraction is rescaled into what remains: from 0.2 and to 0.6 give
            // (0.6-0.2)/(1-0.2) = 0.5.
            if (ai == arcs.size - 1) poly = cutTo(poly, if (arc.dir == 0) result.to.t else 1 - result.to.t, arc.edge,
                if (ai == 0) (if (arc.dir == 0) result.from.t else 1 - result.from.t) else 0.0)
            // Index in pts of the vertex where arc ai begins, shared with the previous arc, or 0
            // for the first arc.
            arcAtPt[ai] = maxOf(0, pts.size - 1)
            // Later arcs skip their first point because it repeats the last point already added.
            for (i in (if (pts.isNotEmpty()) 1 else 0) until poly.size) {
                if (pts.isNotEmpty()) pidx.add(ai)
                pts.add(poly[i])
            }
        }
        // Guarantees at least one segment so cum and pidx are never empty; an empty result falls
        // back to the straight segment between the endpoints.
        if (pts.size == 1) { pts.add(pts[0]); pidx.add(0) }
        if (pts.isEmpty()) { pts.add(result.from.point); pts.add(result.to.point); pidx.add(0) }
        val cum = DoubleArray(pts.size)
        // cum[i] is the distance along the route from the start to pts[i], in metres.
        for (i in 1 until pts.size) cum[i] = cum[i - 1] + Geo.distance(pts[i - 1], pts[i])

        // max speed of each arc's way
        val limits = IntArray(arcs.size) { graph.wayMaxspeed(graph.edgeWay(arcs[it].edge)) }
        val maneuvers = maneuvers(arcs, pts, cum, arcAtPt)
        val ptArc = pidx.toIntArray()
        val lmPoints = arrayListOf<Pair<Double, String>>()
        val bumps = arrayListOf<Double>()
        for ((ai, arc) in arcs.withIndex()) {
            for (li in graph.landmarksOn(arc.edge)) {
                val kind = graph.lmKind[li]
                // Only kind 5 (kept as named points) and LM_BUMP (kept as bare distances) are
                // used.
                if (kind != 5 && kind != RoadGraph.LM_BUMP) continue
                val p = LatLon(graph.lmLat[li] / 1e7, graph.lmLon[li] / 1e7)
                var best = Double.MAX_VALUE; var atM = -1.0
                // ближайшая точка геометрии этого ребра
                for (i in ptArc.indices) {
                    // Checks both ends of every segment owned by this arc and takes the cum of the
                    // nearest vertex; there is no projection onto the segment.
                    if (ptArc[i] == ai) {
                        val d = Geo.distance(p, pts[i]); if (d < best) { best = d; atM = cum[i] }
                        val d2 = Geo.distance(p, pts[i + 1]); if (d2 < best) { best = d2; atM = cum[i + 1] }
                    }
                }
                // A landmark is dropped when no vertex of its arc lies within 60 m, or when the
                // arc owns no segment and atM stays -1.
                if (atM >= 0 && best < 60) if (kind == 5) lmPoints.add(
                    Pair(atM, graph.string(graph.lmRef[li]))) else bumps.add(atM)
            }
        }
        // timeDs is divided by 10 to give seconds, so 1234 becomes 123.4.
        val etaS = result.timeDs / 10.0
        // не больше одной точки на 30 м / 15 м
        val lmDed = arrayListOf<Pair<Double, String>>()
        val seen = HashSet<Int>()
        // Points are bucketed by floor(distance / 30) after sorting, so the first point in each
        // bucket survives: 31 and 59 share a bucket, but 29 and 31 do not.
        for (n in lmPoints.sortedBy { it.first }) if (seen.add((n.first / 30).toInt())) lmDed.add(n)
        val bumpsDed = ArrayList<Double>(); val seen2 = HashSet<Int>()
        // Bumps use the same bucketing with 15 m buckets.
        for (c in bumps.sorted()) if (seen2.add((c / 15).toInt())) bumpsDed.add(c)

        val triggers = turnPoints(arcs, cum, arcAtPt, pts.size)
        // Unlike limits, which is per way, this limit is looked up for the edge in its travel
        // direction.
        val speedLimits = arcs.map { graph.speedLimit(it.edge, it.dir) }
        return Route(arcs, pts, cum, ptArc, etaS, maneuvers, limits, lmDed, bumpsDed, triggers, speedLimits)
    }

    // ── -1: turn is to the left of the other branches, 1: to the right ──
    private fun side(aAng: Double, seg: List<Double>): Int {
        // With no other branches, the sign of the turn angle alone decides; angles are positive to
        // the right.
        if (seg.isEmpty()) return if (aAng < 0) -1 else 1
        for (c in seg) {
            // At the first branch at or left of the turn: if some branch also lies at or right of
            // it, the turn sits between branches and its own sign decides. Otherwise every branch
            // is further left, so the turn is rightmost.
            if (c <= aAng) return if (seg.any { it >= aAng }) { if (aAng < 0) -1 else 1 } else 1
        }
        // Every branch is further right, so the turn is leftmost.
        return -1
    }

    private fun urbanOf(way: Int): Boolean? {
        // Returns null when the graph carries no urban flags or when the way is marked with
        // W_LIMIT_UNSURE.
        if (!graph.hasUrbanFlags) return null
        val f = graph.wayFlags(way)
        return when {
            (f and RoadGraph.W_URBAN) != 0 -> true
            (f and RoadGraph.W_LIMIT_UNSURE) != 0 -> null
            else -> false
        }
    }

    // ── side-road points: junctions where a usable road branches off left/right ──
    private fun turnPoints(arcs: List<RouteArc>, ptCum: DoubleArray, pidx: IntArray, ptCount: Int): List<TurnPoint> {
        val out = ArrayList<TurnPoint>()
        for (ai in 0 until arcs.size - 1) {
            val arc = arcs[ai]; val nxt = arcs[ai + 1]
            // Consecutive arcs on the same edge do not form a junction.
            if (arc.edge == nxt.edge) continue
            val via = endVertex(arc)
            val inB = bearingInto(arc)
            var left = false; var right = false
            for (oe in graph.incidentEdges(via)) {
                // Excludes the edge arrived on and edges that cannot be driven away from this
                // vertex.
                if (oe == arc.edge || !canLeave(via, oe)) continue
                val way = graph.edgeWay(oe)
                val oc = graph.wayClass(way)
                // Skips classes ranked below RESIDENTIAL, RoadClass.ROAD, and classes whose
                // defaultKmh is 0.
                if (oc.rank < RoadClass.RESIDENTIAL.rank || oc == RoadClass.ROAD || oc.defaultKmh == 0) continue
                // Relative angle in degrees wrapped to ±180; branches between 25 and 155 degrees
                // on either side count, while near-straight and near-reverse branches do not.
                val d = Math.toDegrees(Geo.wrapPi(bearingFrom(via, oe) - inB))
                if (d in 25.0..155.0) right = true
                if (d in -155.0..-25.0) left = true
            }
            if (!left && !right) continue
            val i = ai + 1  // на входе в следующее ребро
            // Position of the junction is where the next arc starts in the polyline.
            val at = ptCum[minOf(pidx[i], ptCount - 1)]
            val li = out.lastOrNull()
            // A trigger within 24 m of the previous one is merged into it, keeping the earlier
            // position and combining the sides.
            if (li != null && at - li.atM < 24) {
                // слить с предыдущей
                out[out.size - 1] = TurnPoint(li.atM, li.left || left, li.right || right)
                continue
            }
            out.add(TurnPoint(at, left, right))
        }
        return out
    }

    /**
     * Keeps the part of the polyline from fraction t to the end.
     */
    private fun cutFrom(pts: List<LatLon>, t: Double, edge: Int): List<LatLon> = cutRange(pts, t, 1.0, edge)

    private fun cutTo(pts: List<LatLon>, t: Double, edge: Int, fromT: Double): List<LatLon> {
        if (fromT > 0) return cutRange(pts, 0.0, ((t - fromT) / (1 - fromT)).coerceIn(0.0, 1.0), edge)
        return cutRange(pts, 0.0, t, edge)
    }

    /** Part of the polyline between fractions [from] and [to] of its length. */
    private fun cutRange(pts: List<LatLon>, from: Double, to: Double, edge: Int): List<LatLon> {
        if (pts.size < 2) return pts
        val cum = DoubleArray(pts.size)
        for (i in 1 until pts.size) cum[i] = cum[i - 1] + Geo.distance(pts[i - 1], pts[i])
        val total = cum.last()
        // A zero-length polyline collapses to its two end points.
        if (total <= 0.0) return listOf(pts.first(), pts.last())
        val lo = from * total
        val hi = to * total
        // интерполированная точка на расстоянии d от начала
        fun at(d: Double): LatLon {
            var i = 1
            // Finds the first segment whose end distance reaches d, clamped to the last segment,
            // then interpolates lat and lon linearly. For cum [0, 10, 30] and d = 20, this gives i
            // = 2 and f = 0.5.
            while (i < pts.size - 1 && cum[i] < d) i++
            val seg = cum[i] - cum[i - 1]
            val f = if (seg <= 0.0) 0.0 else ((d - cum[i - 1]) / seg).coerceIn(0.0, 1.0)
            val la = pts[i - 1].lat + (pts[i].lat - pts[i - 1].lat) * f
            val lo2 = pts[i - 1].lon + (pts[i].lon - pts[i - 1].lon) * f
            return LatLon(la, lo2)
        }
        val out = ArrayList<LatLon>()
        out.add(at(lo))
        // Keeps the original vertices that lie strictly between the two cut points.
        for (i in pts.indices) if (cum[i] > lo && cum[i] < hi) out.add(pts[i])
        out.add(at(hi))
        return out
    }

    /** Whether edge [oe] may be driven away from vertex [v]. */
    private fun canLeave(v: Int, oe: Int): Boolean {
        // Leaving from the edge's from-vertex means direction 0, otherwise direction 1.
        val oFwd = graph.origVertex(graph.edgeFrom(oe)) == v
        return graph.edgeAllowed(oe, if (oFwd) 0 else 1)
    }

    private fun endVertex(arc: RouteArc) =
        graph.origVertex(if (arc.dir == 0) graph.edgeTo(arc.edge) else graph.edgeFrom(arc.edge))

    private fun startVertex(arc: RouteArc) =
        graph.origVertex(if (arc.dir == 0) graph.edgeFrom(arc.edge) else graph.edgeTo(arc.edge))

    /** Heading of travel when arriving at the end of [a]. */
    private fun bearingInto(a: RouteArc): Double {
        // The polyline is oriented in travel direction and then reversed so it starts at the
        // arrival point. The bearing back along about 20 m, plus π, is the arriving heading.
        val poly = graph.edgePoints(a.edge).let { if (a.dir != 0) it.reversed() else it }.reversed()
        return Geo.wrap2Pi(bearingAlong(poly, 20.0) + Math.PI)
    }

    private fun bearingAlong(poly: List<LatLon>, at: Double): Double {
        var acc = 0.0
        // Returns the chord bearing from the first point to the first vertex at least `at` metres
        // along, or to the last vertex on shorter edges; polylines with fewer than two points give
        // 0.
        for (i in 1 until poly.size) { acc += Geo.distance(poly[i - 1], poly[i]); if (acc >= at || i == poly.size - 1) return Geo.bearing(poly[0], poly[i]) }
        return 0.0
    }

    private fun bearingFrom(v: Int, e: Int): Double {
        // Orients the edge so it starts at v before taking the departing bearing.
        val poly = graph.edgePoints(e).let { if (graph.origVertex(graph.edgeFrom(e)) == v) it else it.reversed() }
        return bearingAlong(poly, 20.0)
    }

    private fun lanesFor(way: Int, dir: Int): List<Lane> {
        val s = graph.wayTurnLanes(way, dir)
        if (s.isEmpty()) return emptyList()
        // Lanes are separated by '|' and the directions within a lane by ';'. For example,
        // "left|through;right|" gives [left], [through, right], [none].
        return s.split('|').map { lane ->
            val dirs = lane.split(';').map { it.trim() }.filter { it.isNotEmpty() }
            Lane(dirs.ifEmpty { listOf("none") }, false)
        }
    }

    private fun markLanes(lanes: List<Lane>, type: ManeuverType): List<Lane> = markLanesFor(lanes, type)

    private fun maneuvers(
        arcs: List<RouteArc>, pts: List<LatLon>, ptCum: DoubleArray, pidx: IntArray,
    ): List<Maneuver> {
        val out = ArrayList<Maneuver>()
        if (arcs.isEmpty()) return out
        // depart
        val firstWay = graph.edgeWay(arcs[0].edge)
        out.add(
            Maneuver(
                ManeuverType.DEPART, 0.0, pts.first(), graph.wayName(firstWay), graph.wayRef(firstWay),
                roadClass = graph.wayClass(firstWay), urban = urbanOf(firstWay)
            )
        )

        // ai is incremented before use, so within an iteration it indexes the arc being entered;
        // the roundabout branch can advance it further.
        var ai = 0
        while (ai < arcs.size - 1) {
            val arc = arcs[ai]
            ai++
            var nxt = arcs[ai]
            // Two arcs on the same edge and direction are not a junction.
            if (arc.edge == nxt.edge && arc.dir == nxt.dir) continue
            val via = endVertex(arc)
            val inE = graph.edgeWay(arc.edge); val outE = graph.edgeWay(nxt.edge)
            val inC = graph.wayClass(inE); val outC = graph.wayClass(outE)
            val inB = bearingInto(arc)
            val tang = bearingFrom(via, nxt.edge)
            val dAng = Math.toDegrees(Geo.wrapPi(tang - inB))
            // The maneuver is placed where the entered arc begins.
            val pi = minOf(pidx[ai], pts.size - 1)
            val atM = ptCum[pi]
            val at = pts[pi]
            // другие рёбра, по которым можно уехать с узла
            val alts = graph.incidentEdges(via).filter { it != arc.edge && it != nxt.edge && canLeave(via, it) }
            val altAngs = alts.map { Math.toDegrees(Geo.wrapPi(bearingFrom(via, it) - inB)) }
            val inRound = (graph.wayFlags(inE) and RoadGraph.W_ROUNDABOUT) != 0
            val outRound = (graph.wayFlags(outE) and RoadGraph.W_ROUNDABOUT) != 0
            val renamed = !(graph.wayName(inE) == graph.wayName(outE) && graph.wayRef(inE) == graph.wayRef(outE))
            val lanes = lanesFor(inE, arc.dir)
            // If the exit way has no destination for the travel direction, the direction-0 value
            // is used.
            val dest = graph.wayDestination(outE, nxt.dir).ifEmpty { graph.wayDestination(outE, 0) }
            val destRef = graph.wayDestinationRef(outE, nxt.dir).ifEmpty { graph.wayDestinationRef(outE, 0) }

            // Entering a roundabout: arcs are consumed until one leaves the ring, and a single
            // ROUNDABOUT maneuver is emitted.
            if (!inRound && outRound) {
                // едем по кольцу до выхода, считая съезды по пути
                var exits = 0
                while (ai < arcs.size - 1) {
                    // Each ring vertex with at least one leavable non-roundabout edge counts as
                    // one exit, including the vertex where the route leaves.
                    if ((graph.wayFlags(graph.edgeWay(arcs[ai].edge)) and RoadGraph.W_ROUNDABOUT) == 0) break
                    val v2 = endVertex(arcs[ai])
                    val nextRound = (graph.wayFlags(graph.edgeWay(arcs[ai + 1].edge)) and RoadGraph.W_ROUNDABOUT) != 0
                    val outs = graph.incidentEdges(v2).count {
                        it != arcs[ai].edge && (graph.wayFlags(graph.edgeWay(it)) and RoadGraph.W_ROUNDABOUT) == 0 && canLeave(v2, it)
                    }
                    if (outs > 0) exits++
                    if (!nextRound) break
                    ai++
                }
                // Steps past the last ring arc, so the following iteration treats the exit arc as
                // the incoming arc.
                ai++
                val exitArc = arcs.getOrNull(ai)
                if (exitArc != null) nxt = exitArc
                val exitWay = graph.edgeWay(nxt.edge)
                out.add(
                    Maneuver(
                        ManeuverType.ROUNDABOUT, atM, at, graph.wayName(exitWay), graph.wayRef(exitWay),
                        destination = graph.wayDestination(exitWay, nxt.dir), roundaboutExit = maxOf(1, exits), lanes = lanes,
                        turnAngleDeg = dAng, roadClass = inC, urban = urbanOf(inE)
                    )
                )
                continue
            }

            // While already on a roundabout, no maneuver is emitted.
            if (!inRound) {
                // A plain continuation keeps its name and ref, does not enter a link, and does not
                // change link status.
                val plain = !renamed && !outC.isLink && inC.isLink == outC.isLink
                // значимые альтернативы: не ниже класса выезда и не service
                val mainAlts = alts.indices.filter { k ->
                    val oc = graph.wayClass(graph.edgeWay(alts[k]))
                    (!oc.isLink || outC.isLink) && oc.rank >= outC.rank - 1 && oc != RoadClass.SERVICE
                }
                val mainAngs = mainAlts.map { altAngs[it] }
                // Rules are tried in order and the first match wins. For example, a plain
                // continuation at 40° whose only main branch is at -10° (50° apart) gets no
                // instruction.
                val ft: ManeuverType? = when {
                    plain && abs(dAng) < 60.0 && mainAngs.none { abs(it - dAng) < 45.0 } -> null
                    (inC.isHighway || inC == RoadClass.PRIMARY) && !inC.isLink && outC.isLink && alts.isNotEmpty() ->
                        if (side(dAng, altAngs) < 0) ManeuverType.EXIT_LEFT else ManeuverType.EXIT_RIGHT
                    inC.isLink && outC.isHighway && !outC.isLink -> ManeuverType.MERGE
                    alts.isEmpty() -> null
                    abs(dAng) >= 160.0 -> ManeuverType.UTURN
                    // A near-straight move with a near-straight main branch within 40° becomes
                    // KEEP, with the side judged only against those close branches.
                    abs(dAng) < 35.0 && mainAngs.any { abs(it - dAng) < 40.0 && abs(it) < 50.0 } ->
                        if (side(dAng, mainAngs.filter { abs(it - dAng) < 40.0 }) < 0) ManeuverType.KEEP_LEFT
                        else ManeuverType.KEEP_RIGHT
                    // Under 25°, the move is announced as STRAIGHT only when the road changes
                    // identity and some main branch is within 60°.
                    abs(dAng) < 25.0 ->
                        if (renamed && mainAngs.any { abs(it) < 60.0 }) ManeuverType.STRAIGHT else null
                    plain && abs(dAng) < 100.0 && mainAlts.isEmpty() -> null
                    // Remaining turns are graded by angle: under 50° slight, under 130° normal,
                    // else sharp, so -70° is LEFT.
                    abs(dAng) < 50.0 -> if (dAng < 0.0) ManeuverType.SLIGHT_LEFT else ManeuverType.SLIGHT_RIGHT
                    abs(dAng) < 130.0 -> if (dAng < 0.0) ManeuverType.LEFT else ManeuverType.RIGHT
                    else -> if (dAng < 0.0) ManeuverType.SHARP_LEFT else ManeuverType.SHARP_RIGHT
                }
                if (ft != null) {
                    val junction = graph.junctionOf(via)
                    val outName = graph.wayName(outE)
                    val outRef = graph.wayRef(outE)
                    val isExit = ft == ManeuverType.EXIT_LEFT || ft == ManeuverType.EXIT_RIGHT
                    // Junction ref and name are attached only to EXIT maneuvers.
                    val exitRef = if (isExit) junction?.first ?: "" else ""
                    val exitName = if (isExit) junction?.second ?: "" else ""
                    out.add(
                        Maneuver(
                            ft, atM, at, outName, outRef, exitRef, exitName, dest, destRef,
                            lanes = markLanes(lanes, ft), turnAngleDeg = dAng,
                            roadClass = inC, urban = urbanOf(inE)
                        )
                    )
                }
            }
        }
        // arrive
        val lastWay = graph.edgeWay(arcs.last().edge)
        out.add(
            Maneuver(
                ManeuverType.ARRIVE, ptCum.last(), pts.last(), "", "",
                roadClass = graph.wayClass(lastWay), urban = urbanOf(lastWay)
            )
        )
        // профили 2 и 3: близкие манёвры сливаются, полосы не показываются
        if (graph.profile == 2 || graph.profile == 3) {
            val mm = ArrayList<Maneuver>()
            for (t in out) {
                val l = mm.lastOrNull()
                // A maneuver within 25 m of the kept previous one replaces it, unless the previous
                // one is DEPART or the new one is ARRIVE, and it inherits the old road name when
                // its own is empty.
                if (l != null && l.type != ManeuverType.DEPART && t.type != ManeuverType.ARRIVE && t.atM - l.atM < 25) {
                    // заменить предыдущий, сохранив имя дороги, если у нового его нет
                    val road = t.road.ifEmpty { l.road }
                    mm[mm.lastIndex] = t.copy(road = road)
                    continue
                }
                mm.add(t)
            }
            // Lane lists are cleared for these profiles.
            return mm.map { if (it.lanes.isNotEmpty()) it.copy(lanes = emptyList()) else it }
        }
        return out
    }
}
