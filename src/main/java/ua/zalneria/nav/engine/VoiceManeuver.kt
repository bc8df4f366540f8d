package ua.zalneria.nav.engine

import ua.zalneria.core.geo.LatLon
import ua.zalneria.core.route.ManeuverType

/**
 * One maneuver reduced to what the voice guide reads: its type, route distance,
 * exit number, position and road.
 */
data class VoiceManeuver(
    val type: ManeuverType,
    val atM: Double,
    val exit: Int = 0,
    val pos: LatLon? = null,
    val road: VoiceRoad? = null,
)
