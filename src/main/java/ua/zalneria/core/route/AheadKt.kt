/*
 * Walks a set distance forward along the road graph from a snapped position. snapAhead uses up
 * each edge's remaining length. At each edge end it asks straightOn for one continuation, either
 * the same road or the only plausible way on. pointOnEdge then turns the final edge and fraction
 * into a position and bearing. Direction 0 runs from an edge's from vertex to its to vertex, and 1
 * runs the other way.
 */
@file:JvmName("AheadKt")

package ua.zalneria.core.route

import ua.zalneria.core.geo.Geo
import ua.zalneria.core.geo.LatLon

/**
 * Places a fraction by shape length: segments of 30 m and 70 m with frac 0.5 leave 50 m, which
 * passes the first segment and lands 20/70 of the way along the second, with that segment's
 * bearing.
 */
private fun RoadGraph.pointOnEdge(edge: Int, frac: Double): Pair<LatLon, Double> {
    val shape = edgePoints(edge)
    if (shape.size < 2)
        return Pair(shape.firstOrNull() ?: vertexPos(edgeFrom(edge)), 0.0)
    val segments = shape.size - 1
    val lengths = DoubleArray(segments) { Geo.distance(shape[it], shape[it + 1]) }
    val total = lengths.sum()
    var remaining = total * frac
    for (i in 0 until segments) {
        // The last segment takes any remainder, with t clamped to 1, so rounding in the sum cannot
        // run past the end.
        if (remaining <= lengths[i] || i == segments - 1) {
            val t = if (lengths[i] < 1e-6) {
                0.0
            } else {
                (remaining / lengths[i]).coerceIn(0.0, 1.0)
            }
            val a = shape[i]
            val b = shape[i + 1]
            val point = LatLon(
                a.lat + (b.lat - a.lat) * t,
                a.lon + (b.lon - a.lon) * t,
            )
            return Pair(point, Geo.wrap2Pi(Geo.bearing(a, b)))
        }
        remaining -= lengths[i]
    }
    return Pair(shape.last(), 0.0)
}

private val SAME_ROAD_MAX_DEV = Math.toRadians(35.0)
private val ONLY_WAY_MAX_DEV = Math.toRadians(45.0)

private fun RoadGraph.straightOn(
    edge: Int,
    dir: Int,
): Pair<Int, Int>? {
    // Direction 0 arrives at the to vertex and direction 1 at the from vertex; the arrival heading
    // is the last shape segment in travel order.
    val vertex = origVertex(if (dir == 0) edgeTo(edge) else edgeFrom(edge))
    val shape = edgePoints(edge)
    if (shape.size < 2) return null
    val (tail, head) = if (dir == 0) {
        shape[shape.size - 2] to shape.last()
    } else {
        shape[1] to shape[0]
    }
    val heading = Geo.bearing(tail, head)
    val way = edgeWay(edge)
    val sourceClass = wayClass(way)
    val sourceRef = wayRef(way)
    val sourceName = wayName(way)

    var next: Pair<Int, Int>? = null
    var lastDeviation = 0.0
    var usable = 0
    var sameRoad: Pair<Int, Int>? = null
    var sameRoadCount = 0
    for (incident in incidentEdges(vertex)) {
        if (incident == edge) continue
        val outgoing = origVertex(edgeFrom(incident)) == vertex
        val incoming = origVertex(edgeTo(incident)) == vertex
        // Edges with both ends or neither end at the vertex are skipped; the others leave the
        // vertex in stored order (0) or reversed (1).
        if (outgoing == incoming) continue
        val incidentDir = if (outgoing) 0 else 1
        if (!edgeAllowed(incident, incidentDir)) continue
        val shape = edgePoints(incident)
        if (shape.size < 2) continue
        val outgoingHeading = if (outgoing) {
            Geo.bearing(shape[0], shape[1])
        } else {
            Geo.bearing(shape[shape.size - 1], shape[shape.size - 2])
        }
        val deviation = kotlin.math.abs(Geo.wrapPi(outgoingHeading - heading))
        lastDeviation = deviation
        usable++
        next = Pair(incident, incidentDir)
        val way = edgeWay(incident)
        val sameDesignation =
            if (sourceRef.isNotEmpty()) wayRef(way) == sourceRef
            else sourceName.isNotEmpty() && wayName(way) == sourceName
        // Same road means the source is not a link and the candidate has the same class and the
        // same ref, or the same nonempty name when the source has no ref, and turns at most 35
        // degrees.
        if (
            !sourceClass.isLink && wayClass(way) == sourceClass && sameDesignation &&
            deviation <= SAME_ROAD_MAX_DEV
        ) {
            sameRoadCount++
            sameRoad = Pair(incident, incidentDir)
        }
    }
    // Two or more same-road candidates are ambiguous and fall through to null.
    if (sameRoadCount == 1) return sameRoad
    // A single usable continuation within 45 degrees is followed even when its
    // class or name differs; any other junction stops the walk.
    return if (sameRoadCount == 0 && usable == 1 && lastDeviation <= ONLY_WAY_MAX_DEV) next else null
}

fun Router.snapAhead(from: Snap, dir: Int, meters: Double, hops: Int = 64): Ahead {
    // An invalid request returns the start unchanged, with no movement and no stop flag.
    if (meters <= 0.0 || dir !in 0..1 || !g.edgeAllowed(from.edge, dir)) {
        return Ahead(from, dir, 0.0, false)
    }
    var edge = from.edge
    var inDir = dir
    var frac = from.t.coerceIn(0.0, 1.0)
    var left = meters
    var moved = 0.0
    var crossed = 0
    var stop = false
    while (true) {
        // Lengths under 0.1 m are raised to it so the fraction update never divides by zero.
        val length = g.edgeLengthM(edge).let { if (it < 0.1) 0.1 else it }
        val alongDir = if (inDir == 0) (1.0 - frac) * length else frac * length
        if (left <= alongDir) {
            // For example, t 0.25 on a 100 m edge in direction 0 with 50 m left: 75 m remain, so t
            // becomes 0.75.
            frac = (frac + (if (inDir == 0) left else -left) / length).coerceIn(0.0, 1.0)
            moved += left
            break
        }
        val exitFrac = if (inDir == 0) 1.0 else 0.0
        crossed++
        val next = if (crossed > hops) null else g.straightOn(edge, inDir)
        frac = exitFrac
        moved += alongDir
        left -= alongDir
        if (next == null) {
            stop = true
            break
        }
        edge = next.first
        inDir = next.second
        frac = if (inDir == 0) 0.0 else 1.0
    }
    // Nothing moved only when the start sat at its exit end and no continuation was taken.
    if (moved <= 0.0) return Ahead(from, dir, 0.0, stop)
    val (point, heading) = g.pointOnEdge(edge, frac)
    return Ahead(Snap(edge, frac, point, 0.0, heading), inDir, moved, stop)
}
