package ua.zalneria.nav.engine

import java.util.ArrayDeque

import ua.zalneria.core.geo.Geo
import ua.zalneria.core.geo.LatLon

/**
 * Heading taken from the bearing along the recent track
 * (newest point back to the latest one at least 30 m away; points older than 20 s are dropped).
 */
class TrackHeading {
    private val pts = ArrayDeque<Pair<Long, LatLon>>()

    @Synchronized
    fun add(time: Long, p: LatLon) {
        // Times must rise strictly, which keeps the deque ordered by time.
        pts.peekLast()?.let { if (time <= it.first) return } // stale / equal - not a movement
        pts.addLast(Pair(time, p))
        // At least two points survive pruning, so a stalled track keeps an older baseline.
        while (pts.size > 2 && time - pts.peekFirst().first > 20_000L) pts.pollFirst()
    }

    @Synchronized
    fun deg(): Double? {
        val cur = pts.peekLast() ?: return null
        for (p in pts.descendingIterator()) {
            if (Geo.distance(p.second, cur.second) >= 30.0) {
                val b = Math.toDegrees(Geo.bearing(p.second, cur.second))
                // Folds into [0, 360): -90 becomes 270.
                return (b % 360 + 360) % 360
            }
        }
        return null
    }
}
