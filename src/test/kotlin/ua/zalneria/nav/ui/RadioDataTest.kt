/*
 * Runs the import, export and clear helpers behind the radio settings directly against the emitter
 * table, with no screen shown; each result message lands in msg. One test imports a cell CSV and a
 * broken gzip, then clears learned rows and imported rows in turn. The other exports one learned
 * row, deletes it and imports the file back.
 */
package ua.zalneria.nav.ui

import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ua.zalneria.nav.R

/** What the settings' radio rows and the data section run on the picked files. */
class RadioDataTest : ScreenTest() {
    private val msg = mutableStateOf<String?>(null)

    @Test fun openCellIdImportAddsCellsAndTheClearsRemoveEachLayer() = runBlocking {
        dao.upsert(listOf(wifi("W:1")))
        val csv = "radio,mcc,net,area,cell,unit,lon,lat,range,samples\nLTE,255,1,100,5001,0,30.52,50.45,800,5\nLTE,255,1,100,5002,0,30.53,50.46,800,3\n"
        importOpenCell(ctx.resources, ctx, file("cells.csv", csv.toByteArray()), msg)
        assertEquals(ctx.getString(R.string.imp_done, "2 / 3"), msg.value)
        // Starts with the gzip magic bytes but is no valid gzip, so the import must report the
        // error and add nothing: the count stays 2.
        importOpenCell(ctx.resources, ctx, file("bad.csv.gz", byteArrayOf(0x1f, 0x8b.toByte(), 1, 2)), msg)
        assertTrue(msg.value!!.startsWith(ctx.getString(R.string.imp_error, "").trim()))
        assertEquals(2, dao.importedCount())
        deleteLearnedEmitters()
        // Clearing learned rows keeps both imported cells and removes the Wi-Fi row.
        assertEquals(2 to 0, dao.importedCount() to dao.byKeys(listOf("W:1")).size)
        deleteImportedEmitters()
        assertEquals(0, dao.importedCount())
    }

    @Test fun radioDbExportThenImportRestoresTheRowsAsShared() = runBlocking {
        dao.upsert(listOf(wifi("W:1")))
        val uri = file("radio.tsv.gz")
        val dest = Uri.parse("content://test/radio")
        shadowOf(ctx.contentResolver).registerOutputStreamSupplier(dest) { File(uri.path!!).outputStream() }
        exportDbToMsg(ctx, dest, msg)
        assertEquals(ctx.getString(R.string.st_exported, 1), msg.value)
        dao.deleteLearned()
        importDbToMsg(ctx, uri, msg)
        val back = dao.byKeys(listOf("W:1")).single()
        // The row comes back with both n and sharedN at 5, the count that wifi() set.
        assertEquals(5 to 5, back.n to back.sharedN)
    }
}
