package ua.zalneria.core.fusion

import ua.zalneria.core.geo.LatLon
import ua.zalneria.core.integrity.IntegrityReport
import ua.zalneria.core.motion.MotionMode

/** Fused navigation state. Heading (rad) and speed (m/s) are nullable and
 *  stay null while no value is available. */
data class NavState(
    val t: Long,
    val pos: LatLon?,
    val sigmaM: Double,
    val ellipse: Triple<Double, Double, Double>?,
    val speedMps: Double?,
    val speedReliable: Boolean,
    val speedAssumed: Boolean = false,
    val motionUnknown: Boolean = false,
    val headingRad: Double?,
    val headingSigmaRad: Double?,
    val navMode: NavMode,
    val motion: MotionMode,
    val integrity: IntegrityReport,
    val lastTrustedPos: LatLon?,
    val lastTrustedT: Long?,
    val lastCorrectionSource: FixSource?,
    val lastCorrectionT: Long?,
    val stepLengthM: Double,
    val stepCalibrations: Int,
    val magOffsetKnown: Boolean,
    val anchorEpoch: Int = 0,
    val lastIndependentSource: FixSource? = null,
    val lastIndependentT: Long? = null,
    /** Forward-speed σ (m/s); null when not available. */
    val speedSigmaMps: Double? = null,
    val trustedGnssSpeedMps: Double? = null,
    val gnssDopplerSpeedMps: Double? = null,
    val freshGnssSpeedMps: Double? = null,
)
