/*
 * Serializes graph loads through the lock; each run clears the waiting flag, takes the pending
 * token and resets it to 0, then always ends graph switching and reports the outcome unless
 * loading already did.
 */
package ua.zalneria.nav.engine

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

/** Loads the road graph under [Navigation.loadLock]; reports the result unless the load already did. */
suspend fun CoroutineScope.load(why: String, ctx: Context): Unit = Navigation.loadLock.withLock {
        Navigation.loadWaiting.set(false)
        val token = Navigation.loadToken.getAndSet(0)
        NavHub.logEvent("graph: завантаження" + if (why.isNotEmpty()) " ($why)" else "")
        Navigation.loadReported = false
        try { Navigation.loadLocked(ctx, token) } finally {
            Navigation.setGraphSwitching(false)
            // This also runs when loadLocked throws, and success is judged only by whether a graph
            // is now set.
            if (!Navigation.loadReported) RegionDownload.graphOpened(token, false, Navigation.graph != null)
        }
    }
