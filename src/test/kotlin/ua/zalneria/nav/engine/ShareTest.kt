/*
 * Runs the Wi-Fi and cell sharing syncs against a local MockWebServer, with NavHub on a fresh
 * database for each test. Each test seeds emitter rows through the DAO and queues server responses
 * in the order the sync should request them. It then runs a sync and checks the recorded requests,
 * the merged rows and the published state. The Wi-Fi tests start syncIfDue and poll until a new
 * request has arrived and the state is no longer running. The cell test calls sync directly with
 * chosen clock values so it can step across its waiting periods.
 */
package ua.zalneria.nav.engine

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ua.zalneria.core.model.RadioKind
import ua.zalneria.nav.data.AppDb
import ua.zalneria.nav.data.EmitterEntity
import ua.zalneria.nav.data.Prefs

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ShareTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val server = MockWebServer()
    /**
     * A getter rather than a stored value, so it always reads the database that the current setUp
     * handed to NavHub.
     */
    private val dao get() = NavHub.db.emitters()

    @Before fun setUp() {
        // NavHub is set up first because dao reads NavHub.db. Both base URLs point at the mock
        // server before the share objects are initialised, so their requests land there.
        NavHub.init(ctx, AppDb.create(ctx), Prefs(ctx))
        server.start()
        WifiShare.baseUrl = server.url("/").toString()
        CellShare.baseUrl = WifiShare.baseUrl
        WifiShare.init(ctx)
        CellShare.init(ctx)
    }

    /**
     * Each setUp creates a new database through AppDb.create, so the previous one is closed here.
     */
    @After fun tearDown() { server.shutdown(); NavHub.db.close() }

    /**
     * Polls every 20 ms and fails with "timed out" once 10 seconds pass without ok() turning true.
     */
    private fun await(ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!ok()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(20) }
    }

    /**
     * Only the latitude, the mobile flag and sharedN vary between rows; n stays 5, so the merge
     * tests below can count on it.
     */
    private fun wifi(key: String, lat: Double = 50.45, mobile: Boolean = false, sharedN: Int = 0) = EmitterEntity(
        key, RadioKind.WIFI.ordinal, 5, 5.0, lat, 30.52, 500.0, 1L, 2L, null, mobile = mobile, sharedN = sharedN)

    /**
     * One tab-separated dump line in the field order the tests use for the server format: key,
     * kind, n, sumW, meanLat, meanLon, m2, firstSeen, lastSeen.
     */
    private fun row(e: EmitterEntity) =
        listOf(e.key, e.kind, e.n, e.sumW, e.meanLat, e.meanLon, e.m2, e.firstSeen, e.lastSeen).joinToString("\t")

    /**
     * Yields null when the key is absent, which the forget and rejected-dump tests rely on.
     */
    private fun get(key: String) = runBlocking { dao.byKeys(listOf(key)).singleOrNull() }

    /** Runs one forced sync the way the settings screen starts it and waits for its end. */
    private fun syncWifi() {
        // The count is taken first, so the wait needs a new request and not just an idle state
        // that already held before the sync.
        val before = server.requestCount
        WifiShare.syncIfDue(true)
        await { server.requestCount > before && !WifiShare.state.value.running }
    }

    @Test fun wifiSyncUploadsPlausibleOwnRowsAndMergesTheDump() {
        // own is the only row expected to be uploaded: far lies at latitude 60.0 and hotspot is
        // mobile, while other exists only in the dump.
        val own = wifi("W:00:00:00:00:00:0a"); val far = wifi("W:00:00:00:00:00:0b", lat = 60.0)
        val hotspot = wifi("W:00:00:00:00:00:0c", mobile = true); val other = wifi("W:00:00:00:00:00:0d")
        runBlocking { dao.upsert(listOf(own, far, hotspot)) }
        // The empty response answers the upload POST and the next one answers the dump GET. The
        // dump carries a comment line and lists other twice.
        server.enqueue(MockResponse())
        server.enqueue(MockResponse().setBody(listOf("# dump", row(own), row(far), row(hotspot), row(other), row(other))
            .joinToString("\n")))
        syncWifi()
        val up = server.takeRequest()
        assertEquals("POST /wifi", "${up.method} ${up.path}")
        // Exactly one line goes up, own's, ending in a newline.
        assertEquals(row(own) + "\n", up.body.readUtf8())
        assertEquals("GET", server.takeRequest().method)
        // New keys come in as shared; an own row not uploaded takes the shared one in; ours and the hotspot stay.
        assertEquals(5, get(other.key)!!.sharedN)
        // far held n 5 locally and the dump adds its own 5: 5 + 5 = 10, with the shared part kept
        // as sharedN 5.
        assertEquals(listOf(10, 5), get(far.key)!!.let { listOf(it.n, it.sharedN) })
        assertEquals(listOf(0, 0), listOf(get(own.key)!!.sharedN, get(hotspot.key)!!.sharedN))
        val s = WifiShare.state.value
        // total 4 equals the four distinct keys now stored, so other's duplicate line adds no
        // fifth row.
        assertEquals(listOf(1, 2, 4), listOf(s.uploaded, s.added, s.total))
        assertTrue(s.lastSyncMs > 0)
    }

    @Test fun forgottenKeyIsDeletedAndNeitherUploadedNorMergedAgain() {
        val ap = wifi("W:00:00:00:00:00:0e")
        runBlocking { dao.upsert(listOf(ap)) }
        WifiShare.forget(listOf(ap.key))
        // forget works asynchronously, hence the wait before checking the block file.
        await { get(ap.key) == null }
        assertEquals(listOf(ap.key), WifiShare.blockFile(ctx).readLines())
        // The key is stored again locally, showing that the block file alone keeps it out of both
        // upload and merge.
        runBlocking { dao.upsert(listOf(ap)) }
        server.enqueue(MockResponse().setBody(row(ap.copy(n = 7))))
        syncWifi()
        // The first request is the GET, so no POST went out for the blocked key.
        assertEquals("GET", server.takeRequest().method)
        assertEquals(0, get(ap.key)!!.sharedN)
        assertEquals(listOf(0, 0, 1), WifiShare.state.value.let { listOf(it.uploaded, it.added, it.total) })
    }

    @Test fun overlongDumpLineRejectsTheDump() {
        val ap = wifi("W:00:00:00:00:00:0f")
        // A 600-character line follows a valid row. The whole dump is expected to be dropped, so
        // even the valid row is not merged and no sync time is stored.
        server.enqueue(MockResponse().setBody(row(ap) + "\n" + "x".repeat(600) + "\n"))
        syncWifi()
        assertEquals(null, get(ap.key))
        assertEquals(0L, WifiShare.state.value.lastSyncMs)
    }

    @Test fun cellSyncSendsQueuedRowsInABatchAndARateLimitPostponesIt() = runBlocking {
        // Twenty cell rows, each with visits = 3, are the batch the sync is expected to queue.
        dao.upsert((1..20).map {
            EmitterEntity("LTE:255-01-7-$it", RadioKind.CELL.ordinal, 10, 10.0, 50.45, 30.52, 1e5, 1L, 2L, null, visits = 3)
        })
        val t0 = 1_000_000_000_000L; val day = 86_400_000L
        // The first sync at t0 only queues the rows; the next assertions show that nothing is sent
        // yet.
        CellShare.sync(t0)
        assertEquals(20, CellShare.state.value.queued)
        assertEquals(0, server.requestCount)
        server.enqueue(MockResponse().setResponseCode(429))
        // Eight days later a request goes out, and the 429 answers it.
        CellShare.sync(t0 + 8 * day)
        assertEquals(1, server.requestCount)
        server.takeRequest()
        // One millisecond short of a day after the 429, no new request is made, so the rate limit
        // postpones the retry at least that long.
        CellShare.sync(t0 + 9 * day - 1)
        assertEquals(1, server.requestCount)
        // The body 120 reappears as the last field of the expected Status.
        server.enqueue(MockResponse().setBody("120"))
        CellShare.sync(t0 + 10 * day)
        val sent = server.takeRequest()
        assertEquals("POST /cells", "${sent.method} ${sent.path}")
        assertEquals(20, sent.body.readUtf8().lines().count { it.startsWith("LTE:255-01-7-") })
        assertEquals(CellShare.Status(0, 20, 120), CellShare.state.value)
    }
}
