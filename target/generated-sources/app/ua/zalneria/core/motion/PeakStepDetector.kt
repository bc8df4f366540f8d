package ua.zalneria.core.motion

import kotlin.math.sqrt

/** Hysteresis peak detector on the smoothed acceleration magnitude. */
class PeakStepDetector(
    private val high: Double = 10.9,
    private val low: Double = 9.0,
    private val minIntervalMs: Long = 280L,
) {
    private var smooth = 9.81
    private var armed = false
    private var lastStep = Long.MIN_VALUE / 2

    fun onAccel(t: Long, x: Double, y: Double, z: Double): Boolean {
        val mag = sqrt(x * x + y * y + z * z)
        // Exponential smoothing with weight 0.3 on the new sample, started at 9.81 so the first
        // samples do not trigger a step.
        smooth = smooth * 0.7 + mag * 0.3
        if (smooth < low) armed = true
        // A step counts only after the signal has dropped below low, and at least 280 ms after the
        // last step.
        if (armed && smooth > high && t - lastStep >= minIntervalMs) {
            armed = false
            lastStep = t
            return true
        }
        return false
    }
}
