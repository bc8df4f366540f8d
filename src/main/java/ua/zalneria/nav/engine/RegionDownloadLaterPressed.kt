/*
 * Queues the country download, passing the saved mobile-data flag (false if unset).
 */
package ua.zalneria.nav.engine

import android.content.Context
import android.content.SharedPreferences

suspend fun laterPressed(app: Context, sh: SharedPreferences) {
    CountryDownloadWorker.enqueue(app, sh.getBoolean("country_queued_mobile", false), true)
}
