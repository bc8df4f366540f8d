/*
 * Animates a map marker between successive target positions by keeping one straight segment from
 * where the marker is drawn to the latest target. Each new target goes through retarget, which
 * starts the new segment from the position positionAt gives at that moment. Its duration tracks a
 * smoothed estimate of the gap between observations. The first point, a discontinuity or a jump of
 * more than 150 by Geo.distance snaps at once and resets that estimate to 400 ms.
 */
package ua.zalneria.nav.ui

import ua.zalneria.core.geo.Geo
import ua.zalneria.core.geo.LatLon

internal class MarkerMotion {
    data class Segment(
        val from: LatLon, val to: LatLon, val startedAt: Long,
        val durationMs: Int,
    )

    private var segment: Segment? = null
    private var observationAt: Long? = null
    private var cadenceMs = 400.0

    fun clear() {
        segment = null
        observationAt = null
        cadenceMs = 400.0
    }

    fun isMoving(now: Long) = segment?.let { now - it.startedAt < it.durationMs } ?: false

    fun positionAt(now: Long): LatLon {
        // Throws until retarget has set a segment, so callers check isMoving or call retarget
        // first.
        val active = checkNotNull(segment)
        if (active.durationMs == 0) return active.to
        val progress = ((now - active.startedAt).toDouble() / active.durationMs).coerceIn(0.0, 1.0)
        return when {
            progress <= 0.0 -> active.from
            progress >= 1.0 -> active.to
            else -> LatLon(
                lat = active.from.lat + (active.to.lat - active.from.lat) * progress,
                // interpolate along the shorter arc and wrap back into [-180, 180)
                lon = (((active.to.lon - active.from.lon + 540.0) % 360.0 - 180.0) * progress +
                        active.from.lon + 540.0) % 360.0 - 180.0,
            )
        }
    }

    fun retarget(
        point: LatLon, now: Long, observedAt: Long,
        discontinuity: Boolean,
    ): Int? {
        val active = segment
        if (active?.to == point && !discontinuity) return null
        // This reads the old segment before it is replaced, so the marker continues from where it
        // is drawn now.
        val from = if (active == null) point else positionAt(now)
        val distance = Geo.distance(from, point)
        val resetToTarget = active == null || discontinuity ||
                distance > 150.0
        observationAt?.let { previous ->
            if (observedAt > previous) {
                // Gaps rise into the estimate at once but fall slowly: cadence 400 with a 300 ms
                // gap bounds to 350 and gives 400*0.45 + 350*0.55 = 372.5.
                val bounded = (observedAt - previous).coerceIn(350L, 1800L).toDouble()
                cadenceMs = if (bounded > cadenceMs)
                    bounded
                else cadenceMs * 0.45 + bounded * 0.55
            }
        }
        observationAt = observedAt
        val duration = if (resetToTarget) 0 else cadenceMs.toInt()
        if (resetToTarget) cadenceMs = 400.0
        segment = Segment(
            from = from, to = point,
            startedAt = now, durationMs = duration,
        )
        return duration
    }
}
