/*
 * Fetches the manifest once and stores in m2_next_try when to try again.
 */
package ua.zalneria.nav.engine

import android.content.SharedPreferences
import ua.zalneria.nav.engine.RegionDownload.FetchResult

internal fun refreshManifestOnce(sh: SharedPreferences) {
    val wait = when (RegionDownload.fetchManifest()) {
        FetchResult.OK -> 0L
        FetchResult.MISSING -> 86_400_000L
        FetchResult.NET -> 14_400_000L
    }
    // OK stores 0; a NET failure stores the current time plus four hours.
    sh.edit().putLong("m2_next_try", if (wait == 0L) 0L else System.currentTimeMillis() + wait).apply()
}
