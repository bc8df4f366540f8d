package ua.zalneria.core.motion

import kotlin.math.abs
import kotlin.math.max
import ua.zalneria.core.geo.Geo
import ua.zalneria.core.geo.LatLon
import ua.zalneria.core.model.GnssFix
import ua.zalneria.core.model.RadioFix

/**
 * Travel evidence from two sources:
 *   - GNSS fixes: a series of consistent fixes must last GNSS_CONFIRM_MS before its smoothed
 *     speed is reported.
 *   - Radio fixes: speed from the displacement between an older and the newest sample, accepted
 *     only when an intermediate sample lies roughly on the way (see [onRadio]).
 */
class TravelEvidence {
    data class Result(val speedMps: Double, val fromGnss: Boolean)

    private class RadioPoint(val t: Long, val pos: LatLon, val sigmaM: Double)

    private var prev: GnssFix? = null
    private var seriesStart: Long? = null
    private var seriesSpeed = 0.0

    // Fixes of the current consistent series from the last 6 s; used for the course.
    private val trail = ArrayDeque<GnssFix>()

    private var radioSpeed: Double? = null
    private var radioCourse: Double? = null
    private var radioT = Long.MIN_VALUE / 2

    // Radio samples of the last RADIO_WINDOW_MS.
    private val radio = ArrayDeque<RadioPoint>()

    fun current(t: Long): Result? {
        gnssSpeed(t)?.let { return Result(it, true) }
        val rs = radioSpeed?.takeIf { t - radioT in 0..RADIO_VALID_MS } ?: return null
        return Result(rs, false)
    }

    /** Course-over-ground only from resolved displacement; it is not sensor heading. */
    fun gnssCourse(t: Long): Double? {
        gnssSpeed(t) ?: return null
        val a = trail.firstOrNull() ?: return null
        val b = trail.last()
        if (b.t - a.t < 4_000L) return null
        val d = Geo.distance(a.pos, b.pos)
        if (d < max(25.0, 4 * (a.accuracyM + b.accuracyM))) return null
        return Geo.wrap2Pi(Geo.bearing(a.pos, b.pos))
    }

    fun gnssSpeed(t: Long): Double? {
        // Speed is reported only if the latest fix is at most 3 s older than t and its series has
        // lasted 8 s.
        return prev?.takeIf { t - it.t in 0..3_000L && (seriesStart?.let { s -> it.t - s >= GNSS_CONFIRM_MS } == true) }?.let { seriesSpeed }
    }

    fun onGnss(fix: GnssFix, connected: Boolean) {
        val v = fix.speedMps
        val clockOffset = fix.clockOffsetMs
        if (!connected || v == null || v !in MIN_SPEED..MAX_SPEED || !(fix.accuracyM <= 25.0) ||
            clockOffset != null && abs(clockOffset) > 3_000L) { prev = null; seriesStart = null; trail.clear(); return }
        val p = prev
        val dt = p?.let { (fix.t - it.t) / 1000.0 }
        // Duplicate or out-of-order fixes are ignored without breaking the series.
        if (dt != null && dt <= 0.0) return
        val continuous = p != null && dt != null && dt <= 3 * 1.0
        // For example, dt 1 s at 10 and 12 speed gives 11 m expected. p.speedMps is non-null
        // because prev only holds fixes that passed the check above.
        val implied = continuous && p != null && dt != null && v != null && {
            val move = Geo.distance(p.pos, fix.pos)
            val expected = dt * (p.speedMps!! + v) / 2.0
            abs(move - expected) <= maxOf(10.0, 2 * (p.accuracyM + fix.accuracyM))
        }()
        if (implied) seriesSpeed = 0.8 * seriesSpeed + 0.2 * v else {
            seriesStart = fix.t; seriesSpeed = v; trail.clear()
        }
        trail.addLast(fix)
        while (trail.size > 1 && fix.t - trail.first().t > 6_000L) trail.removeFirst()
        prev = fix
    }

    fun onRadio(r: RadioFix) {
        // Fixes coarser than 2 km are too vague for speed.
        if (r.sigmaM > 2000.0) return
        // Only newer samples that moved noticeably from the last one are kept.
        val last = radio.lastOrNull()
        // For example, with sigmas 500 and 800 the move must be at least 100.
        if (last != null && (r.t <= last.t || Geo.distance(last.pos, r.pos) < minOf(last.sigmaM, r.sigmaM) * 0.2)) return
        radio.addLast(RadioPoint(r.t, r.pos, r.sigmaM))
        while (radio.isNotEmpty() && r.t - radio.first().t > RADIO_WINDOW_MS) radio.removeFirst()
        // Speed from the displacement between an older sample and the newest one.
        val newest = radio.last()
        for (older in radio) {
            val dt = (newest.t - older.t) / 1000.0
            // Samples are oldest first, so all later ones are under 60 s too.
            if (dt < 60.0) break
            val move = Geo.distance(older.pos, newest.pos)
            val floor = 2 * (older.sigmaM + newest.sigmaM)
            // For example, dt 100 s with sigmas 300 each gives floor 1200, so the move must be
            // over 1700 and at most 7000.
            if (move - floor <= 5.0 * dt || move > 70.0 * dt) continue

            // A middle sample at least 20 s from both ends, away from each end, with a detour of
            // at most 1.5 times the move.
            val anchored = radio.any { p ->
                p.t - older.t >= 20_000L && newest.t - p.t >= 20_000L &&
                    Geo.distance(older.pos, p.pos) > 0.15 * move &&
                    Geo.distance(p.pos, newest.pos) > 0.15 * move &&
                    Geo.distance(older.pos, p.pos) + Geo.distance(p.pos, newest.pos) <= 1.5 * move
            }
            if (anchored) {
                radioSpeed = move / dt
                radioT = newest.t
                radioCourse = Geo.bearing(older.pos, newest.pos)
                // The oldest qualifying pair wins.
                break
            }
        }
    }

    fun radioCourse(t: Long): Double? = radioCourse.takeIf { radioSpeed != null && t - radioT in 0..RADIO_VALID_MS }

    /**
     * radioCourse(t) turns null because radioSpeed is cleared.
     */
    fun reset() { prev = null; seriesStart = null; trail.clear(); radio.clear(); radioSpeed = null }

    private companion object {
        const val RADIO_VALID_MS = 180_000L
        const val RADIO_WINDOW_MS = 600_000L
        const val GNSS_CONFIRM_MS = 8_000L
        const val MIN_SPEED = 5.0
        const val MAX_SPEED = 70.0
    }
}
