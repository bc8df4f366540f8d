/*
 * Copies a navigation file from src, and each progress value the copy reports is shown in msg as a
 * formatted message.
 */
package ua.zalneria.nav.ui

import android.content.Context
import android.content.res.Resources
import android.net.Uri
import androidx.compose.runtime.MutableState
import ua.zalneria.nav.R

suspend fun copyNavFromUri(
    context: Context,
    src: Uri,
    resources: Resources,
    msg: MutableState<String?>,
) = copyNavFile(context, src) { got -> msg.value = resources.getString(R.string.st_copying, got) }
