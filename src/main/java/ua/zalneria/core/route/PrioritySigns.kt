package ua.zalneria.core.route

import kotlin.math.floor
import kotlin.math.sqrt

import ua.zalneria.core.geo.Geo
import ua.zalneria.core.geo.LatLon
import ua.zalneria.core.geo.LocalFrame

/**
 * PrioritySigns — right-of-way signs (give-way / stop) indexed on a coarse
 * grid for queries along the snapped route.
 *
 * A sign only counts when it is actually on the approach of an edge
 * (within a few metres of the edge's geometry) — a give-way 40 m to the
 * side on a parallel street stays silent.
 */
class PrioritySigns private constructor(
    private val lat: DoubleArray,
    private val lon: DoubleArray,
    private val stop: BooleanArray
) {
    // 1/500 degree (~220 m) cells, each holding the indices of its signs.
    private val grid = HashMap<Long, IntArray>()

    init {
        val buckets = HashMap<Long, ArrayList<Int>>()
        // Each sign goes into exactly one cell, so near() must check the neighbouring cells too.
        for (i in lat.indices) buckets.getOrPut(cell(lat[i], lon[i])) { ArrayList() }.add(i)
        for ((key, list) in buckets) grid[key] = list.toIntArray()
    }

    val size: Int get() = lat.size

    private fun cell(la: Double, lo: Double): Long {
        val x = floor(la * CELLS).toLong()
        val y = floor(lo * CELLS).toLong()
        // The longitude cell is masked to 32 bits so a negative value doesn't sign-extend over the
        // latitude half.
        return (x shl 32) xor (y and 0xFFFFFFFFL)
    }

    /** Signs within [radius] metres of [at], any rank. */
    private fun near(at: LatLon, radius: Double): List<Int> {
        val out = ArrayList<Int>(2)
        val r = 1 / CELLS
        // The 3×3 block covers [radius] only while it stays under one cell width. That is about
        // 222 m north–south, and east–west it is narrower by cos(lat), e.g. about 111 m at 60°.
        for (dx in -1..1) for (dy in -1..1) {
            val bucket = grid[cell(at.lat + dx * r, at.lon + dy * r)] ?: continue
            for (i in bucket) {
                if (Geo.distance(at, LatLon(lat[i], lon[i])) <= radius) out += i
            }
        }
        return out
    }

    /** Distance in metres from [origin] to the closest point of [polyline],
     *  and whether that closest point lies within 1 m of [junction]. */
    private fun offRoad(polyline: List<LatLon>, origin: LatLon, junction: LatLon): Pair<Double, Boolean> {
        // The frame is centred on the sign, so the sign is (0, 0), and t projects it onto each
        // segment.
        val frame = LocalFrame(origin)
        var best = Double.MAX_VALUE
        var bx = 0.0
        var by = 0.0
        // A polyline with fewer than two points leaves best at MAX_VALUE, so the sign is never on
        // its approach.
        for (i in 0 until polyline.size - 1) {
            val a = frame.toEnu(polyline[i])
            val b = frame.toEnu(polyline[i + 1])
            val dx = b[0] - a[0]
            val dy = b[1] - a[1]
            val len2 = dx * dx + dy * dy
            // A zero-length segment measures to its start point; the clamp keeps other projections
            // on the segment.
            val t = if (len2 < 1e-9) 0.0 else
                (-a[1] * dy + -a[0] * dx) / len2
            val c = t.coerceIn(0.0, 1.0)
            val px = a[0] + c * dx
            val py = a[1] + c * dy
            val d = sqrt(px * px + py * py)
            if (d < best) {
                best = d
                bx = px
                by = py
            }
        }
        val final = frame.toEnu(junction)
        return Pair(best, sqrt((by - final[1]) * (by - final[1]) + (bx - final[0]) * (bx - final[0])) < 1.0)
    }

    /** True when the sign lies within 6 m of [edge]'s geometry — within
     *  2 m if its closest point on the edge is the junction [at] itself. */
    private fun onApproach(graph: RoadGraph, edge: Int, at: LatLon, signIndex: Int): Boolean {
        val sign = LatLon(lat[signIndex], lon[signIndex])
        val w = offRoad(graph.edgePoints(edge), sign, at)
        // A sign nearest the junction itself needs 2 m, since every edge meeting there ends at
        // that point.
        return w.first <= ON_ROAD_M && (!w.second || w.first <= 2.0)
    }

    /** Priority at the end of arc [edge] driven in direction [dir]
     *  (0: towards its `edgeTo` vertex), leaving towards [toEdge] (-1 for
     *  a route end): the sign on our approach, MAIN when another edge
     *  meeting here has a sign on its approach, else null. */
    fun atArcEnd(g: RoadGraph, edge: Int, dir: Int, toEdge: Int = -1): Priority? {
        val atNode = if (dir == 0) g.edgeTo(edge) else g.edgeFrom(edge)
        val at = g.vertexPos(atNode)
        val candidates = near(at, SIGN_RADIUS_M)
        if (candidates.isEmpty()) return null
        // Signs on our own approach first: a stop beats a give-way.
        var best: Priority? = null
        for (i in candidates) {
            if (!onApproach(g, edge, at, i)) continue
            val rank = if (stop[i]) Priority.STOP else Priority.GIVE_WAY
            // Once STOP is set a later give-way can't replace it, so the order of candidates
            // doesn't matter.
            if (best == null || rank == Priority.STOP) best = rank
        }
        if (best != null) return best // approach signs fully describe the junction
        // No sign on our approach: we are on the main road if another edge
        // meeting this junction has one on its approach.
        for (other in g.edgesNear(at, 30.0)) {
            // The edges we arrive and leave on are not crossing traffic.
            if (other == edge || other == toEdge) continue
            // An endpoint counts as this junction by node id or within 1.5 m. The edge is then
            // driven in direction 0 when its `to` end is here.
            val otherAtTo = g.edgeTo(other) == atNode ||
                Geo.distance(g.vertexPos(g.edgeTo(other)), at) < 1.5
            if ((otherAtTo || g.edgeFrom(other) == atNode ||
                    Geo.distance(g.vertexPos(g.edgeFrom(other)), at) < 1.5) &&
                g.edgeAllowed(other, if (otherAtTo) 0 else 1) && candidates.isNotEmpty() &&
                candidates.any { onApproach(g, other, at, it) }
            ) return Priority.MAIN
        }
        return null
    }

    /** Priority events along [route], placed where each arc ends. An event
     *  less than 25 m after the previous one is merged into it, keeping the
     *  kind with the higher rank. */
    fun forRoute(route: Route, g: RoadGraph): List<PriorityEvent> {
        if (size != 0 && route.arcs.isNotEmpty()) {
            val arcEndM = DoubleArray(route.arcs.size)
            // Later segments of an arc overwrite earlier ones, leaving the end of its last
            // segment; an arc with no segment keeps 0.0.
            for (s in route.segArc.indices) arcEndM[route.segArc[s]] = route.cumM[s + 1]
            val out = ArrayList<PriorityEvent>()
            for (i in 0 until route.arcs.size) {
                val arc = route.arcs[i]
                val next = route.arcs.getOrNull(i + 1)
                val kind = atArcEnd(g, arc.edge, arc.dir, next?.edge ?: -1) ?: continue
                val last = out.lastOrNull()
                // The gap is measured from the kept event. Example: events at 100 m and 120 m
                // merge at 100 m, and a third at 130 m starts a new event.
                if (last != null && arcEndM[i] - last.atM < 25.0) {
                    // A higher rank means a later constant in Priority.
                    if (kind.ordinal > last.kind.ordinal) out[out.size - 1] = PriorityEvent(last.atM, kind)
                } else {
                    out += PriorityEvent(arcEndM[i], kind)
                }
            }
            return out
        }
        return emptyList()
    }

    companion object {
        private const val SIGN_RADIUS_M = 45.0
        private const val ON_ROAD_M = 6.0
        private const val CELLS = 500.0

        /** Tab-separated lines `lat lon kind`: kind `S` → stop, otherwise
         *  give-way. Lines that don't parse are skipped. */
        fun parse(lines: Sequence<String>): PrioritySigns {
            val qLat = ArrayList<Double>()
            val qLon = ArrayList<Double>()
            val stops = ArrayList<Boolean>()
            for (line in lines) {
                val t = line.split('\t')
                if (t.size < 3) continue
                qLat += t[0].toDoubleOrNull() ?: continue
                val lo = t[1].toDoubleOrNull()
                if (lo == null) {
                    // The latitude was already added; it is dropped so the three lists stay
                    // index-aligned.
                    qLat.removeAt(qLat.size - 1)
                    continue
                }
                qLon += lo
                // Trimmed so trailing spaces or a carriage return still read as a stop; extra
                // columns are ignored.
                stops += (t[2].trim() == "S")
            }
            return PrioritySigns(
                qLat.toDoubleArray(),
                qLon.toDoubleArray(),
                BooleanArray(stops.size) { stops[it] })
        }
    }
}
