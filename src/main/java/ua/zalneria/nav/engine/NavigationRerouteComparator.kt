package ua.zalneria.nav.engine

import ua.zalneria.core.route.Route

/** Orders routes by travel time. */
class NavigationRerouteComparator : Comparator<Route> { override fun compare(first: Route, second: Route): Int { return compareValues(first.timeS, second.timeS) } }
