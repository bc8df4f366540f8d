/*
 * Checks how GnssIntegrityMonitor grades each fix from its own history, the signal summary,
 * network hints and an optional fused position. Every scenario runs fixes through evaluate in time
 * order on one monitor, because holds, silence timers and probation all depend on earlier calls.
 * Each report gives a state, an ordered list of reason keys with arguments, a sigma to use (null
 * when the fix must not be used) and a learning-freeze flag.
 */
package ua.zalneria.core.integrity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ua.zalneria.core.Msg
import ua.zalneria.core.geo.LatLon
import ua.zalneria.core.model.GnssFix
import ua.zalneria.core.model.GnssSignal

class GnssIntegrityMonitorTest {
    private val home = LatLon(50.45, 30.52)
    /**
     * Default fix: at home with 5 m accuracy, not moving, and not a mock.
     */
    private fun fix(t: Long, pos: LatLon = home, mock: Boolean = false) =
        GnssFix(t, pos, 5.0, 0.0, 0.3, isMock = mock, clockOffsetMs = 0L)
    private fun IntegrityReport.keys() = reasons.map { it.key }

    @Test
    fun aJumpIsSuspiciousAndHeldUntilCleanFixesRecover() {
        val m = GnssIntegrityMonitor()
        // Ten clean fixes 1 s apart are all trusted.
        for (s in 0..9) assertEquals(GnssIntegrity.TRUSTED, m.evaluate(fix(s * 1000L), null, null).state)
        // A trusted fix keeps its own 5 m accuracy as the sigma to use.
        assertEquals(5.0, m.report.useSigmaM!!, 0.0)
        // A move of 0.45° of latitude (about 50 km) in one second.
        val jump = m.evaluate(fix(10_000, LatLon(50.9, 30.52)), null, null)
        assertEquals(GnssIntegrity.SUSPICIOUS, jump.state)
        assertEquals(listOf(Msg.Key.JUMP), jump.keys())
        // A suspicious fix gives no sigma, so it must not be used.
        assertNull(jump.useSigmaM)
        // after[i] is the fix at 11 + i seconds.
        val after = (11..31).map { m.evaluate(fix(it * 1000L), null, null) }
        // Held for 20 s after the anomaly, with the hold shown ahead of its cause.
        assertEquals(listOf(Msg.Key.HOLD, Msg.Key.JUMP), after[0].keys())
        // During the hold, fixes are still offered, but with sigma inflated to 40 m.
        assertEquals(40.0, after[0].useSigmaM!!, 0.0)
        // after[19] is at 30 s, 20 s after the jump, and still suspicious; after[20], at 31 s, is
        // trusted again.
        assertEquals(GnssIntegrity.SUSPICIOUS, after[19].state)
        assertEquals(GnssIntegrity.TRUSTED, after[20].state)
        // Silence after the episode: no fixes for 5 s, with the satellites still seen.
        m.onSignal(GnssSignal(35_000, 9, 3, 20.0, 2.0))
        val silent = m.tick(36_100)
        assertEquals(GnssIntegrity.UNAVAILABLE, silent.state)
        assertEquals(listOf(Msg.Key.NO_FIXES_FOR, Msg.Key.SATS), silent.keys())
        // The silence is reported in whole seconds: 5.1 s becomes 5.
        assertEquals(listOf(5L), silent.reasons[0].args)
    }

    @Test
    fun mockAndOutOfRegionFixesAreJudgedByTheEvidence() {
        val m = GnssIntegrityMonitor()
        // The mock flag alone produces the MOCK reason, even at home.
        assertEquals(listOf(Msg.Key.MOCK), m.evaluate(fix(0, mock = true), null, null).keys())
        val warsaw = LatLon(52.23, 21.01)
        // With no contrary evidence, a fix far from the home region is only degraded.
        val away = GnssIntegrityMonitor().evaluate(fix(0, warsaw), null, null)
        assertEquals(GnssIntegrity.DEGRADED, away.state)
        assertEquals(listOf(Msg.Key.OUT_OF_REGION), away.keys())
        // Seen on the home network a minute ago: the same fix is a spoof.
        val spoofed = GnssIntegrityMonitor().apply { onHomeNetwork(0) }.evaluate(fix(60_000, warsaw), null, null)
        assertEquals(GnssIntegrity.SUSPICIOUS, spoofed.state)
        // A fused position at home with 20 m sigma also contradicts the far fix.
        val fused = FusedContext(home, 20.0, ua.zalneria.core.motion.MotionMode.VEHICLE)
        assertEquals(GnssIntegrity.SUSPICIOUS, GnssIntegrityMonitor().evaluate(fix(0, warsaw), fused, null).state)
    }

    @Test
    fun afterLongSilenceFixesServeProbationBeforeTrust() {
        // Probation is off unless it is enabled here.
        val m = GnssIntegrityMonitor().apply { probationEnabled = true }
        assertEquals(GnssIntegrity.TRUSTED, m.evaluate(fix(0), null, null).state)
        // A 100 s gap after the first fix, then one signal and one fix per second from 100 to 113
        // s.
        val reports = (100..113).map { s ->
            m.onSignal(GnssSignal(s * 1000L, 20, 12, 40.0, 3.0))
            m.evaluate(fix(s * 1000L), null, null)
        }
        val first = reports[0]
        assertEquals(GnssIntegrity.DEGRADED, first.state)
        assertEquals(listOf(Msg.Key.PROBATION, Msg.Key.EARLIER), first.keys())
        // The probation reason starts with arguments 0 and 12. The first twelve fixes (reports
        // 0–11) stay degraded, and the thirteenth is trusted.
        assertEquals(listOf(0L, 12L), first.reasons[0].args)
        assertNull(first.useSigmaM)
        // Learning stays frozen while a fix is on probation.
        assertTrue(first.learnFrozen)
        assertEquals(GnssIntegrity.DEGRADED, reports[11].state)
        assertEquals(GnssIntegrity.TRUSTED, reports[12].state)
        assertFalse(reports[12].learnFrozen)
    }
}
