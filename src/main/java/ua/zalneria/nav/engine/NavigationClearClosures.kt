package ua.zalneria.nav.engine

import kotlinx.coroutines.CoroutineScope

/** Removes all closures and saves the empty list. */
suspend fun CoroutineScope.clearClosures() { Navigation.closures.clear(); Navigation.saveClosures() }
