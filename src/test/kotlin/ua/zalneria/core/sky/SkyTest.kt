/*
 * Checks Ephemeris sun and moon positions for Kyiv, NightMap's day/night switch and palette
 * recolouring, and SkyCompass deriving heading from sightings of the sun. Times are UTC instants
 * turned into epoch milliseconds by utc.
 */
package ua.zalneria.core.sky

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ua.zalneria.core.fusion.FusionEngine
import ua.zalneria.core.geo.Geo
import ua.zalneria.core.geo.LatLon
import ua.zalneria.core.model.SkyObs
import ua.zalneria.core.motion.MotionMode
import java.time.Instant

class SkyTest {
    private val lat = 50.45
    private val lon = 30.52
    private fun utc(s: String) = Instant.parse(s).toEpochMilli()

    @Test
    fun sunAndMoonStandWhereTheyShould() {
        // Kyiv, solstice solar noon: due south, 90 - 50.45 + 23.44 degrees high.
        val sun = Ephemeris.sun(utc("2024-06-21T10:00:00Z"), lat, lon)
        // 90 − 50.45 + 23.44 = 62.99.
        assertEquals(63.0, Math.toDegrees(sun.elevationRad), 0.5)
        assertEquals(180.0, Math.toDegrees(sun.azimuthRad), 2.0)
        // Instants close to full moon and new moon.
        assertTrue(Ephemeris.moon(utc("2024-06-22T01:08:00Z"), lat, lon).illumination > 0.98)
        assertTrue(Ephemeris.moon(utc("2024-07-05T22:57:00Z"), lat, lon).illumination < 0.02)
    }

    @Test
    fun nightMapDarkensAtDuskWithHysteresisAndRecolors() {
        assertFalse(NightMap.isDark(utc("2024-06-21T10:00:00Z"), lat, lon, wasDark = true))
        assertTrue(NightMap.isDark(utc("2024-06-21T22:00:00Z"), lat, lon, wasDark = false))
        // Steps in 30 s from 17:00 UTC across 5 hours, taking the first sample with the sun 2.8°
        // to 3.2° below the horizon. There, the answer follows the previous state.
        val dusk = (0 until 600).map { utc("2024-06-21T17:00:00Z") + it * 30_000L }
            .first { Math.toDegrees(Ephemeris.sun(it, lat, lon).elevationRad) in -3.2..-2.8 }
        assertTrue(NightMap.isDark(dusk, lat, lon, wasDark = true))
        assertFalse(NightMap.isDark(dusk, lat, lon, wasDark = false))

        val night = NightMap.paletteByName("night")
        // The source colour is ignored; the night palette's colour for the role is used.
        assertEquals("#0e2238", NightMap.color("#abc", NightMap.role("fill", "water", "fill-color"), night))
        // The 50% alpha of the source survives as 0.5.
        assertEquals("rgba(28,53,48,0.5)", NightMap.color("rgb(1 2 3 / 50%)", NightMap.role("fill", "landuse_park", "fill-color"), night))
        // A string that is not a colour gives null.
        assertNull(NightMap.color("get", NightMap.Role.LAND, night))
        assertEquals(NightMap.Role.HALO, NightMap.role("symbol", "road_label", "text-halo-color"))
        assertEquals(NightMap.Role.CASING_MAJOR, NightMap.role("line", "motorway_casing", "line-color"))
    }

    @Test
    fun skyCompassTakesHeadingFromTheSun() {
        val t0 = utc("2024-06-21T10:00:00Z")
        val sun = Ephemeris.sun(t0, lat, lon)
        val heading = Math.toRadians(90.0)
        // A vehicle at Kyiv heading due east at 9 m/s.
        val base = FusionEngine().tick(0).copy(pos = LatLon(lat, lon), headingRad = heading, speedMps = 9.0, motion = MotionMode.VEHICLE)
        val compass = SkyCompass()
        // A spot well below the sun is not a body.
        assertNull(compass.feed(SkyObs(0, t0, 0.0, sun.elevationRad - 0.3), base))
        val outs = (0..5).map { i ->
            compass.feed(SkyObs(i * 1000L, t0, Geo.wrapPi(sun.azimuthRad - heading), sun.elevationRad), base.copy(t = i * 1000L))
        }
        // Fewer than 40 m or 3 observations over 4 s give nothing; then the axis azimuth is the heading.
        assertTrue(outs.dropLast(1).all { it == null })
        val h = outs.last()!!
        assertEquals("sun", h.body)
        assertEquals(0.0, Geo.wrapPi(h.yawRad - heading), 1e-3)
        // The reported uncertainty is 1.5°.
        assertEquals(Math.toRadians(1.5), h.sigmaRad, 1e-6)
    }
}
