package ua.zalneria.nav.engine

import ua.zalneria.core.radio.EmitterStats
import java.io.IOException
import java.io.Reader

/**
 * Yields the reader's lines one at a time, never buffering more than [max]
 * chars per line. `\r` is dropped. A line longer than [max] throws an
 * IOException instead of growing without bound.
 */
internal fun Reader.boundedLines(max: Int): Sequence<String> = sequence {
    val sb = StringBuilder()
    while (true) {
        // At end of input, a final line without a newline is still yielded, but an empty trailing
        // line is not.
        when (val c = read()) {
            -1 -> { if (sb.isNotEmpty()) yield(sb.toString()); return@sequence }
            '\n'.code -> { yield(sb.toString()); sb.setLength(0) }
            '\r'.code -> {}
            else -> {
                // The check runs before appending, so a line of exactly max chars passes and max+1
                // throws.
                if (sb.length >= max) throw IOException("dump line longer than $max")
                sb.append(c.toChar())
            }
        }
    }
}

/**
 * A stored BSSID centroid is only believable if it is finite, its sample
 * count, weight and spread are within bounds, and its mean lies inside the
 * bounding box lat 44..52.6, lon 22..40.5.
 */
internal fun plausible(s: EmitterStats): Boolean =
    s.sumW.isFinite() && s.meanLat.isFinite() && s.meanLon.isFinite() && s.m2.isFinite() &&
        s.n in 3..1_000_000 && s.sumW > 0.0 && s.m2 >= 0.0 &&
        (s.sumW / s.n) <= 36000.0 &&
        s.meanLat in 44.0..52.6 &&
        s.meanLon in 22.0..40.5 &&
        kotlin.math.sqrt(s.m2 / s.sumW) <= 150.0
