package ua.zalneria.nav.engine

import kotlinx.coroutines.CoroutineScope
import ua.zalneria.core.geo.LatLon

/** Adds a closure, saves the list and reroutes when a route is active. */
suspend fun CoroutineScope.addClosure(p: LatLon) {
    Navigation.closures.add(p)
    // Saving comes first, so the list is stored even if reroute fails.
    Navigation.saveClosures(); if (Navigation._ui.value.route != null) Navigation.reroute()
}
