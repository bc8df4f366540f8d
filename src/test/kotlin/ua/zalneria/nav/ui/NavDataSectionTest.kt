/*
 * Shows NavDataSection alone in a scrolling column, with a test WorkManager and a mock manifest
 * server. It imports a closures file chosen through the document picker and expects the count line
 * for one closure. It exports to a content URI backed by a cache file and compares the bytes.
 * Finally it adds a region and waits for the region's graph pack to be requested.
 */
package ua.zalneria.nav.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Modifier
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ua.zalneria.nav.R
import ua.zalneria.nav.engine.RegionDownload

class NavDataSectionTest : ScreenTest() {
    /**
     * Paths the server saw; a copy-on-write list because the dispatcher runs on the server's
     * threads while the test reads it.
     */
    private val paths = java.util.concurrent.CopyOnWriteArrayList<String>()

    /** Answers the document picker that the last click opened with [uri]. */
    private fun pick(uri: Uri) = shadowOf(activity).run {
        // nextStartedActivityForResult is null until the click has started the picker, so it is
        // polled.
        val req = await { nextStartedActivityForResult }
        receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test fun closuresImportAndExportAndTheRegionChooserStartsADownload() {
        val server = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = MockResponse().apply {
                    // Every path is recorded before answering, so the 404 for the pack still
                    // counts as a request.
                    paths += request.path!!
                    if (request.path == "/manifest2.json") setBody("""{"data":"2026-12-01","country":[],"regions":[{"id":"lviv","name":"Львів",
                        "bbox":[49.7,23.8,50.0,24.2],"files":[{"file":"l.graph.gz","kind":"graph","size":10,"sha256":"","gzSize":30,"gzSha256":""}]}]}""")
                    else setResponseCode(404)
                }
            }
            start()
        }
        RegionDownload.baseUrl = server.url("/").toString()
        // The section needs WorkManager, which this test has to initialise itself before showing
        // it.
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx)
        show { Column(Modifier.verticalScroll(rememberScrollState())) { NavDataSection() } }
        click(R.string.st_import_short)
        pick(file("closures.txt", "50.45,30.52\n".toByteArray()))
        text { it == activity.getString(R.string.st_closures_val, 1) }
        val out = File(ctx.cacheDir, "out.txt")
        val dest = Uri.parse("content://test/closures")
        // Writes to dest land in out.txt, so the export can be read back as a plain file.
        shadowOf(ctx.contentResolver).registerOutputStreamSupplier(dest) { out.outputStream() }
        click(R.string.st_export_short)
        pick(dest)
        // ifEmpty { null } keeps await polling until the export has written something.
        assertEquals("50.45,30.52\n", await { out.readText().ifEmpty { null } })

        click(R.string.st_add_region)
        // The pack's gzSize of 30 bytes is shown as 1 in the row label this click looks for.
        click(activity.getString(R.string.data_region_row, "Львів", 1))
        await { paths.firstOrNull { it == "/l.graph.gz" } }
        server.shutdown()
    }
}
