package ua.zalneria.nav.engine

import kotlinx.coroutines.CoroutineScope

/** Removes the closure at index [i], saves the list and reroutes when a route is active. */
suspend fun CoroutineScope.removeClosureNear(i: Int) {
    // removeAt throws for an out-of-range i before anything is saved.
    Navigation.closures.removeAt(i)
    Navigation.saveClosures(); if (Navigation._ui.value.route != null) Navigation.reroute()
}
