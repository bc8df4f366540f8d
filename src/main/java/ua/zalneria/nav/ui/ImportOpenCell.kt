package ua.zalneria.nav.ui

import android.content.Context
import android.content.res.Resources
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.FileNotFoundException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ua.zalneria.nav.R
import ua.zalneria.nav.data.CellImport
import ua.zalneria.nav.engine.NavHub

// Импорт OpenCellID: прогресс и итог — в importMsg, затем обновить счётчики базы.
internal suspend fun importOpenCell(res: Resources, ctx: Context, uri: Uri, importMsg: MutableState<String?>) {
    importMsg.value = res.getString(R.string.imp_running)
    // The import runs on the IO dispatcher; progress updates write importMsg from there.
    val result = withContext(Dispatchers.IO) {
        importOpenCellId(ctx, uri) { setImportMessage(importMsg, it) }
    }
    // The returned summary replaces the last progress message.
    importMsg.value = result
    NavHub.refreshDbCounts()
}

/**
 * Reads an OpenCellID dump (CSV, plain or gzipped) from [uri] into the cell layer. [progress] gets
 * the rows read so far after each batch; the result is the summary, or the error that stopped it.
 */
internal suspend fun importOpenCellId(ctx: Context, uri: Uri, progress: (String) -> Unit): String =
    try {
        val input = ctx.contentResolver.openInputStream(uri) ?: throw FileNotFoundException(uri.toString())
        val (rows, folded) = input.use { s ->
            CellImport.run(NavHub.db, s) { rows, _ -> progress(ctx.getString(R.string.imp_progress, rows.toString())) }
        }
        ctx.getString(R.string.imp_done, "$folded / $rows")
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        ctx.getString(R.string.imp_error, e.message ?: e.javaClass.simpleName)
    }
