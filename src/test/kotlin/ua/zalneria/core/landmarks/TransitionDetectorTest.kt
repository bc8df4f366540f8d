/*
 * Checks TransitionDetector, which watches light, satellite and vibration readings while driving
 * and reports tunnel and rough-surface events. A single detector instance is fed readings in time
 * order together with a NavState, and each feed returns any events found at that moment. Each
 * event carries the time it is dated to and, for tunnels, the later time it was detected.
 */
package ua.zalneria.core.landmarks

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import ua.zalneria.core.fusion.FusionEngine
import ua.zalneria.core.model.GnssSignal
import ua.zalneria.core.model.LightLevel
import ua.zalneria.core.model.TransitionEvent
import ua.zalneria.core.model.TransitionKind
import ua.zalneria.core.model.VibrationLevel
import ua.zalneria.core.motion.MotionMode

class TransitionDetectorTest {
    /**
     * A fresh engine state changed to 10 m/s in VEHICLE mode.
     */
    private val driving = FusionEngine().tick(0).copy(speedMps = 10.0, motion = MotionMode.VEHICLE)

    /**
     * 21 s of data: bright light for 0–9 s, then the given lux. The first satellite count is 2
     * during 10–14 s and 12 otherwise. Only the events returned by the satellite feeds are
     * collected.
     */
    private fun tunnel(lux: Double): List<TransitionEvent> {
        val d = TransitionDetector()
        val out = ArrayList<TransitionEvent>()
        for (s in 0..20) {
            val t = s * 1000L
            d.feed(LightLevel(t, if (s < 10) 1000.0 else lux), driving)
            out += d.feed(GnssSignal(t, if (s in 10..14) 2 else 12, 10, 40.0, 3.0), driving)
        }
        return out
    }

    @Test
    fun tunnelIsEnteredWhenSatellitesAndLightDropAndLeftWhenSatellitesReturn() {
        val ev = tunnel(lux = 50.0)
        assertEquals(listOf(TransitionKind.TUNNEL_ENTER, TransitionKind.TUNNEL_EXIT), ev.map { it.kind })
        // The entry is dated to the moment satellites and light dropped (10 s).
        assertEquals(10_000L, ev[0].t)
        // The entry is confirmed three seconds later, at 13 s.
        assertEquals(13_000L, ev[0].detectedT)
        // The exit is dated to 15 s, when the satellite count returns to 12.
        assertEquals(15_000L, ev[1].t)
        // Satellites lost with no darker light (and no louder noise) is no tunnel.
        assertTrue(tunnel(lux = 900.0).isEmpty())
    }

    @Test
    fun roughSurfaceStartsWhenVibrationRisesAtSteadySpeed() {
        val d = TransitionDetector()
        // Vibration is 0.4 up to 20 s and 1.2 from 21 s, at a steady 10 m/s.
        val ev = (0..30).flatMap { s ->
            d.feed(VibrationLevel(s * 1000L, if (s <= 20) 0.4 else 1.2), driving)
        }
        assertEquals(listOf(TransitionKind.ROUGH_START), ev.map { it.kind })
        // The event is dated to the first raised sample.
        assertEquals(21_000L, ev[0].t)
        // Stopping clears the history, so the same rise right after a stop says nothing.
        val d2 = TransitionDetector()
        val slow = (0..30).flatMap { s ->
            d2.feed(VibrationLevel(s * 1000L, if (s <= 20) 0.4 else 1.2), if (s == 19) driving.copy(speedMps = 1.0) else driving)
        }
        assertTrue(slow.isEmpty())
    }
}
