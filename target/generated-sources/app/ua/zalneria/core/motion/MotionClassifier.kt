package ua.zalneria.core.motion

import kotlin.math.sqrt

/**
 * Motion classifier combining step cadence with travel speed.
 *
 * A regular step cadence (1.2–2.6 Hz) indicates walking; speed without steps, or GNSS/radio travel
 * evidence without a regular cadence, indicates a vehicle. Speed-only VEHICLE requires the fast period
 * to last for [vehicleConfirmMs]. VEHICLE falls back to UNKNOWN only after a long still period without
 * travel evidence.
 */
class MotionClassifier(
    // Length of the stillness window used to leave VEHICLE.
    private val stillResetMs: Long = 60_000L,
    private val vehicleConfirmMs: Long = 5_000L,
) {
    /**
     * Only the last 20 step times are kept (see onStep); regularCadence needs 9 of them within 6
     * s.
     */
    private val steps = ArrayDeque<Long>()
    var mode: MotionMode = MotionMode.UNKNOWN; private set
    private val stillSecs = ArrayDeque<Long>()

    // Seconds with strict stillness during the last minute; enough of them veto radio-only travel evidence.
    private val strictSecs = ArrayDeque<Long>()
    private var fastSince: Long? = null
    private var walkSince: Long? = null
    /**
     * Starts far in the past without overflowing, so `t - lastTravelT` reads as long ago until
     * travel is seen.
     */
    private var lastTravelT = Long.MIN_VALUE / 2

    private fun mostlyStill(t: Long): Boolean {
        val windowSecs = stillResetMs / 1000L
        val sec = t / 1000L
        val aliveStill = stillSecs.count { sec - it in 0..windowSecs }
        // Any step inside the reset window means the phone was not still.
        if (steps.any { (t - it) in 0..stillResetMs }) return false
        if (aliveStill < 0.75 * windowSecs) return false
        // Require the window itself to be covered by stillness samples, not merely 75 % of them
        // somewhere in it.
        val oldestStill = stillSecs.firstOrNull() ?: return false
        // With the default 60 s window, the oldest kept still-second must be at least 57 s old, so
        // a short still burst cannot pass.
        return sec - oldestStill >= 0.95 * windowSecs
    }

    private fun mostlyStrictStill(t: Long): Boolean {
        val sec = t / 1000L
        // At least 30 of the up to 61 strict-still seconds in the last minute.
        return strictSecs.count { sec - it in 0..60L } >= 30
    }

    fun onStep(t: Long) {
        steps.addLast(t)
        while (steps.size > 20) steps.removeFirst()
    }

    fun onStill(t: Long, evidence: Boolean = false) {
        val sec = t / 1000L
        if (evidence) {
            if (strictSecs.lastOrNull() != sec) strictSecs.addLast(sec)
            while (strictSecs.isNotEmpty() && sec - strictSecs.first() > 60L) strictSecs.removeFirst()
        }
        // One sample per clock-second keeps stillSecs independent of the call rate.
        if (stillSecs.lastOrNull() != sec) stillSecs.addLast(sec)
        while (stillSecs.isNotEmpty() && sec - stillSecs.first() > stillResetMs / 1000L) stillSecs.removeFirst()
    }

    /** True when steps within the last 6 s show a tight periodic gait signature. */
    fun regularCadence(t: Long): Boolean {
        // Nine steps give eight intervals. For example, a mean of 500 ms is 2.0 Hz, and std is the
        // spread relative to that mean.
        val recent = steps.filter { t - it in 0..6_000L }.takeLast(9)
        if (recent.size < 9) return false
        val intervals = recent.zipWithNext { a, b -> (b - a).toDouble() }
        val mean = intervals.average()
        if (mean <= 0.0) return false
        val variance = intervals.sumOf { (it - mean) * (it - mean) } / intervals.size
        val std = sqrt(variance) / mean
        val freq = 1000.0 / mean
        return freq in 1.2..2.6 && std < 0.30
    }

    /**
     * For example, 8 steps in the 4 s window give 2.0 Hz.
     */
    fun stepRateHz(t: Long, windowMs: Long = 4_000L): Double =
        steps.count { t - it in 0..windowMs } * 1000.0 / windowMs

    fun update(t: Long, travelSpeed: Double?, pref: MotionPreference, gnssTravel: TravelEvidence.Result? = null): MotionMode {
        mode = when (pref) {
            MotionPreference.WALK -> MotionMode.WALK
            MotionPreference.VEHICLE -> MotionMode.VEHICLE
            MotionPreference.AUTO -> {
                val rate = stepRateHz(t)
                val regular = regularCadence(t)
                // A lost cadence restarts the 10 s walk confirmation.
                if (!regular) walkSince = null

                val travelOn = travelSpeed != null && travelSpeed > 7.0
                val highStill = travelOn && rate < 0.5
                // Keeps the first time of the current fast, step-free run; any break resets it.
                if (highStill) fastSince = fastSince ?: t
                else fastSince = null

                // Travel evidence counts only without a regular step cadence; radio-only evidence is
                // additionally vetoed by strict stillness.
                val strongGnss = (gnssTravel?.speedMps ?: 0.0) > 7.0 && !regularCadence(t) &&
                    (gnssTravel?.fromGnss == true || !mostlyStrictStill(t))
                if (strongGnss) lastTravelT = t

                // Speed without steps must persist for vehicleConfirmMs before VEHICLE; leaving VEHICLE
                // for WALK needs a regular cadence for 10 s.
                val fast = fastSince
                when {
                    fast != null && t - fast >= vehicleConfirmMs -> MotionMode.VEHICLE
                    strongGnss -> MotionMode.VEHICLE
                    // Leaves VEHICLE only with no speed input, a still phone, and no strong travel
                    // evidence for 180 s.
                    mode == MotionMode.VEHICLE && travelSpeed == null &&
                        mostlyStill(t) && t - lastTravelT > 180_000L -> MotionMode.UNKNOWN
                    rate >= 1.0 && (travelSpeed == null || travelSpeed < 4.0) && regular -> {
                        // walkSince is set on the first regular-cadence update and kept until the
                        // cadence is lost.
                        val since = walkSince ?: t.also { walkSince = t }
                        if (mode == MotionMode.VEHICLE && t - since < 10_000L) mode else MotionMode.WALK
                    }
                    else -> mode
                }
            }
        }
        return mode
    }
}
