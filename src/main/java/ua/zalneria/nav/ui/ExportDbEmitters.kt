/*
 * Exports emitters to dest by handing the call straight to exportEmitters.
 */
package ua.zalneria.nav.ui

import android.content.Context
import android.net.Uri

suspend fun exportDbEmitters(context: Context, dest: Uri) = exportEmitters(context, dest)
