/*
 * Copies a navigation file on the IO dispatcher while msg shows its progress, then reloads
 * navigation.
 */
package ua.zalneria.nav.ui

import android.content.Context
import android.content.res.Resources
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ua.zalneria.nav.engine.Navigation

suspend fun importNavWithMsg(
    context: Context,
    src: Uri,
    resources: Resources,
    msg: MutableState<String?>,
) {
    // When copying ends, the copy's result replaces the last progress message.
    msg.value = withContext(Dispatchers.IO) { copyNavFromUri(context, src, resources, msg) }
    Navigation.load(context, reason = "імпорт файлу")
}
