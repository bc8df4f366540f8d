package ua.zalneria.core.radio

import ua.zalneria.core.geo.Geo
import ua.zalneria.core.geo.LatLon
import ua.zalneria.core.geo.LocalFrame
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * A pair of fixes; [crosses] tests whether the segment between them cuts
 * a bearing line through a given point.
 */
data class WifiBracket(val first: LatLon, val second: LatLon) {
    fun crosses(point: LatLon, bearingRad: Double): Boolean {
        val frame = LocalFrame(point)
        val p1 = frame.toEnu(first); val p2 = frame.toEnu(second)
        // Line direction = bearing from north·east; side test via cross.
        val dx = sin(bearingRad); val dy = cos(bearingRad)
        val s1 = p1[0] * dy - p1[1] * dx
        val s2 = p2[0] * dy - p2[1] * dx
        if (s1 * s2 >= 0) return false
        if (min(abs(s1), abs(s2)) < 5.0) return false // hugs the bearing line
        // Position along the bearing line where the segment crosses it.
        val a1 = p1[1] * dy + p1[0] * dx
        val a2 = p2[1] * dy + p2[0] * dx
        val along = (a2 - a1) * (-s1 / (s2 - s1)) + a1
        return abs(along) <= 18.0 &&
            abs(s1 - s2) >= Geo.distance(first, second) * 0.55
    }
}
