package ua.zalneria.core.integrity

import ua.zalneria.core.geo.LatLon
import ua.zalneria.core.motion.MotionMode

/**
 * Fused context bundled together: the position, its error radius
 * ([sigmaM]), the motion mode, and whether the position is [unconfirmed].
 */
data class FusedContext(
    val pos: LatLon,
    val sigmaM: Double,
    val mode: MotionMode,
    val unconfirmed: Boolean = false,
)
