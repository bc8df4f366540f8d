/*
 * Drives FusionEngine with synthetic sensor streams along a straight northward path and checks the
 * resulting NavState, the logged messages and the late-measurement counters. Each test builds its
 * own engine and feeds measurements through process. It reads state only through tick, which the
 * first test calls once a simulated second. Ground truth comes from truth(t) in one fixed local
 * frame, so position error is a plain distance to the true point.
 */
package ua.zalneria.core.fusion

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import ua.zalneria.core.Msg
import ua.zalneria.core.geo.Geo
import ua.zalneria.core.geo.LatLon
import ua.zalneria.core.geo.LocalFrame
import ua.zalneria.core.model.CarSpeed
import ua.zalneria.core.model.GnssFix
import ua.zalneria.core.model.GnssSignal
import ua.zalneria.core.model.RadioFix
import ua.zalneria.core.model.RadioKind
import ua.zalneria.core.model.StepEvent
import ua.zalneria.core.model.YawDelta
import ua.zalneria.core.motion.MotionPreference

class FusionEngineTest {
    /**
     * Shared ENU origin: truth and every synthetic fix are placed relative to it.
     */
    private val frame = LocalFrame(LatLon(50.45, 30.52))
    /** Walking north at 1.4 m/s. */
    private fun truth(t: Long) = frame.fromEnu(0.0, 1.4 * t / 1000.0)
    /**
     * By default the fix lies exactly on the true track, so any position error comes from the
     * engine and not from the input.
     */
    private fun gnss(t: Long, pos: LatLon = truth(t)) = GnssFix(t, pos, 5.0, 1.4, 0.3, 0.0, 0.1, clockOffsetMs = 0L)

    @Test
    fun gnssThenStepsAndWifiCarryTheWalkerOn() {
        val msgs = ArrayList<Msg>()
        // Collecting every logged Msg lets the test check later which start and state messages
        // were announced over the whole run.
        val e = FusionEngine(log = { msgs += it }, motionPreference = MotionPreference.WALK)
        var state = e.tick(0)
        // The clock runs in 100 ms steps. Yaw arrives every step and steps every 500 ms (2 Hz,
        // matching 1.4 m/s walking). GNSS comes once a second for the first 60 s, Wi-Fi every 20 s
        // after that, and a tick once a second.
        for (t in 0L..180_000L step 100) {
            e.process(YawDelta(t, 0.0, 0.1))
            if (t % 500 == 0L) e.process(StepEvent(t))
            // The signal summary is processed before the fix with the same timestamp.
            if (t % 1000 == 0L && t <= 60_000) { e.process(GnssSignal(t, 20, 12, 40.0, 3.0)); e.process(gnss(t)) }
            // Wi-Fi fixes sit on the true position with 30 m sigma, at 80, 100, …, 180 s (six in
            // all).
            if (t % 20_000 == 0L && t > 60_000) e.process(RadioFix(t, truth(t), 30.0, RadioKind.WIFI, 5))
            if (t % 1000 == 0L) state = e.tick(t)
            // Checked at the last second of GNSS, while fixes are still arriving.
            if (t == 60_000L) assertEquals(NavMode.NORMAL, state.navMode)
        }
        // After 120 s with only steps and Wi-Fi, the estimate must stay within 30 m of the truth.
        assertTrue(Geo.distance(state.pos!!, truth(180_000)) < 30.0)
        assertEquals(FixSource.WIFI, state.lastCorrectionSource)
        assertEquals(NavMode.GPS_FREE, state.navMode)
        // Filtering to the two start keys and finding exactly one START_GNSS shows that no
        // START_RADIO was logged, even though Wi-Fi fixes arrived.
        assertEquals(listOf(Msg.Key.START_GNSS), msgs.filter { it.key == Msg.Key.START_GNSS || it.key == Msg.Key.START_RADIO }.map { it.key })
        // The GNSS outage must appear in the log as a GNSS_STATE message whose first argument is
        // UNAVAILABLE.
        assertTrue(msgs.any { it.key == Msg.Key.GNSS_STATE && it.args[0] == ua.zalneria.core.integrity.GnssIntegrity.UNAVAILABLE })
    }

    @Test
    fun aSecondTickAtTheSameTimeCountsNoDistanceAgain() {
        // With a VEHICLE preference, CarSpeed is the motion input that carries the position once
        // fixes stop.
        val e = FusionEngine(motionPreference = MotionPreference.VEHICLE)
        for (t in 0L..60_000L step 1000) {
            e.process(CarSpeed(t, 15.0))
            // GNSS is lost after 30 s; the car's speed carries on.
            if (t <= 30_000) { e.process(GnssSignal(t, 20, 12, 40.0, 3.0)); e.process(GnssFix(t, frame.fromEnu(0.0, 15.0 * t / 1000.0), 5.0, 15.0, 0.3, 0.0, 0.1, clockOffsetMs = 0L)) }
        }
        // Ticked 500 ms past the last input, so some uncertainty growth has already been applied.
        val sigma = e.tick(60_500).sigmaM
        // A second tick at the same timestamp spans zero elapsed time and must leave sigma exactly
        // unchanged (tolerance 0.0).
        assertEquals(sigma, e.tick(60_500).sigmaM, 0.0)
    }

    /**
     * Shared input: signals for 0–3 s, then fixes for 0 s and 3 s, then the 1 s fix arriving after
     * the 3 s one, then a yaw dated 0 arriving after everything. A tick at 6 s flushes whatever is
     * buffered.
     */
    private fun outOfOrder(e: FusionEngine) {
        for (t in 0L..3_000L step 1000) e.process(GnssSignal(t, 20, 12, 40.0, 3.0))
        // A fix 2 s late is moved forward; a gyro reading 3 s late is dropped.
        e.process(gnss(0)); e.process(gnss(3_000)); e.process(gnss(1_000))
        e.process(YawDelta(0, 0.01, 0.1))
        e.tick(6_000)
    }

    @Test
    fun lateMeasurementsAreReorderedWithinTheDelayElseShiftedOrDropped() {
        // A 4 s reorder delay is longer than the 3 s lateness, so both late items are sorted into
        // place and neither counter moves.
        val waiting = FusionEngine().apply { reorderDelayMs = 4_000 }
        outOfOrder(waiting)
        assertEquals(0, waiting.lateShifted)
        assertEquals(0, waiting.lateDropped)
        // With the default delay, the engine counts the late fix as shifted and the late yaw as
        // dropped.
        val direct = FusionEngine()
        outOfOrder(direct)
        assertEquals(1, direct.lateShifted)
        assertEquals(1, direct.lateDropped)
        // lateByType keys the dropped measurement by its class's simple name.
        assertEquals(mapOf("YawDelta" to 1), direct.lateByType)
    }
}
