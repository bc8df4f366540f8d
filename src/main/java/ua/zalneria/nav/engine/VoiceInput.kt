package ua.zalneria.nav.engine

import ua.zalneria.core.integrity.GnssIntegrity

/** Input of the voice guide for one update — a pure value. */
data class VoiceInput(
    val t: Long,
    val navigating: Boolean,
    val route: Any?,
    /** Route maneuvers, each with its type and the route distance where it happens. */
    val maneuvers: List<VoiceManeuver>,
    /** Index of the maneuver being approached. */
    val nextIdx: Int,
    /** Where we are along the route. */
    val alongM: Double,
    val speedMps: Double?,
    val sigmaM: Double,
    val rerouteCount: Int,
    val arrived: Boolean,
    val integrity: GnssIntegrity?,
    val dest: Any? = null,
)
