package ua.zalneria.core.route

import kotlin.math.atan2
import kotlin.math.sqrt
import ua.zalneria.core.geo.Geo
import ua.zalneria.core.geo.LatLon
import ua.zalneria.core.geo.LocalFrame

/** Nearest-edge snapping with heading bias and candidate ranking. */
class Snapper(val g: RoadGraph) {

    /**
     * Snaps [p] to the nearest usable edge. The search radius starts at 150 m
     * and grows threefold up to [maxDistM]; a known [headingRad] favors edges
     * whose allowed direction matches it.
     */
    fun snap(
        p: LatLon,
        headingRad: Double? = null,
        maxDistM: Double = 3000.0,
    ): Snap? {
        // The radius grows 150, 450, 1350, then is capped at 3000 with the default limit, so the
        // loop always ends once r reaches maxDistM.
        var r = minOf(150.0, maxDistM)
        while (true) {
            val hit = snapIn(p, headingRad, g.edgesNear(p, r), r)
            if (hit != null) return hit
            if (r >= maxDistM) return null
            r = minOf(r * 3, maxDistM)
        }
    }

    /** All snap candidates within radius, nearest first. */
    fun candidates(
        p: LatLon,
        radiusM: Double,
    ): List<Snap> {
        val out = ArrayList<Snap>()
        for (e in g.edgesNear(p, radiusM)) {
            // Each edge is scored alone, so it gives at most one candidate (its closest segment);
            // excluded or out-of-reach edges give none.
            val s = snapIn(p, null, intArrayOf(e), radiusM) ?: continue
            out.add(s)
        }
        out.sortBy { it.distM }
        return out
    }

    /** Best snap of [p] onto [edges] within [reach] metres, scored by distance plus heading mismatch. */
    fun snapIn(
        p: LatLon,
        headingRad: Double?,
        edges: IntArray,
        reach: Double,
    ): Snap? {
        // The frame is centred on p, so p is the origin and the foot-point and distance formulas
        // below need no offset.
        val frame = LocalFrame(p)
        var best: Snap? = null
        var bestScore = Double.MAX_VALUE
        for (e in edges) {
            if (!(g.edgeAllowed(e, 0) || g.edgeAllowed(e, 1))) continue
            if (g.edgeInSmallComponent(e)) continue
            val pts = g.edgePoints(e)
            // The 0.1 m floor keeps the fraction below finite for zero-length edges.
            val total = g.edgeLengthM(e).coerceAtLeast(0.1)
            var acc = 0.0
            for (i in 0 until pts.size - 1) {
                val a = frame.toEnu(pts[i]) // [x, y]
                val b = frame.toEnu(pts[i + 1])
                val ex = b[0] - a[0]
                val ey = b[1] - a[1]
                val segLen = sqrt(ex * ex + ey * ey)
                // A degenerate segment snaps to its start point.
                val t = (if (segLen < 1e-6) 0.0 else -(a[0] * ex + a[1] * ey) / (segLen * segLen)).coerceIn(0.0, 1.0)
                val fx = a[0] + t * ex
                val fy = a[1] + t * ey
                val d = sqrt(fx * fx + fy * fy)
                // Skipped segments still add their length so later t values stay measured from the
                // edge start.
                if (d > reach) {
                    acc += segLen
                    continue
                }
                // With x east and y north, atan2(ex, ey) is a compass bearing, clockwise from
                // north.
                val bearing = Geo.wrap2Pi(atan2(ex, ey))
                var score = d
                if (headingRad != null) {
                    // a direction that may not be driven gets a mismatch larger than any real one
                    val dh = if (g.edgeAllowed(e, 0)) kotlin.math.abs(Geo.wrapPi(headingRad - bearing)) else 9.0
                    val dhReverse =
                        if (g.edgeAllowed(e, 1)) kotlin.math.abs(Geo.wrapPi(headingRad - bearing - Math.PI)) else 9.0
                    // Each radian of mismatch costs 20 m, so a heading 90° off adds about 31 m.
                    score += 20 * minOf(
                        dh,
                        dhReverse,
                    ) // handles possible two-way
                }
                if (score < bestScore) {
                    bestScore = score
                    // t is the fraction along the whole edge, clamped because summed segment
                    // lengths may differ from edgeLengthM.
                    best = Snap(e, ((acc + t * segLen) / total).coerceIn(0.0, 1.0), frame.fromEnu(fx, fy), d, bearing)
                }
                acc += segLen
            }
        }
        return best
    }
}
