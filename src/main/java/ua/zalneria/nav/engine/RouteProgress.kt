package ua.zalneria.nav.engine

import ua.zalneria.core.geo.LatLon
import ua.zalneria.core.route.SpeedLimit

/** Position, measured along the route. */
data class RouteProgress(
    val alongM: Double,          // metres along the route
    val offRouteM: Double,       // metres off the route
    val nextIdx: Int,            // index of the next maneuver
    val distToNextM: Double,     // metres to the next maneuver
    val remainingM: Double,      // metres to destination
    val remainingS: Double,      // remaining time, seconds
    val speedLimitKmh: Int,
    val projectedPoint: LatLon? = null,
    val projectedBearing: Double? = null,
    val speedLimit: SpeedLimit? = null,
)
