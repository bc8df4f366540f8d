package ua.zalneria.nav.ui

import android.content.Context
import android.content.res.Resources
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ua.zalneria.nav.R
import ua.zalneria.nav.engine.NavHub

// Импорт OpenCellID: прогресс и итог — в importMsg, затем обновить счётчики базы.
internal suspend fun importOpenCell(res: Resources, ctx: Context, uri: Uri, importMsg: MutableState<String>) {
    importMsg.value = res.getString(R.string.imp_running)
    // The import runs on the IO dispatcher; progress updates write importMsg from there.
    val result = withContext(Dispatchers.IO) {
        importOpenCellId(ctx, uri) { setImportMessage(importMsg, it) }
    }
    // The returned summary replaces the last progress message.
    importMsg.value = result
    NavHub.refreshDbCounts()
}
