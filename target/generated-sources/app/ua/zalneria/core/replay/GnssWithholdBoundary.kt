package ua.zalneria.core.replay

/**
 * Windows are half-open [start, end), kept in start order and never overlapping. An end of
 * Long.MAX_VALUE marks the open one.
 */
class GnssWithholdBoundary {
    private val windows = ArrayList<LongArray>()

    @Synchronized
    fun on(t: Long): Boolean {
        if (active) return false
        val previousEnd = windows.lastOrNull()?.get(1)
        // Clamping to the previous end keeps windows ordered, which hidden relies on.
        val start = previousEnd?.let { maxOf(t, it) } ?: t
        windows.add(longArrayOf(start, Long.MAX_VALUE))
        return true
    }

    @Synchronized
    fun off(t: Long): Boolean {
        if (!active) return false
        val current = windows.last()
        // An end before the start collapses the window to empty instead of inverting it.
        current[1] = maxOf(t, current[0])
        return true
    }

    @Synchronized
    fun hidden(t: Long): Boolean {
        // The latest window starting at or before t is the only one that can contain it.
        for (i in windows.indices.reversed()) {
            val window = windows[i]
            if (t < window[0]) continue
            return t < window[1]
        }
        return false
    }

    @get:Synchronized
    val active: Boolean
        get() = windows.lastOrNull()?.get(1) == Long.MAX_VALUE

    @Synchronized
    fun windows(): List<Pair<Long, Long>> =
        windows.map { Pair(it[0], it[1]) }

    companion object {
        fun fromMarks(
            marks: List<Pair<Long, Boolean>>,
            extra: Pair<Long, Long>? = null,
        ): GnssWithholdBoundary {
            // Each event is a time and a depth change (+1 opens, -1 closes).
            val events = ArrayList<Pair<Long, Int>>()
            var openT: Long? = null
            for ((time, isOn) in marks.sortedBy { it.first }) {
                // A repeated on mark while open, or an off mark while closed, is ignored.
                if (isOn && openT == null) {
                    openT = time
                    events.add(Pair(time, 1))
                } else if (!isOn && openT != null) {
                    events.add(Pair(time, -1))
                    openT = null
                }
            }
            // An unclosed on mark never reaches off, so the last window stays active.
            openT?.let { events.add(Pair(Long.MAX_VALUE, -1)) }
            extra?.let {
                val (s, e) = it
                if (e > s) {
                    events.add(Pair(s, 1))
                    events.add(Pair(e, -1))
                }
            }
            // Openings sort before closings at the same time.
            events.sortWith(compareBy<Pair<Long, Int>>({ it.first }, { -it.second }))
            // This merges touching intervals: on 10, off 20 and extra (20, 30) give one window
            // [10, 30).
            val boundary = GnssWithholdBoundary()
            var depth = 0
            for ((time, delta) in events) {
                val next = depth + delta
                if (depth == 0 && next > 0) boundary.on(time)
                if (depth > 0 && next == 0 && time != Long.MAX_VALUE) boundary.off(time)
                depth = next
            }
            return boundary
        }
    }
}
