package ua.zalneria.core.sky

import kotlin.math.PI
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.tan

/**
 * Offline ephemeris: solar position and a compact lunar theory.
 * Returns az/el (rad) as seen from the given observer position.
 */
object Ephemeris {

    private const val DEG = PI / 180.0

    /** Julian Date [tDb] (ms since epoch, UTC ≈ TT at this precision). */
    private fun jd(tDb: Long): Double = tDb / 86_400_000.0 + 2_440_587.5

    /** Greenwich mean sidereal time (rad) at JD, + longitude -> local (rad). */
    private fun lst(jd: Double, lonDeg: Double): Double {
        val t = (jd - 2_451_545.0) / 36_525.0
        val gmst = 280.46061837 + 360.98564736629 * (jd - 2_451_545.0) +
            0.000387933 * t * t - (t * t * t) / 38_710_000.0
        // Longitude is added, so east is positive and west is negative.
        return norm(gmst * DEG + lonDeg * DEG)
    }

    private fun norm(a: Double): Double {
        // Kotlin % keeps the sign of the dividend, so a negative result is shifted up; -0.5
        // becomes 2π - 0.5.
        var r = a % (2.0 * PI)
        if (r < 0) r += 2.0 * PI
        return r
    }

    /** Equatorial RA/Dec (rad) -> horizontal az/el (rad) at the observer position. */
    private fun horizontal(ra: Double, dec: Double, jd: Double, lat: Double, lon: Double): Pair<Double, Double> {
        val h = lst(jd, lon) - ra
        val latR = lat * DEG
        val el = asin(sin(latR) * sin(dec) + cos(latR) * cos(dec) * cos(h))
        // Azimuth runs from north through east: h = 0 with dec below the latitude gives π, which
        // is due south.
        val az = norm(
            atan2(
                -cos(dec) * sin(h),
                sin(dec) * cos(latR) - cos(dec) * sin(latR) * cos(h),
            )
        )
        return az to el
    }

    private fun obliquity(t: Double): Double {
        val e0 = 23.439291111 - 0.0130041667 * t - 0.000000164 * t * t + 0.000000504 * t * t * t
        return e0 * DEG
    }

    fun moon(tDb: Long, lat: Double, lon: Double): SkyPos {
        val jd = jd(tDb)
        val t = (jd - 2_451_545.0) / 36_525.0
        fun d(x: Double) = x * DEG
        // truncated lunar longitude / latitude / distance series
        val lp = 218.3164477 + 481267.88123421 * t
        val D = 297.8501921 + 445267.1114034 * t
        val M = 357.5291092 + 35999.0502909 * t
        val Mp = 134.9633964 + 477198.8675055 * t
        val F = 93.2720950 + 483202.0175233 * t
        var sl = 6.288774 * sin(d(Mp)) + 1.274027 * sin(d(2 * D - Mp)) +
            0.658314 * sin(d(2 * D)) + 0.213618 * sin(d(2 * Mp)) -
            0.185116 * sin(d(M)) - 0.114332 * sin(d(2 * F)) +
            0.058793 * sin(d(2 * D - 2 * Mp)) + 0.057066 * sin(d(2 * D - M - Mp)) +
            0.053322 * sin(d(2 * D + Mp)) + 0.045758 * sin(d(2 * D - M)) -
            0.040923 * sin(d(M - Mp)) - 0.034720 * sin(d(D)) - 0.030383 * sin(d(M + Mp)) +
            0.015327 * sin(d(2 * D - 2 * F)) - 0.012528 * sin(d(Mp + 2 * F)) +
            0.010980 * sin(d(Mp - 2 * F))
        var sb = 5.128122 * sin(d(F)) + 0.280602 * sin(d(Mp + F)) +
            0.277693 * sin(d(Mp - F)) + 0.173237 * sin(d(2 * D - F)) +
            0.055413 * sin(d(2 * D - Mp + F)) + 0.046271 * sin(d(2 * D - Mp - F)) +
            0.032573 * sin(d(2 * D + F)) + 0.017198 * sin(d(2 * Mp + F))
        val dist = 385_000.56 - 20_905.355 * cos(d(Mp)) - 3_699.111 * cos(d(2 * D - Mp)) -
            2_955.968 * cos(d(2 * D)) - 569.925 * cos(d(2 * Mp))
        val lonE = d(lp + sl)
        val latE = d(sb)
        val eps = obliquity(t)
        val ra = atan2(sin(lonE) * cos(eps) - tan(latE) * sin(eps), cos(lonE))
        val dec = asin(sin(latE) * cos(eps) + cos(latE) * sin(eps) * sin(lonE))
        val (az, el) = horizontal(ra, dec, jd, lat, lon)
        val par = asin(6378.14 / dist) // horizontal parallax
        // Parallax lowers the Moon most at the horizon and not at all at the zenith.
        val elTopo = el - par * cos(el) // parallax-corrected altitude
        // illuminated fraction from the elongation to the Sun (low precision)
        val lsun = 280.46646 + 36000.76983 * t
        val sunM = 357.52911 + 35999.05029 * t
        val sunLon = d(lsun + 1.914602 * sin(d(sunM)) + 0.019993 * sin(d(2 * sunM)))
        val cosPsi = cos(latE) * cos(lonE - sunLon)
        // The clamp keeps rounding from pushing acos outside ±1 and returning NaN; 0 means new and
        // 1 means full.
        val phase = (1.0 - cos(acos(cosPsi.coerceIn(-1.0, 1.0)))) / 2.0
        return SkyPos(az, elTopo + refraction(elTopo), phase)
    }

    fun sun(tDb: Long, lat: Double, lon: Double): SkyPos {
        val jd = jd(tDb)
        val t = (jd - 2_451_545.0) / 36_525.0
        val l0 = (280.46646 + 36000.76983 * t + 0.0003032 * t * t) * DEG
        val m = (357.52911 + 35999.05029 * t - 0.0001537 * t * t) * DEG
        val c = (1.914602 - 0.004817 * t - 0.000014 * t * t) * sin(m) +
            (0.019993 - 0.000101 * t) * sin(2 * m) + 0.000289 * sin(3 * m)
        val theta = l0 + c * DEG
        val omega = (125.04 - 1934.136 * t) * DEG
        val lam = theta - (0.00569 + 0.00478 * sin(omega)) * DEG
        val eps = obliquity(t) + (0.00256 * cos(omega)) * DEG
        val ra = atan2(cos(eps) * sin(lam), cos(lam))
        val dec = asin(sin(eps) * sin(lam))
        val (az, el) = horizontal(ra, dec, jd, lat, lon)
        return SkyPos(az, el + refraction(el))
    }

    // "Standard" astronomical refraction (rad) for an elevation given in rad.
    fun refraction(elRad: Double): Double {
        val elDeg = elRad / DEG
        // Below -1° the result is 0, which keeps the formula away from its pole at -4.4°.
        if (elDeg < -1.0) return 0.0
        // At 0° this gives 1/tan(1.661°) ≈ 34.5 arcmin; dividing by 60 gives about 0.575°.
        val arcMin = 1.0 / tan((elDeg + 7.31 / (elDeg + 4.4)) * DEG) / 60.0
        return arcMin * DEG
    }

    fun separation(a: SkyPos, b: SkyPos): Double {
        val c = sin(a.elevationRad) * sin(b.elevationRad) +
            cos(a.elevationRad) * cos(b.elevationRad) * cos(a.azimuthRad - b.azimuthRad)
        // The clamp stops rounding on nearly identical positions from producing NaN.
        return acos(c.coerceIn(-1.0, 1.0))
    }
}
