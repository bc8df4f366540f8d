/*
 * Imports emitters from src by handing the call to importEmitters and returning its message.
 */
package ua.zalneria.nav.ui

import android.content.Context
import android.net.Uri

suspend fun importDbEmitters(context: Context, src: Uri): String = importEmitters(context, src)
