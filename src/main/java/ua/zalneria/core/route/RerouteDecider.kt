package ua.zalneria.core.route

import ua.zalneria.core.geo.LatLon

/**
 * Decides, tick by tick, whether the rider is off the route and whether that
 * is confirmed. No clock of its own: time and all facts arrive as arguments.
 */
internal class RerouteDecider {

    /** Gate and backoff for re-searches. */
    val guard = RerouteGuard()
    private var offSince: Long? = null

    /** The two most recent cross-track samples, rotated every 5 s. */
    private var offSample: Pair<Long, Double>? = null
    private var offPrev: Pair<Long, Double>? = null
    /**
     * Compared by identity, so a distinct route object resets the history even if it is equal to
     * the old one.
     */
    private var offRouteOf: Any? = null

    /** What this tick decided. */
    data class Step(
        /** On a road, further off than the threshold, allowed by the guard and not along an offset line. */
        val outside: Boolean,
        /** The cross-track reads as travel along a line offset from the route. */
        val parallel: Boolean,
        /** [ratio] below 1 (or missing). */
        val standing: Boolean,
        /** The guard allows a fresh search this tick. */
        val moved: Boolean,
        /** Off-route long enough to be confirmed. */
        val confirmed: Boolean,
        /** Minimum gap until the next re-search is allowed. */
        val gapMs: Long,
    )

    /** A search is on its way; the off-route timer starts over. */
    fun rerouted() {
        offSince = null
    }

    fun tick(
        nowMs: Long,
        route: Any,
        pos: LatLon,
        off: Double,
        speed: Double,
        minOff: Double,
        moving: Boolean,
        yaw: Double?,
        bearing: Double?,
        ratio: Double?,
        onRoad: Boolean,
        /** While positive, the gap is at least 30 s. */
        recentFixes: Int = 0,
    ): Step {
        // The guard is consulted before the route-change check below, and it answers false for a
        // new route, so the first tick on any route is never outside.
        val moved = guard.allow(route, pos, off, speed, minOff, moving)

        // A new route starts a fresh cross-track history.
        if (offRouteOf !== route) {
            offRouteOf = route
            offPrev = null; offSample = null
        }
        // Samples rotate at most once per 5 s, so once two exist, ref is at least 5 s old. Until
        // then ref is the current sample and the delta is 0.
        if (offSample == null || nowMs - offSample!!.first >= 5_000) {
            offPrev = offSample; offSample = Pair(nowMs, off)
        }
        val ref = offPrev ?: offSample
        val parallel = alongOffsetLine(off, yaw, bearing, ref?.let { off - it.second })

        val outside = onRoad && off > minOff && moved && !parallel
        // A missing ratio counts as standing.
        val standing = (ratio ?: 0.0) < 1.0
        var confirmed = false
        if (outside) {
            // Remember the first off-route tick; confirmation depends on how long it has lasted.
            val since = offSince ?: nowMs.also { offSince = it }
            confirmed = offRouteConfirmed(nowMs - since, standing)
        } else {
            offSince = null
        }
        // Example: a 20 s guard gap with recent fixes becomes 30 s, while a 160 s guard gap stays
        // 160 s.
        val gapMs = maxOf(guard.gapMs(off, speed), if (recentFixes > 0) 30_000L else 0L)
        return Step(outside, parallel, standing, moved, confirmed, gapMs)
    }
}
