package ua.zalneria.core.route

import java.io.IOException
import java.io.InputStream
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sqrt
import ua.zalneria.core.geo.Geo
import ua.zalneria.core.geo.LatLon
import ua.zalneria.core.geo.LocalFrame

/** Явное ограничение скорости (км/ч) на ребре дуги маршрута или null. */
fun RoadGraph.speedLimit(arc: RouteArc): Int? = speedLimitOnEdge(arc.edge)

/** Явное ограничение maxspeed пути, к которому относится ребро, или null, если оно не задано. */
fun RoadGraph.speedLimitOnEdge(edge: Int): Int? {
    val v = wayMaxspeed(edgeWay(edge))
    // Zero or negative maxspeed means none is set.
    return if (v > 0) v else null
}

/**
 * Speed cameras indexed on a lat/lon grid, with alerting along a route, along a matched
 * road edge, or around a GPS fix.
 */
class SpeedCameras private constructor(private val cams: Array<Camera>) {
    /** A hit of camera index [cam] at [atM] metres along a line, [offM] metres from it. */
    class Hit(val cam: Int, val atM: Double, val offM: Double)

    /** The grid is built once in the constructor and never mutated, so it's safe to read from
     * several threads in [camerasAround]. */
    private val grid = HashMap<Long, IntArray>()

    init {
        val buckets = HashMap<Long, ArrayList<Int>>()
        for (i in cams.indices) {
            buckets.getOrPut(cell(cams[i].pos.lat, cams[i].pos.lon)) { ArrayList() }.add(i)
        }
        /**
         * Each cell lists camera indices in ascending order.
         */
        for ((k, v) in buckets) grid[k] = v.toIntArray()
    }

    /** Grid cell key of a position. */
    private fun cell(lat: Double, lon: Double): Long =
        (floor(lat * CELLS).toLong() shl 32) xor (floor(lon * CELLS).toLong() and 0xffffffffL)

    val size: Int
        get() = cams.size

    /** Cameras whose position lies inside the given lat/lon box. */
    fun camerasIn(minLat: Double, minLon: Double, maxLat: Double, maxLon: Double): List<Camera> =
        cams.filter { it.pos.lat in minLat..maxLat && it.pos.lon in minLon..maxLon }

    /** Cams lying along `pts`: along-line metres and perpendicular offset, within [BIND_M]
     * (or [BIND_UNKNOWN_M] for cams without a bearing). Repeated hits of the same cam within
     * 200 m along the line collapse into the one closest to the line. */
    private fun alongLine(pts: List<LatLon>, cum: DoubleArray): List<Hit> {
        // Fewer than two points form no segment.
        if (cams.isEmpty() || pts.size < 2) return emptyList()
        val out = ArrayList<Hit>()
        val seen = HashSet<Long>()
        for (e in 0 until pts.size - 1) {
            val a = pts[e]
            val b = pts[e + 1]
            val len = cum[e + 1] - cum[e]
            // Samples the segment at most 250 m apart, and searches the 3×3 cell neighbourhood
            // around each sample. For example, a 600 m segment gives 3 steps and samples at 0,
            // 200, 400 and 600 m.
            val steps = maxOf(1, (len / 250.0).toInt() + 1)
            for (s in 0..steps) {
                val t = s.toDouble() / steps
                val lat = a.lat + (b.lat - a.lat) * t
                val lon = a.lon + (b.lon - a.lon) * t
                for (dy in -1..1) for (dx in -1..1) {
                    val ids = grid[cell(
                        lat + dy / CELLS,  // 3×3 cell neighbourhood
                        lon + dx / CELLS
                    )] ?: continue
                    for (ci in ids) {
                        // The key packs the camera index and segment index, so each camera is
                        // projected at most once per segment even though neighbouring samples
                        // revisit the same cells.
                        val key = (ci.toLong() shl 32) or e.toLong()
                        if (!seen.add(key)) continue
                        val cam = cams[ci]
                        val frame = LocalFrame(cam.pos)
                        val a2 = frame.toEnu(a)
                        val b2 = frame.toEnu(b)
                        val dX = b2[0] - a2[0]
                        val dY = b2[1] - a2[1]
                        val dd = dX * dX + dY * dY
                        // The frame is centred on the camera, so this is the projection of the
                        // origin onto the segment, clamped to its ends. A zero-length segment
                        // projects onto its start.
                        val tt = if (dd < 1e-9) 0.0
                                 else (-(a2[0] * dX + a2[1] * dY) / dd).coerceIn(0.0, 1.0)
                        val qx = a2[0] + dX * tt
                        val qy = a2[1] + dY * tt
                        val off = sqrt(qx * qx + qy * qy)
                        // Cameras without a known bearing bind over a wider corridor.
                        if (off > (if (cam.bearingDeg == null) BIND_UNKNOWN_M else BIND_M)) continue
                        // A camera with a known bearing only binds segments heading within
                        // BEARING_TOL_DEG of it (or of its reverse for two-way cameras).
                        val bearing = cam.bearingDeg
                        if (bearing != null && dd >= 1e-9) {
                            // atan2(east, north) gives a compass bearing clockwise from north. The
                            // difference is folded into 0..180, e.g. segment 350° and camera 10°
                            // give abs(-340) % 360 = 340, then 20.
                            var dv = abs(Math.toDegrees(atan2(dX, dY)) - bearing) % 360.0
                            if (dv > 180.0) dv = 360.0 - dv
                            // For a two-way camera the reverse direction also binds, e.g. dv = 150
                            // passes because 180 - 150 = 30 is within tolerance.
                            if (dv > BEARING_TOL_DEG &&
                                !(cam.bothWays && 180.0 - dv <= BEARING_TOL_DEG)) continue
                        }
                        out.add(Hit(ci, cum[e] + len * tt, off))
                    }
                }
            }
        }
        // Collapse repeated hits of the same cam within 200 m, keeping the one closest to the line.
        val merged = ArrayList<Hit>()
        // Sorting by camera, then by distance along the line, puts repeated hits of one camera
        // next to each other. Each hit is compared with the last merged hit, which may already
        // have been replaced by a closer one.
        for (h in out.sortedWith(compareBy<Hit> { it.cam }.thenBy { it.atM })) {
            val last = merged.lastOrNull()
            if (last != null && last.cam == h.cam && h.atM - last.atM < 200.0) {
                if (h.offM < last.offM) merged[merged.size - 1] = h
                continue
            }
            merged.add(h)
        }
        return merged
    }

    /** Cameras on the route → ordered list with metres ahead of [posM]. */
    fun camerasAhead(route: Route, posM: Double, lookAheadM: Double, lookBehindM: Double = 0.0): List<CameraAhead> {
        val onRoute = onRoute(route)
        val out = ArrayList<CameraAhead>()
        for (h in onRoute) {
            val ahead = h.distM - posM
            // Written in negated form, so a NaN distance is excluded.
            if (!(ahead >= -lookBehindM && ahead <= lookAheadM)) continue
            out.add(h.copy(distM = ahead))
        }
        return out
    }

    // Route-wide camera detection is expensive: reuse the matched set for the same route
    // instance until another route replaces it.
    @Volatile private var routeCache: Pair<Route, List<CameraAhead>>? = null
    private fun onRoute(route: Route): List<CameraAhead> {
        // The cache is keyed by identity, so an equal but rebuilt Route recomputes the hits.
        routeCache?.let { if (it.first === route) return it.second }
        return mergePairs(alongLine(route.points, route.cumM)).also { routeCache = route to it }
    }

    /** Merge cams whose hits are within [PAIR_M] of each other into one CameraAhead
     * (lowest limit, OR of confirmed). [geoDistance] pairs by ground distance between the
     * cameras instead of along-line distance. */
    private fun mergePairs(hits: List<Hit>, geoDistance: Boolean = false): List<CameraAhead> {
        val out = ArrayList<CameraAhead>()
        val kept = ArrayList<Hit>()
        for (h in hits.sortedBy { it.atM }) {
            // kept and out are always appended together, so an index into kept is also the index
            // of the merged entry in out.
            val idx = kept.indexOfLast {
                if (geoDistance) Geo.distance(cams[it.cam].pos, cams[h.cam].pos) < PAIR_M
                else h.atM - it.atM < PAIR_M
            }
            val cam = cams[h.cam]
            if (idx < 0) {
                kept.add(h)
                // A merged entry keeps the id and distance of the first camera along the line.
                out.add(CameraAhead(cam.id, h.atM, cam.limitKmh, cam.confirmed))
            } else {
                // Keep the entry, merge limit/confirmed in (smaller speed wins; OR confirmed).
                val cur = out[idx]
                out[idx] = cur.copy(
                    limitKmh = listOfNotNull(cur.limitKmh, cam.limitKmh).minOrNull(),
                    confirmed = cur.confirmed || cam.confirmed
                )
            }
        }
        return out
    }

    /** Cameras along the straight-ahead polyline from one directed edge. */
    class EdgeCache(
        val edge: Int,
        val dir: Int,
        val graph: RoadGraph,
        val pts: List<LatLon>,         // [straightAhead] polyline, in travel direction
        val cum: DoubleArray,          // metres from pts[0]
        val cams: List<CameraAhead>
    )

    @Volatile private var edgeCache: EdgeCache? = null

    /**
     * Follows the least-turning continuation from an edge in travel direction, up to
     * [HORIZON_M] or [MAX_EDGES] edges, and returns the joined polyline.
     */
    private fun straightAhead(graph: RoadGraph, startEdge: Int, startDir: Int): List<LatLon> {
        // Polyline of an edge in travel direction (dir 0 = as stored).
        fun oriented(edge: Int, dir: Int): List<LatLon> {
            val pts = graph.edgePoints(edge)
            return if (dir == 0) pts else pts.asReversed()
        }
        val out = ArrayList<LatLon>()
        out.addAll(oriented(startEdge, startDir))
        val seen = HashSet<Int>()
        seen.add(startEdge)
        var edge = startEdge
        var dir = startDir
        var len = 0.0
        while (len < HORIZON_M && seen.size < MAX_EDGES) {
            val node = if (dir == 0) graph.edgeTo(edge) else graph.edgeFrom(edge)
            val vertex = graph.origVertex(node)
            val cur = oriented(edge, dir)
            // The heading comes from the last two points of the current edge, so every followed
            // edge needs at least two points.
            val heading = Geo.bearing(cur[cur.size - 2], cur[cur.size - 1])
            // Only continuations turning less than 35° are followed; if none qualifies, the walk
            // stops.
            var bestTurn = MAX_STRAIGHT_TURN_RAD
            val incident = graph.incidentEdges(node)
            edge = -1
            dir = 0
            for (next in incident) {
                // Edges already on the path are never revisited, which prevents loops.
                if (next in seen) continue
                // The direction of the next edge is whichever end touches the same original
                // vertex. Edges touching it at neither end are skipped.
                val nextDir = when (vertex) {
                    graph.origVertex(graph.edgeFrom(next)) -> 0
                    graph.origVertex(graph.edgeTo(next)) -> 1
                    else -> continue
                }
                if (graph.edgeAllowed(next, nextDir)) {
                    val pts = oriented(next, nextDir)
                    if (pts.size >= 2) {
                        val turn = abs(Geo.wrapPi(Geo.bearing(pts[0], pts[1]) - heading))
                        if (turn < bestTurn) {
                            bestTurn = turn
                            dir = nextDir
                            edge = next
                        }
                    }
                }
            }
            if (edge < 0) break
            // drop(1) skips the shared node, which is already the last point of out.
            out.addAll(oriented(edge, dir).drop(1))
            // Only appended edges count toward HORIZON_M; the start edge's own length does not.
            len += graph.edgeLengthM(edge)
            seen.add(edge)
        }
        return out
    }

    /** Projects [p] onto the polyline: (metres along it, distance from it). */
    private fun projectOn(pts: List<LatLon>, cum: DoubleArray, p: LatLon): Pair<Double, Double> {
        val frame = LocalFrame(p)
        // With fewer than two points this returns (0.0, Double.MAX_VALUE), which fails the offset
        // check in alertOffRoute.
        var best = Double.MAX_VALUE
        var along = 0.0
        for (i in 0 until pts.size - 1) {
            val a = frame.toEnu(pts[i])
            val b = frame.toEnu(pts[i + 1])
            val dX = b[0] - a[0]
            val dY = b[1] - a[1]
            val dd = dX * dX + dY * dY
            val t = if (dd < 1e-9) 0.0
                    else (-(a[0] * dX + a[1] * dY) / dd).coerceIn(0.0, 1.0)
            val qx = a[0] + dX * t
            val qy = a[1] + dY * t
            val d = sqrt(qx * qx + qy * qy)
            if (d < best) {
                along = cum[i] + (cum[i + 1] - cum[i]) * t
                best = d
            }
        }
        return along to best
    }

    /**
     * [camerasAhead] for a map-matched position: cameras along the straight-ahead
     * continuation of the matched edge, cached per edge and direction.
     */
    fun camerasAhead(g: RoadGraph, match: RoadCandidate, lookAheadM: Double, lookBehindM: Double = 0.0): List<CameraAhead> {
        if (cams.isEmpty()) return emptyList()
        var c = edgeCache
        // The cache is rebuilt when the edge, the direction or the graph instance changes.
        if (c == null || c.edge != match.edge || c.dir != match.dir || c.graph !== g) {
            val pts = straightAhead(g, match.edge, match.dir)
            val cum = DoubleArray(pts.size)
            for (i in 1 until pts.size) cum[i] = cum[i - 1] + Geo.distance(pts[i - 1], pts[i])
            c = EdgeCache(match.edge, match.dir, g, pts, cum, mergePairs(alongLine(pts, cum)))
            edgeCache = c
        }
        if (c.cams.isEmpty()) return emptyList()
        val offHere = g.offsetOnEdge(match.edge, match.point)
        // Converts the offset from the stored start of the edge into metres from the polyline
        // start in travel direction. For example, a 200 m edge with offset 50 and dir 1 gives 150.
        val ahead = if (match.dir == 0) offHere else g.edgeLengthM(match.edge) - offHere
        val out = ArrayList<CameraAhead>()
        for (h in c.cams) {
            val across = h.distM - ahead
            // Written in negated form, so a NaN distance is excluded.
            if (!(across >= -lookBehindM && across <= lookAheadM)) continue
            out.add(h.copy(distM = across))
        }
        return out
    }

    // ── off-route alerting ──────────────────────────────────────────────

    /** False when the camera's bearing is more than 90° off [headingRad] (both ways for two-way cams). */
    private fun facesUs(id: Int, headingRad: Double): Boolean {
        // An unknown id or a missing bearing counts as facing.
        val cam = byId[id] ?: return true
        val bearing = cam.bearingDeg ?: return true
        var d = abs(Math.toDegrees(headingRad) - bearing) % 360.0
        if (d > 180.0) d = 360.0 - d
        // The same folding as in alongLine, but with a 90° tolerance.
        if (!(d <= 90.0) && !(cam.bothWays && 180.0 - d <= 90.0)) return false
        return true
    }

    /**
     * associateBy keeps the last camera when ids repeat.
     */
    private val byId: Map<Int, Camera> by lazy { cams.associateBy { it.id } }

    /** Cams within [radiusM] of [pos], with distM the straight-line distance; nearby pairs merged. */
    fun camerasAround(pos: LatLon, radiusM: Double): List<CameraAhead> {
        if (cams.isEmpty() || !(radiusM > 0.0)) return emptyList()
        // About 111320 m per degree of latitude, e.g. a radius of 500 m spans about 0.0045°.
        val latSpan = radiusM / 111320.0
        // The floor of 1 m per degree keeps lonSpan finite when cos(lat) approaches zero near the
        // poles.
        val mPerLonDeg = (cos(Math.toRadians(pos.lat)) * 111320.0).coerceAtLeast(1.0)
        val lonSpan = radiusM / mPerLonDeg
        val hits = ArrayList<Hit>()
        var ci = floor((pos.lat - latSpan) * CELLS).toLong()
        val cHi = floor((pos.lat + latSpan) * CELLS).toLong()
        while (ci <= cHi) {
            var cj = floor((pos.lon - lonSpan) * CELLS).toLong()
            val cjHi = floor((pos.lon + lonSpan) * CELLS).toLong()
            while (cj <= cjHi) {
                // Must stay identical to cell(); the low half is masked so a negative lon cell
                // does not overwrite the lat bits.
                val ids = grid[(ci shl 32) xor (cj and 0xffffffffL)]
                if (ids != null) for (k in ids) {
                    val d = Geo.distance(pos, cams[k].pos)
                    // atM and offM both carry the ground distance, and the merge pairs cameras by
                    // their mutual ground distance.
                    if (d <= radiusM) hits.add(Hit(k, d, d))
                }
                cj++
            }
            ci++
        }
        return mergePairs(hits, geoDistance = true)
    }

    @Volatile private var held: CameraAlert? = null
    // Whether the last off-route alert came from a matched edge or its arc.
    @Volatile private var offRouteByArc = false
    @Volatile private var arcMisses = 0
    @Volatile private var aroundMin = Double.MAX_VALUE
    @Volatile private var aroundGone: Int? = null

    /**
     * Camera alert without a route: cameras ahead of a matched road candidate, along the
     * last matched edge while the fix stays near it, or else around the fix.
     */
    fun alertOffRoute(graph: RoadGraph?, candidate: RoadCandidate?, pos: LatLon, speedMps: Double, accuracyM: Double, headingRad: Double? = null): CameraAlert? {
        if (cams.isEmpty()) return null
        val inZone = CameraRule.exactAt(accuracyM, if (held == null) null else offRouteByArc)
        // The look-ahead is never shorter than HELD_LOOK_M.
        val ring = maxOf(CameraRule.lookAheadM(speedMps, accuracyM), HELD_LOOK_M)
        if (graph != null && candidate != null && inZone) {
            // A matched candidate: cameras straight ahead of it via [camerasAhead].
            offRouteByArc = true
            arcMisses = 0
            val cams = camerasAhead(graph, candidate, ring, CameraRule.lookBehindM(accuracyM))
            held = CameraRule.decide(cams, speedMps, accuracyM, held)
            return held
        }
        // Without a candidate, keep projecting onto the last matched edge's polyline while the
        // fix stays near it, for at most [ARC_HOLD_CALLS] calls.
        val c = edgeCache
        if (inZone && offRouteByArc && c != null && arcMisses < ARC_HOLD_CALLS) {
            val (along, off) = projectOn(c.pts, c.cum, pos)
            // The allowed offset grows with accuracy, e.g. accuracyM = 10 gives 60 m.
            if (off <= 2 * accuracyM + ARC_HOLD_OFF_M) {
                // Counts calls served from the arc since the last candidate. It is reset when a
                // candidate matches or on fallback, so the arc holds for at most ARC_HOLD_CALLS
                // calls.
                arcMisses++
                val behind = CameraRule.lookBehindM(accuracyM)
                // Shift the cached distances to the projected position.
                val shifted = c.cams.mapNotNull { cam ->
                    val dist = cam.distM - along
                    if (!(dist >= -behind && dist <= ring)) null
                    else cam.copy(distM = dist)
                }
                held = CameraRule.decide(shifted, speedMps, accuracyM, held)
                return held
            }
        }
        // Otherwise fall back to cameras around the fix.
        offRouteByArc = false
        arcMisses = 0
        val accuracyProven = accuracyM.isFinite() && accuracyM <= 1000.0
        // A NaN speed or accuracy also fails these tests, and clears the state.
        if (!accuracyProven || !(speedMps > 2.0)) { held = null; aroundMin = Double.MAX_VALUE; return null }
        val ringM = CameraRule.warnM(speedMps)
        // When the heading is known, drop cams whose bearing does not match it.
        val aroundRing = camerasAround(pos, ringM * AROUND_HOLD).filter { hyp ->
            if (headingRad == null) true else facesUs(hyp.id, headingRad)
        }
        // Forget a released cam once it is out of the ring.
        if (aroundRing.none { it.id == aroundGone }) aroundGone = null
        // A held camera stays selected anywhere in the widened ring (AROUND_HOLD × ringM). A new
        // camera must be within ringM and must not be the released one.
        val inRing = held?.let { prev -> aroundRing.firstOrNull { it.id == prev.id } }
            ?: aroundRing.firstOrNull { it.distM <= ringM && it.id != aroundGone }
        if (inRing == null) { held = null; aroundMin = Double.MAX_VALUE; return null }
        // The closest approach is tracked per camera, so it restarts when the selected camera
        // changes.
        if (held?.id != inRing.id) aroundMin = Double.MAX_VALUE
        aroundMin = minOf(aroundMin, inRing.distM)
        // Release the held cam once it is AWAY_M plus accuracy farther than its closest approach.
        if (inRing.distM > aroundMin + AWAY_M + accuracyM) {
            // Exclude it until it leaves the ring.
            aroundGone = inRing.id
            held = null
            aroundMin = Double.MAX_VALUE
            return null
        }
        held = CameraAlert(inRing.id, false, inRing.distM, inRing.limitKmh, inRing.confirmed)
        return held
    }

    /** Camera alert for a position [posM] metres along [route] (see [CameraRule]). */
    fun alertOnRoute(route: Route, posM: Double, speedMps: Double, accuracyM: Double): CameraAlert? {
        val cams = camerasAhead(route, posM,
            maxOf(CameraRule.lookAheadM(speedMps, accuracyM), HELD_LOOK_M),
            CameraRule.lookBehindM(accuracyM))
        held = CameraRule.decide(cams, speedMps, accuracyM, held)
        return held
    }

    /**
     * Clears the held alert and the off-route hysteresis state.
     */
    fun resetAlert() {
        held = null
        offRouteByArc = false
        arcMisses = 0
        aroundMin = Double.MAX_VALUE
        aroundGone = null
    }


    companion object {
        /** Minimum look-ahead for alerts, in metres. */
        private const val HELD_LOOK_M = 2300.0

        /** Columns: lat, lon, [limit km/h], [bearing deg], [both ways "1"], [id], [confirmed "1"]. */
        fun parse(lines: Sequence<String>): SpeedCameras {
            val list = ArrayList<Camera>()
            for (raw in lines) {
                if (raw.isBlank() || raw.startsWith("#")) continue
                val f = raw.split('\t')
                if (f.size < 2) continue
                val lat = f[0].trim().toDoubleOrNull() ?: continue
                val lon = f[1].trim().toDoubleOrNull() ?: continue
                // Lines outside these ranges are dropped entirely.
                if (lat !in -85.0..85.0 || lon !in -180.0..180.0) continue
                // An out-of-range limit or bearing becomes null, and the camera is still kept.
                val limit = f.getOrNull(2)?.trim()?.toIntOrNull()?.takeIf { it in 5..130 }
                val bearing = f.getOrNull(3)?.trim()?.toIntOrNull()?.takeIf { it in 0..359 }
                val bothWays = f.getOrNull(4)?.trim() == "1"
                // Without an id column, the id is 2_000_000 plus the number of cameras parsed so
                // far.
                val id = f.getOrNull(5)?.trim()?.toIntOrNull() ?: (2_000_000 + list.size)
                // Confirmation only counts for cameras with a bearing.
                val confirmed = bearing != null && f.getOrNull(6)?.trim() == "1"
                list.add(Camera(id, LatLon(lat, lon), limit, bearing, confirmed, bothWays))
            }
            return SpeedCameras(list.toTypedArray())
        }

        /**
         * useLines closes the reader, and parse consumes the sequence inside it.
         */
        @Throws(IOException::class)
        fun load(input: InputStream): SpeedCameras =
            input.bufferedReader().useLines { parse(it) }

        /** Grid cells per degree: 0.005° cells. */
        private const val CELLS = 200.0

        /** Maximum angle between a cam's bearing and the line direction for a bind. */
        const val BEARING_TOL_DEG = 60.0

        /** Maximum distance from the line for a cam with a bearing to bind. */
        const val BIND_M = 15.0

        /** Maximum distance from the line for a cam without a bearing to bind. */
        const val BIND_UNKNOWN_M = 30.0

        /** Length of the straight-ahead continuation. */
        private const val HORIZON_M = 3000.0

        /** Maximum number of edges in the straight-ahead continuation. */
        private const val MAX_EDGES = 60
        private val MAX_STRAIGHT_TURN_RAD = Math.toRadians(35.0)

        /** Distance within which two cams are merged into one. */
        const val PAIR_M = 150.0

        /** Metres of lateral offset allowed while following the last matched edge. */
        const val ARC_HOLD_OFF_M = 40.0

        /** Maximum consecutive calls following the last matched edge without a candidate. */
        const val ARC_HOLD_CALLS = 40

        /** Distance past the closest approach after which an ambient cam is released. */
        const val AWAY_M = 60.0

        /** Multiplier of the warning distance for the ambient camera search. */
        const val AROUND_HOLD = 1.2

        /** An instance without cameras. */
        val EMPTY = SpeedCameras(emptyArray())
    }

}
