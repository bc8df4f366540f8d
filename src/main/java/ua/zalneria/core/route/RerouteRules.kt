package ua.zalneria.core.route

import kotlin.math.abs

// Rules for deciding whether to reroute.

/**
 * Whether going off route is confirmed: the anomaly has lasted longer than 4 s
 * and no recovery is in progress.
 */
fun offRouteConfirmed(elapsedMs: Long, recovering: Boolean): Boolean =
    // The comparison is strict, so exactly 4000 ms is not yet confirmed.
    elapsedMs > 4000L && !recovering

/**
 * Whether the position runs along a line offset from the route: within 50 m,
 * heading within ±20° of the bearing and an offset under 5 m.
 */
fun alongOffsetLine(distM: Double, yaw: Double?, bearing: Double?, offsetM: Double?): Boolean {
    if (distM > 50.0) return false
    if (yaw == null || bearing == null || offsetM == null) return false
    // Adding 540 keeps the operand of % positive for angles in 0..360. For example, yaw 10 and
    // bearing 350 give 200 % 360 - 180 = 20.
    val rel = (yaw - bearing + 540.0) % 360.0 - 180.0        // -180..180
    // Exactly 20° still passes, but an offset of exactly 5 m fails.
    return abs(rel) <= 20.0 && offsetM < 5.0
}
