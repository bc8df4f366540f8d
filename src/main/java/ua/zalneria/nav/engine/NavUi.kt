package ua.zalneria.nav.engine

import ua.zalneria.core.geo.LatLon
import ua.zalneria.core.route.MatchResult
import ua.zalneria.core.route.PriorityEvent
import ua.zalneria.core.route.Route
import ua.zalneria.core.route.TruckLimits
import ua.zalneria.core.search.SearchHit

/**
 * Immutable navigation state. Every field has a default, so NavUi() is the starting state: no
 * graph, destination or route, not navigating, empty lists, timeFactor 1.0. All properties are
 * val, so a change is made with copy(), and equals compares every field, including list contents.
 */
data class NavUi(
    val graphLoaded: Boolean = false,
    val graphInfo: String = "",
    val graphKNodes: Int = 0,
    val onRouteLine: Boolean = false,
    val vias: List<String> = emptyList(),
    val graphMb: Int = 0,
    val searchLoaded: Boolean = false,
    val destination: SearchHit? = null,
    val route: Route? = null,
    val navigating: Boolean = false,
    val progress: RouteProgress? = null,
    val routing: Boolean = false,
    val routeError: Boolean = false,
    val match: MatchResult? = null,
    val rerouteCount: Int = 0,
    val roadDisplay: RoadDisplayPosition? = null,
    val alternatives: List<Route> = emptyList(),
    val closures: List<LatLon> = emptyList(),
    val walkOnCarGraph: Boolean = false,
    val bridgeNote: String? = null,
    val routeFor: SearchHit? = null,
    val arrived: Boolean = false,
    val graphMissing: Boolean = false,
    val graphBroken: Boolean = false,
    val noDetour: Boolean = false,
    val destGapM: Double = 0.0,
    val priority: List<PriorityEvent> = emptyList(),
    /** Truck limits along the route: (metres along, limit, why it blocks the truck or null). */
    val truck: List<Triple<Double, TruckLimits.Item, TruckLimits.Reason?>> = emptyList(),
    /** Travel-time scale factor; 1.0 by default. */
    val timeFactor: Double = 1.0,
    /** Routing vehicle profile. */
    val routeProfile: Int = 1,
    /** Whether the motorway note is shown. */
    val motorwayNote: Boolean = false,
    /** Metres the destination was shifted; 0 by default. */
    val destShiftM: Double = 0.0,
)
