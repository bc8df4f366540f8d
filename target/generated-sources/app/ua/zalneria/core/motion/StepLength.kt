package ua.zalneria.core.motion

import kotlin.math.sqrt

/**
 * Self-calibrating stride length.
 *
 * Starts from a height-based prior and is refined by a running average of distance per step
 * over calibration segments.
 */
class StepLength(heightM: Double = 1.72) {
    /**
     * For example, 1.72 m gives about 0.714 m.
     */
    var lengthM: Double = heightM * 0.415; private set   // height-based prior
    var calibrations: Int = 0; private set
    var relSigma: Double = 0.15; private set              // relative uncertainty of lengthM

    private var accDist = 0.0
    private var accSteps = 0

    fun setHeight(heightM: Double) {
        // Once calibrated, the height no longer changes lengthM.
        if (calibrations == 0) lengthM = heightM * 0.415
    }

    /** Accumulates distance and steps; calibrates once at least 60 m and 50 steps are collected. */
    fun addCalibrationSegment(distM: Double, steps: Int) {
        accDist += distM; accSteps += steps
        if (accDist >= 60.0 && accSteps >= 50) {
            val l = accDist / accSteps
            if (l in 0.3..1.2) {
                calibrations++
                val w = 1.0 / (calibrations + 1)          // running average with the prior as one sample
                lengthM = l * w + lengthM * (1 - w)
                // After one calibration this is about 0.106; it reaches the 0.05 floor at 8
                // calibrations.
                relSigma = (0.15 / sqrt(calibrations + 1.0)).coerceAtLeast(0.05)
            }
            // An out-of-range mean is dropped, but the totals still restart.
            accDist = 0.0; accSteps = 0
        }
    }

    fun resetSegment() { accDist = 0.0; accSteps = 0 }

    /** Restore a previously calibrated L without touching the height prior. */
    fun restore(lengthM: Double, calibrations: Int) {
        this.lengthM = lengthM.coerceIn(0.3, 1.2)
        this.calibrations = calibrations
        relSigma = if (calibrations > 0) (0.15 / sqrt(calibrations + 1.0)).coerceAtLeast(0.05) else 0.15
    }
}
