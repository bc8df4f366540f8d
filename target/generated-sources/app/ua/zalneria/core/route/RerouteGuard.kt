package ua.zalneria.core.route

import ua.zalneria.core.geo.Geo
import ua.zalneria.core.geo.LatLon

/**
 * Gate and exponential backoff for off-route re-searches.
 */
class RerouteGuard {
    /** Position at which the current route was first asked about. */
    private var at: LatLon? = null

    /** Cross-track at that request — the basis for letting a worse deviation through. */
    private var off = 0.0

    /** The route last asked about. */
    private var route: Any? = null

    /** Consecutive route changes made while still off-route; drives the backoff. */
    private var streak = 0

    /**
     * True once the rider has moved at least max(50 m, 2.45·speed) from where the
     * current route was first asked about, or drifted 30 m further off the line.
     * A new route always answers false.
     */
    fun allow(
        r: Any,
        pos: LatLon,
        off: Double,
        speed: Double,
        minOff: Double = 40.0,
        moving: Boolean = true,
    ): Boolean {
        val last = route
        if (r !== last) {
            if (last != null) {
                // Only a route change made while moving and still beyond minOff extends the
                // streak. The very first route leaves it unchanged.
                streak = if (moving && off > minOff) streak + 1 else 0
            }
            route = r
            at = pos
            this.off = off
            return false
        }
        if (off <= minOff) {
            streak = 0
        }
        val from = at ?: return true
        // A NaN, infinite or negative speed counts as 0, so the distance threshold is 50 m. At 30
        // m/s it is 73.5 m.
        val v = if (speed.isFinite()) speed.coerceAtLeast(0.0) else 0.0
        return Geo.distance(from, pos) >= maxOf(50.0, v * 2.45) || off >= this.off + 30.0
    }

    /** 10 s, doubled per strike, at most 3 min. */
    fun gapMs(): Long = minOf(10_000L shl minOf(streak, 5), 180_000L)

    /** Far off the line at low speed the gap is capped at 15 s. */
    fun gapMs(off: Double, speed: Double): Long {
        if (off > 150.0 && speed.isFinite() && speed < 25.0) {
            return minOf(gapMs(), 15_000L)
        }
        return gapMs()
    }
}
