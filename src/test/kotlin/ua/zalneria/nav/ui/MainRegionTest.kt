/*
 * Serves a manifest with one region from a mock web server, points RegionDownload at it and opens
 * the activity with no road data. Choosing that region from the data prompt must make the app
 * request the region's graph pack. The test ends once such a request is recorded.
 */
package ua.zalneria.nav.ui

import android.Manifest
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ua.zalneria.nav.NavApp
import ua.zalneria.nav.R
import ua.zalneria.nav.engine.RegionDownload

@Config(application = NavApp::class)
class MainRegionTest : ScreenTest() {
    @Test fun aRegionChosenFromTheDataPromptIsDownloaded() {
        shadowOf(ctx as android.app.Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // gzSize is 2097152 bytes, which is 2 MiB; the region row clicked below is looked up with
        // the number 2.
        val pack = """{"file":"ua-car.lviv.graph.gz","kind":"graph","size":10,"sha256":"00","gzSize":2097152,"gzSha256":"00"}"""
        val server = MockWebServer().apply { start() }
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path == "/manifest2.json") MockResponse().setBody("""{"data":"2026-12-01","country":[],"regions":[{"id":"lviv","name":"Львів","bbox":[49.7,23.8,50.0,24.2],"files":[$pack]}]}""")
                else MockResponse().setResponseCode(404)
        }
        RegionDownload.baseUrl = server.url("/").toString()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // No road data: the map offers to choose a region.
        click(R.string.data_choose)
        click(activity.getString(R.string.data_region_row, "Львів", 2))
        // Skips earlier requests such as the manifest. takeRequest gives null after 10 s with
        // none, which ends the sequence, so first throws and the test fails.
        generateSequence { server.takeRequest(10, TimeUnit.SECONDS) }.first { it.path == "/ua-car.lviv.graph.gz" }
        server.shutdown()
    }
}
