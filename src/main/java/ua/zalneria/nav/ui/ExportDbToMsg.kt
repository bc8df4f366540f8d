/*
 * Runs the emitter export on the IO dispatcher and puts the result it returns into msg.
 */
package ua.zalneria.nav.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun exportDbToMsg(context: Context, dest: Uri, msg: MutableState<String?>) {
    msg.value = withContext(Dispatchers.IO) { exportDbEmitters(context, dest) }
}
