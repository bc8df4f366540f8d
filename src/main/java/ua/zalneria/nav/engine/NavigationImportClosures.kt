package ua.zalneria.nav.engine

import kotlinx.coroutines.CoroutineScope

/** Saves the closures after an import. */
suspend fun CoroutineScope.importClosures() { Navigation.saveClosures() }
