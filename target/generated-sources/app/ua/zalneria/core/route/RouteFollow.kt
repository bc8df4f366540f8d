package ua.zalneria.core.route

import kotlin.math.abs
import kotlin.math.sqrt

import ua.zalneria.core.geo.Geo
import ua.zalneria.core.geo.LatLon
import ua.zalneria.core.geo.LocalFrame
import ua.zalneria.core.model.RoadConstraint

/**
 * Tracks progress in metres along a planned [route]. Each [step] predicts the progress
 * from speed, snaps the fix to the route near that prediction and, when the fix lies
 * inside the corridor, returns a [RoadConstraint] anchored on the route.
 */
class RouteFollow(val route: Route) {
    /** Current along-route progress (m). Null until synced. */
    var alongM: Double? = null
        private set
    /**
     * Time of the last step or sync in milliseconds, since step divides the difference by 1000.
     */
    private var lastT = 0L
    /** Consecutive steps whose fix lay outside the corridor. */
    var outsideSteps = 0
        private set

    /**
     * Only progress and the outside count are cleared; lastT keeps its value.
     */
    fun reset() { alongM = null; outsideSteps = 0 }

    /**
     * Snaps [pos] to the nearest route point (within 200 m behind and 3000 m ahead of the
     * current progress, if any) and syncs there when it is no farther than [accM];
     * otherwise only the time is updated.
     */
    fun syncTo(t: Long, pos: LatLon, accM: Double = 80.0) {
        val a0 = alongM
        val minA = if (a0 != null) a0 - 200.0 else Double.NEGATIVE_INFINITY
        val maxA = if (a0 != null) a0 + 3000.0 else Double.POSITIVE_INFINITY
        val frame = LocalFrame(pos); val n = route.points.size - 1
        var bd = Double.MAX_VALUE; var bA = 0.0
        for (i in 0 until n) {
            if (route.cumM[i + 1] < minA || route.cumM[i] > maxA) continue
            val s = frame.toEnu(route.points[i]); val e = frame.toEnu(route.points[i + 1])
            val dx = e[0] - s[0]; val dy = e[1] - s[1]; val l2 = dx * dx + dy * dy
            // The frame is centred on the fix, so -s points from the segment start to the fix; u
            // is its clamped projection, and a near-zero segment uses its start.
            val u = if (l2 < 1e-9) 0.0 else (((-s[0]) * dx + (-s[1]) * dy) / l2).clamp(0.0, 1.0)
            val px = s[0] + u * dx; val py = s[1] + u * dy
            val d = sqrt(px * px + py * py)
            if (d < bd) {
                bA = route.cumM[i] + u * sqrt(l2)
                bd = d
            }
        }
        if (bd <= accM) {
            sync(bA, t)
            return
        }
        // With no close match, progress stays as it was, but the next step measures its time from
        // here.
        lastT = t
    }

    /**
     * Advances the progress for a fix at [pos] with accuracy [accM] and speed [speedMps].
     * Returns a [RoadConstraint] anchoring position along the route, or null when not
     * synced yet or when the fix is outside the corridor.
     */
    fun step(t: Long, pos: LatLon, accM: Double, speedMps: Double?): RoadConstraint? {
        val a0 = alongM ?: return null
        // Out-of-order times give no advance, and gaps over 10 s advance as if 10 s had passed.
        val dt = ((t - lastT).toDouble() / 1000.0).clamp(0.0, 10.0)
        lastT = t
        // Non-finite accuracy counts as 1000 m.
        val acc = if (abs(accM) <= Double.MAX_VALUE) accM else 1000.0
        val ds = (speedMps ?: 0.0).coerceAtLeast(0.0) * dt
        var pred = a0 + ds
        // Prediction never runs past the route end.
        if (pred > route.lengthM) pred = route.lengthM

        // Search window around the prediction, widened by the accuracy (capped at 400 m).
        val capped = if (acc > 400.0) 400.0 else acc
        // The window reaches further ahead than behind: accuracy 30 m gives pred-110 to pred+150.
        val minA = pred - (capped + 80.0)
        val maxA = capped + 120.0 + pred

        val frame = LocalFrame(pos)
        val n = route.points.size - 1
        var bestA = pred; var bestD = Double.MAX_VALUE; var bestScore = Double.MAX_VALUE; var bestIdx = -1
        for (i in 0 until n) {
            if (route.cumM[i + 1] < minA || route.cumM[i] > maxA) continue
            val s = frame.toEnu(route.points[i]); val e = frame.toEnu(route.points[i + 1])
            val dx = e[0] - s[0]; val dy = e[1] - s[1]; val l2 = dx * dx + dy * dy
            val u = if (l2 < 1e-9) 0.0 else (((-s[0]) * dx + (-s[1]) * dy) / l2).clamp(0.0, 1.0)
            val px = s[0] + u * dx; val py = s[1] + u * dy
            val d = sqrt(px * px + py * py)
            // Distance to the segment, penalised by distance from the prediction along the route.
            val aCand = route.cumM[i] + u * sqrt(l2)
            // A segment 10 m from the fix but 100 m from the prediction scores 10 + 30 = 40.
            val score = d + 0.3 * abs(aCand - pred)
            if (score < bestScore) { bestScore = score; bestD = d; bestA = aCand; bestIdx = i }
        }
        val corr = corridorM(acc)
        val ok = bestIdx >= 0 && !(bestD > corr)
        // Outside the corridor, progress still moves by speed alone.
        if (!ok) { outsideSteps++; alongM = pred; return null }
        outsideSteps = 0

        // Move only 30% toward the snap, limited to maxStep, and never below half the
        // speed-based progress.
        val maxStep = maxOf(20.0, acc * 0.1)
        // Speed is non-negative, so floor is at least a0. Example: a0 0, speed 10, dt 2 gives pred
        // 20 and floor 10. A snap at -80 pulls -30, limited to -20, giving 0, so next is 10.
        val floor = (speedMps ?: 0.0).coerceAtLeast(0.0) * 0.5 * dt + a0
        val next = maxOf(pred + ((bestA - pred) * 0.3).coerceIn(-maxStep, maxStep), floor)
            .coerceIn(0.0, route.lengthM)
        alongM = next
        val (point, heading) = pointAt(next)
        return RoadConstraint(t, point, heading, CROSS_SIGMA_M, HEADING_SIGMA_RAD)
    }

    /** Sets the progress to [alongMeters] at time [t] and clears the outside count. */
    fun sync(alongMeters: Double, t: Long) { alongM = alongMeters; lastT = t; outsideSteps = 0 }

    /** Interpolated point and segment bearing at [alongMeters] along the route. */
    private fun pointAt(alongMeters: Double): Pair<LatLon, Double> {
        var seg = route.cumM.indexOfFirst { it > alongMeters } - 1
        // No cumulative value exceeds the progress, so the progress is at or past the end and the
        // last segment is used.
        if (seg < 0) seg = route.cumM.size - 2
        seg = seg.coerceIn(0, route.points.size - 2)
        val segLen = route.cumM[seg + 1] - route.cumM[seg]
        // A zero-length segment yields its start point.
        val t = if (segLen > 0) ((alongMeters - route.cumM[seg]) / segLen).clamp(0.0, 1.0) else 0.0
        val a = route.points[seg]; val b = route.points[seg + 1]
        val p = LatLon(a.lat + t * (b.lat - a.lat), a.lon + t * (b.lon - a.lon))
        // Heading is the bearing of the whole segment, not interpolated between segments.
        return Pair(p, Geo.bearing(a, b))
    }

    private fun Double.clamp(lo: Double, hi: Double) = if (this < lo) lo else if (this > hi) hi else this

    companion object {
        /** Cross-track sigma (m) of the emitted constraint. */
        const val CROSS_SIGMA_M = 15.0
        /** Heading sigma (rad) of the emitted constraint. */
        val HEADING_SIGMA_RAD = Math.toRadians(15.0)

        /** Corridor half-width (m) for an accuracy: 2.45x, clamped to [150, 300]. */
        fun corridorM(accM: Double) = (accM * 2.45).coerceIn(150.0, 300.0)
    }
}
