package ua.zalneria.core.fusion

/**
 * IMU process noise for the UKF, one preset per motion mode, so that the
 * filter's process noise stays within the band the current mode allows.
 */
data class ProcessNoise(val posVarPerS: Double,     // σa² driving position
                        val speedVarPerS: Double,   // σa² driving speed
                        val headingFreeVarPerS: Double, // heading random-walk
                        /** Healthy gyro yaw noise = gyroScaleErr·|ω|
                         *  (scale factor: vanishes at rest, grows with turn
                         *  rate) plus a bias random-walk term with a
                         *  DRIFT_TAU_S decorrelation time. */
                        val gyroDriftRadPerS: Double = Math.toRadians(3.0) / 60.0, // 3°/min
                        val gyroScaleErr: Double = 0.03,   // 3% of |ω| rms
                        val speedSigmaCap: Double = 10.0) {// m/s

    /** Heading random-walk variance growth for one healthy-gyro step. */
    fun gyroYawVar(dt: Double, yawRate: Double): Double {
        // The bias term grows linearly with dt. At 3°/min (8.73e-4 rad/s) and τ=300 s, one 1 s
        // step adds about 2.3e-4 rad².
        val drift = gyroDriftRadPerS * gyroDriftRadPerS * DRIFT_TAU_S * dt
        // The scale term depends only on turn rate. At 1 rad/s and 3% it adds 9e-4 rad², and it is
        // zero at rest.
        val scale = gyroScaleErr * yawRate
        return scale * scale + drift
    }

    companion object {
        const val DRIFT_TAU_S = 300.0 // bias decorrelation time (s)

        // WALK: limited horizontal dynamics, modest speed noise.
        val WALK    = ProcessNoise(posVarPerS = 0.05 /*σa≈0.22*/, speedVarPerS = 0.25 /*σa≈0.5*/, headingFreeVarPerS = 0.3, speedSigmaCap = 1.5)
        // STILL: barely anything moves; freeze position, allow tiny speed.
        val STILL   = ProcessNoise(posVarPerS = 0.002, speedVarPerS = 0.005, headingFreeVarPerS = 0.3, speedSigmaCap = 0.3)
        // VEHICLE / UNKNOWN: no step pattern → trust IMU more.
        val VEHICLE = ProcessNoise(posVarPerS = 0.2, speedVarPerS = 4.0, headingFreeVarPerS = 0.05)
        /**
         * Same as VEHICLE except it keeps the looser heading walk used by WALK and STILL.
         */
        val UNKNOWN = ProcessNoise(posVarPerS = 0.2, speedVarPerS = 4.0, headingFreeVarPerS = 0.3)
    }
}
