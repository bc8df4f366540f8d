package ua.zalneria.core.geo

import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object Geo {
    const val EARTH_R = 6_371_008.8

    fun bearing(a: LatLon, b: LatLon): Double {
        val la1 = Math.toRadians(a.lat); val la2 = Math.toRadians(b.lat)
        val dl = Math.toRadians(b.lon - a.lon)
        val y = sin(dl) * cos(la2)
        val x = cos(la1) * sin(la2) - sin(la1) * cos(la2) * cos(dl)
        // The result is radians clockwise from north, wrapped into [0, 2π).
        return wrap2Pi(atan2(y, x))
    }

    fun distance(a: LatLon, b: LatLon): Double {
        val la1 = Math.toRadians(a.lat); val la2 = Math.toRadians(b.lat)
        val dPhi = la2 - la1
        val dl = Math.toRadians(b.lon - a.lon)
        val h = sin(dPhi / 2).let { it * it } +
            cos(la1) * cos(la2) * sin(dl / 2).let { it * it }
        // Rounding can push h slightly above 1 for near-antipodal points; the clamp keeps asin
        // from returning NaN.
        return 2 * EARTH_R * asin(sqrt(h.coerceIn(0.0, 1.0)))
    }

    /** Angle wrap to [0, 2π). */
    fun wrap2Pi(a: Double): Double { var r = a % (2 * Math.PI); if (r < 0) r += 2 * Math.PI; return r }

    /** Angle wrap to (−π, π]. */
    fun wrapPi(a: Double): Double {
        // Kotlin % keeps the dividend's sign, so r starts in (−2π, 2π). An input of −π ends as π.
        var r = a % (2 * Math.PI)
        if (r <= -Math.PI) r += 2 * Math.PI
        if (r > Math.PI) r -= 2 * Math.PI
        return r
    }
}
