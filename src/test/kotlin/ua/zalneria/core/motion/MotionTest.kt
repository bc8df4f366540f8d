package ua.zalneria.core.motion

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt

class MotionTest {
    @Test
    fun stepsAreCountedFromAccelerationPeaks() {
        val d = PeakStepDetector()
        // 10 s at 50 Hz of a 2 Hz gait bounce around gravity.
        val steps = (0 until 500).count { i ->
            val t = i * 20L
            d.onAccel(t, 0.0, 0.0, 9.81 + 3.0 * sin(2 * PI * 2.0 * t / 1000.0))
        }
        assertTrue("$steps", steps in 19..20)
        val still = PeakStepDetector()
        assertTrue((0 until 500).none { still.onAccel(it * 20L, 0.0, 9.81, 0.0) })
    }

    @Test
    fun stepLengthCalibratesFromWalkedSegments() {
        val s = StepLength(1.72)
        s.addCalibrationSegment(40.0, 40)
        assertEquals(0, s.calibrations)
        // 75 m over 60 steps is 1.25 m a step: out of range, dropped.
        s.addCalibrationSegment(35.0, 20)
        assertEquals(0, s.calibrations)
        s.addCalibrationSegment(70.0, 100)
        assertEquals(1, s.calibrations)
        assertEquals((0.7 + 1.72 * 0.415) / 2, s.lengthM, 1e-9)
        assertEquals(0.15 / sqrt(2.0), s.relSigma, 1e-9)
        s.setHeight(2.0)
        assertEquals((0.7 + 1.72 * 0.415) / 2, s.lengthM, 1e-9)
    }

    @Test
    fun motionIsClassifiedFromCadenceAndSpeed() {
        val c = MotionClassifier()
        for (t in 0L..6_000L step 500) c.onStep(t)
        assertEquals(MotionMode.WALK, c.update(6_000, null, MotionPreference.AUTO))
        // Speed without steps becomes VEHICLE only after 5 s.
        assertEquals(MotionMode.WALK, c.update(20_000, 12.0, MotionPreference.AUTO))
        assertEquals(MotionMode.WALK, c.update(24_000, 12.0, MotionPreference.AUTO))
        assertEquals(MotionMode.VEHICLE, c.update(25_000, 12.0, MotionPreference.AUTO))
        // Leaving VEHICLE for WALK takes a regular cadence for 10 s.
        val firstWalk = (30_000L..45_000L step 500).first { t ->
            c.onStep(t)
            c.update(t, null, MotionPreference.AUTO) == MotionMode.WALK
        }
        // Cadence is regular from 34 s (nine steps), so WALK comes at 44 s.
        assertEquals(44_000L, firstWalk)
        assertEquals(MotionMode.VEHICLE, c.update(45_000, null, MotionPreference.VEHICLE))
    }
}
