/*
 * Imports emitters on the IO dispatcher, puts the returned message into msg, and only then
 * refreshes the hub's database counts.
 */
package ua.zalneria.nav.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ua.zalneria.nav.engine.NavHub

suspend fun importDbToMsg(context: Context, src: Uri, msg: MutableState<String?>) {
    msg.value = withContext(Dispatchers.IO) { importDbEmitters(context, src) }
    NavHub.refreshDbCounts()
}
