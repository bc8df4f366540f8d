/*
 * Checks the replay layer. MeasurementCodec turns every measurement type into a text line and
 * back. GnssWithholdBoundary tracks the time windows in which GNSS is hidden. Synthetic scenarios
 * are run through fusion with their messages logged. Equality checks rely on the measurement types
 * comparing by value.
 */
package ua.zalneria.core.replay

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ua.zalneria.core.geo.LatLon
import ua.zalneria.core.integrity.GnssIntegrity
import ua.zalneria.core.model.*

class ReplayTest {
    private val p = LatLon(50.45, 30.52)

    @Test
    fun measurementsSurviveARecordingRoundTrip() {
        // One of every measurement type, with nullable fields left null in some and sets and
        // strings in others.
        val all = listOf(
            GnssFix(1, p, 4.5, 1.2, null, 0.3, null, true, -20L, 5L), GnssSignal(2, 20, 12, 38.5, null),
            YawDelta(3, 0.01, 0.1), MagHeading(4, 1.5, 0.9), StepEvent(5), Stationary(6, strict = false),
            HandlingEvent(7), SpeedObs(8, 3.0, 0.2), CarSpeed(9, 14.0), RoadConstraint(10, p, 1.0, 5.0, 0.1),
            RadioFix(11, p, 35.0, RadioKind.WIFI, 4, setOf("a", "b")), RadioFix(12, p, 900.0, RadioKind.CELL, 1),
            ManualFix(13, p, 20.0), LandmarkFix(14, p, 40.0, "sign"), RangeObs(15, p, 550.0, 80.0),
            CurveSpeed(16, 9.0, 1.0), PeerFix(17, p, 30.0), AlongTrackFix(18, p, 0.5, 12.0, 6.0),
            SkyHeading(19, 2.0, 0.03, "sun"), LightLevel(20, 800.0), NoiseLevel(21, 55.0), VibrationLevel(22, 0.7),
            TransitionEvent(23, TransitionKind.TUNNEL_ENTER, 26, 0.8), SkyObs(24, 1_700_000_000_000, 0.2, 0.9),
            SignText(25, "вул. Хрещатик"),
        )
        // Each measurement must decode back equal to itself after encoding.
        for (m in all) assertEquals(m, MeasurementCodec.decode(MeasurementCodec.encode(m)))
        // '|' and runs of blanks in sign text are flattened when written.
        assertEquals(SignText(1, "a/b c"), MeasurementCodec.decode(MeasurementCodec.encode(SignText(1, "a|b \n c"))))
    }

    @Test
    fun unreadableLinesDecodeToNull() {
        // Empty line, bare tag, non-numeric field, empty required field, unknown radio kind, too
        // few fields and an unreadable flag.
        for (line in listOf("", "G", "G|x|1|2|3", "G|1|50.0||4.0", "R|1|50|30|35|RADAR|1", "W|1|2", "Z|1|maybe"))
            assertNull(line, MeasurementCodec.decode(line))
        // With the strict field left out, Stationary decodes as strict = true.
        assertEquals(Stationary(5, strict = true), MeasurementCodec.decode("Z|5"))
    }

    @Test
    fun withholdWindowsHideGnssInsideThem() {
        val b = GnssWithholdBoundary()
        // on returns true only when it opens a window; a second on while open does nothing.
        assertTrue(b.on(10)); assertFalse(b.on(12)); assertTrue(b.active)
        // off likewise returns true only when it closes an open window.
        assertTrue(b.off(20)); assertFalse(b.off(25))
        // A new window never starts before the last one ended.
        assertTrue(b.on(15)); assertTrue(b.hidden(1_000_000))
        b.off(30)
        assertEquals(listOf(10L to 20L, 20L to 30L), b.windows())
        // Windows are half-open: the start is hidden and the end is not.
        assertEquals(listOf(false, true, true, false), listOf(9L, 10L, 29L, 30L).map { b.hidden(it) })

        // The repeated on at 60 is ignored, the extra 20–30 window joins 10–20 into 10–30, and the
        // window opened at 50 stays open to Long.MAX_VALUE.
        val m = GnssWithholdBoundary.fromMarks(listOf(10L to true, 20L to false, 50L to true, 60L to true), extra = 20L to 30L)
        assertEquals(listOf(10L to 30L, 50L to Long.MAX_VALUE), m.windows())
        assertTrue(m.active)
    }

    @Test
    fun syntheticScenariosRunThroughFusionAndLogTheirMessages() {
        val legs = listOf(Synthetic.Leg(45.0, 14.0, 120.0), Synthetic.Leg(135.0, 14.0, 120.0))
        // Clean GNSS along two legs must keep mean error under 15 m and produce log lines.
        val normal = Synthetic.run(Synthetic.Config("normal", legs, walking = false, gnss = Synthetic.GnssProfile.NORMAL))
        assertTrue(normal.meanErr() < 15.0)
        assertTrue(normal.log.isNotEmpty())
        // From 60 s the GNSS reports a position in another city.
        val spoof = Synthetic.run(Synthetic.Config("spoof", legs, walking = false, gnss = Synthetic.GnssProfile.SPOOF_OTHER_CITY, gnssEventS = 60.0))
        assertTrue(spoof.maxErrAfter(60.0) < 500.0)
        // Every sample from 70 s on is graded suspicious.
        assertTrue(spoof.after(70.0).all { it.integrity == GnssIntegrity.SUSPICIOUS })
        assertTrue(spoof.log.joinToString("\n"), spoof.log.any { it.startsWith("GNSS_STATE[SUSPICIOUS") })
        // The combined report holds a table row named after each scenario.
        assertTrue(Synthetic.report(listOf(normal, spoof)).contains("| spoof |"))
    }
}
