/*
 * RegionDownload and CountryDownloadWorker run against a MockWebServer whose dispatcher serves a
 * manifest and gzip packs built in memory. pack() stores a pack's gzip bytes in served and returns
 * its manifest entry with the size and SHA-256 of both the plain and the gzip bytes. manifest()
 * combines a Kyiv entry, a country entry and a small Lviv pack into manifest2.json. The dispatcher
 * honours open-ended Range headers and can break one response mid-body through cut, which the
 * resume tests rely on. Installed files land in Navigation.dir and are compared byte for byte with
 * the plain data.
 */
package ua.zalneria.nav.engine

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ua.zalneria.core.geo.LatLon
import ua.zalneria.nav.R
import ua.zalneria.nav.data.AppDb
import ua.zalneria.nav.data.Prefs

/** Downloads against a MockWebServer serving a manifest and gz packs made here. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RegionDownloadTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val server = MockWebServer()
    /**
     * Maps a file name to its gzip bytes. pack() fills it and the dispatcher reads it, answering
     * 404 for names not in it.
     */
    private val served = HashMap<String, ByteArray>()
    /**
     * Name of the next file to break mid-body. It is reset after one use, so the retry gets the
     * full file or its range.
     */
    private var cut: String? = null
    private val dir get() = Navigation.dir(ctx)

    /**
     * use closes the gzip stream, which writes its trailer before the bytes are taken.
     */
    private fun gz(b: ByteArray) = ByteArrayOutputStream().also { o -> GZIPOutputStream(o).use { it.write(b) } }.toByteArray()
    /**
     * Lowercase hex SHA-256, 64 characters long.
     */
    private fun hex(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    /** A pack file served as [name].gz; [gzSha] stands in for the right checksum when given. */
    private fun pack(name: String, plain: ByteArray, gzSha: String? = null): String {
        val z = gz(plain)
        served["$name.gz"] = z
        // size and sha256 describe the plain bytes, while gzSize and gzSha256 describe the served
        // gzip.
        return """{"file":"$name.gz","kind":"graph","size":${plain.size},"sha256":"${hex(plain)}","gzSize":${z.size},"gzSha256":"${gzSha ?: hex(z)}"}"""
    }

    private var manifest = ""
    /**
     * The default country pack is 3000 bytes of 7, and Lviv's pack is 10 zero bytes.
     */
    private fun manifest(kyiv: String, country: String = pack("ua-car.graph", ByteArray(3000) { 7 })) {
        manifest = """{"data":"2026-12-01","country":[$country],"regions":[
            {"id":"kyiv","name":"Київ","bbox":[50.2,30.2,50.6,30.9],"files":[$kyiv]},
            {"id":"lviv","name":"Львів","bbox":[49.7,23.8,50.0,24.2],"files":[${pack("ua-car.lviv.graph", ByteArray(10))}]}]}"""
    }

    /**
     * A 200000-byte pattern, byte i being i × 31 mod 251.
     */
    private val kyivGraph = ByteArray(200_000) { (it * 31 % 251).toByte() }

    @Before fun setUp() {
        NavHub.init(ctx, AppDb.create(ctx), Prefs(ctx))
        // RegionDownload and Navigation are singletons, so the manifest, the interrupted state and
        // the pack are cleared before each test.
        RegionDownload._manifest.value = null
        RegionDownload._interrupted.value = null
        Navigation.pack = null
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val name = request.path!!.removePrefix("/")
                if (name == "manifest2.json") return MockResponse().setBody(manifest)
                val body = served[name] ?: return MockResponse().setResponseCode(404)
                // A cut response sets the full body but disconnects while sending it, and clears
                // cut so that the next request goes through.
                if (name == cut) {
                    cut = null
                    return MockResponse().setBody(Buffer().write(body)).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY)
                }
                // A Range of bytes=N- is served from offset N with status 206, and no header
                // serves the whole body with 200. For example, bytes=100- on a 500-byte file gives
                // the last 400 bytes.
                val from = request.getHeader("Range")?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
                return MockResponse().setResponseCode(if (from > 0) 206 else 200).setBody(Buffer().write(body, from, body.size - from))
            }
        }
        server.start()
        RegionDownload.baseUrl = server.url("/").toString()
    }

    @After fun tearDown() {
        server.shutdown()
        NavHub.db.close()
    }

    private fun until(what: String, times: Int = 500, cond: () -> Boolean) {
        // Idles the main looper on each round so posted work runs. It gives up after times rounds
        // of at least 20 ms, about 10 s by default.
        repeat(times) { shadowOf(Looper.getMainLooper()).idle(); if (cond()) return; Thread.sleep(20) }
        throw AssertionError("timed out: $what")
    }

    private fun kyiv() = RegionDownload.manifest.value!!.regions.first { it.id == "kyiv" }

    @Test fun installsRegionThenNeedMapAndUpdatesFollowTheManifest() {
        manifest(pack("ua-car.kyiv.graph", kyivGraph))
        assertEquals(RegionDownload.FetchResult.OK, RegionDownload.fetchManifest())
        assertEquals(listOf("kyiv", "lviv"), RegionDownload.manifest.value!!.regions.map { it.id })

        RegionDownload.startRegion(ctx, kyiv())
        // The install is done when busy is false and an outcome is set.
        until("installed") { !RegionDownload.busy.value && RegionDownload.outcome.value != null }
        assertTrue(RegionDownload.outcome.value!!.ok)
        assertTrue(File(dir, "ua-car.kyiv.graph").readBytes().contentEquals(kyivGraph))
        // The .gz.part download file is gone after a successful install.
        assertFalse(File(dir, "ua-car.kyiv.graph.gz.part").exists())
        // Navigation reloaded onto the new pack.
        until("reloaded") { Navigation.ui.value.graphInfo == "ua-car.kyiv.graph" }

        // Covered by the pack: nothing needed; in Lviv: that region; abroad: outside.
        assertNull(RegionDownload.needMap(ctx, LatLon(50.45, 30.52), null))
        assertEquals("lviv", RegionDownload.needMap(ctx, LatLon(49.84, 24.03), null)!!.region!!.id)
        assertTrue(RegionDownload.needMap(ctx, LatLon(48.2, 16.4), null)!!.outside)

        // No update is on offer while the installed files match the manifest. One extra byte in
        // Kyiv's data changes its sizes and checksums, which puts kyiv on offer.
        assertTrue(RegionDownload.packUpdates(ctx, RegionDownload.manifest.value).isEmpty())
        manifest(pack("ua-car.kyiv.graph", kyivGraph + 1.toByte()))
        RegionDownload.fetchManifest()
        assertEquals(listOf("kyiv"), RegionDownload.packUpdates(ctx, RegionDownload.manifest.value).map { it.id })
        // This update's graph doesn't open: the old files come back and the update stays on offer.
        assertFalse(runBlocking { RegionDownload.install(ctx, kyiv().files, "region", listOf(kyiv().bbox), "Київ") })
        assertEquals(listOf("kyiv"), RegionDownload.packUpdates(ctx, RegionDownload.manifest.value).map { it.id })
    }

    @Test fun wrongChecksumIsRejectedAndThePartDropped() {
        // The gzip checksum given here does not match the served bytes.
        manifest(pack("ua-car.kyiv.graph", kyivGraph, gzSha = "0".repeat(64)))
        RegionDownload.fetchManifest()
        val ok = runBlocking { RegionDownload.install(ctx, kyiv().files, "region", listOf(kyiv().bbox), "Київ") }
        assertFalse(ok)
        // badFile names the file whose checksum failed.
        assertEquals("ua-car.kyiv.graph.gz", RegionDownload.interrupted.value!!.badFile)
        assertFalse(File(dir, "ua-car.kyiv.graph.gz.part").exists())
        assertFalse(File(dir, "ua-car.kyiv.graph").exists())
    }

    @Test fun cutDownloadResumesFromTheBytesHeld() {
        manifest(pack("ua-car.kyiv.graph", kyivGraph))
        RegionDownload.fetchManifest()
        // The first request for the Kyiv gzip breaks mid-body.
        cut = "ua-car.kyiv.graph.gz"
        val ok = runBlocking { RegionDownload.install(ctx, kyiv().files, "region", listOf(kyiv().bbox), "Київ") }
        assertFalse(ok)
        // haveBytes is what had been downloaded when the connection broke. A cut leaves badFile
        // null, unlike a checksum failure.
        val held = RegionDownload.interrupted.value!!.haveBytes
        assertTrue(held > 0)
        assertNull(RegionDownload.interrupted.value!!.badFile)

        RegionDownload.resume(ctx)
        until("resumed") { !RegionDownload.busy.value && RegionDownload.interrupted.value == null }
        // Takes every recorded request in order. The last one resumes with a Range starting at the
        // held byte count.
        val ranges = List(server.requestCount) { server.takeRequest().getHeader("Range") }
        assertEquals("bytes=$held-", ranges.last())
        assertTrue(File(dir, "ua-car.kyiv.graph").readBytes().contentEquals(kyivGraph))
    }

    @Test fun aCutDownloadResumedByItselfReportsItsInstall() {
        manifest(pack("ua-car.kyiv.graph", kyivGraph))
        RegionDownload.fetchManifest()
        cut = "ua-car.kyiv.graph.gz"
        assertFalse(runBlocking { RegionDownload.install(ctx, kyiv().files, "region", listOf(kyiv().bbox), "Київ") })
        // With no graph, the app resumes by itself on any network, after its first 30 s wait.
        Navigation._ui.update { it.copy(graphMissing = true) }
        // With foreground on, the app resumes the download by itself. It is switched off again
        // once the outcome is seen.
        RegionDownload.setForeground(ctx, true)
        // 3000 rounds give at least 60 s, which leaves room for the 30 s wait noted above.
        until("resumed by itself", 3_000) { RegionDownload.outcome.value?.ok == true }
        RegionDownload.setForeground(ctx, false)
        assertEquals(ctx.getString(R.string.rd_done), RegionDownload.outcome.value!!.text)
        // The finished install is also logged to the events table, naming the region.
        until("logged") { runBlocking { NavHub.db.events().all() }.any { it.text == "дані доріг: Київ встановлено" } }
    }

    @Test fun countryInstallsThroughTheWorker() {
        // With a SynchronousExecutor, the worker runs on the calling thread once its constraints
        // are met.
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val country = ByteArray(5000) { 3 }
        manifest(pack("ua-car.kyiv.graph", kyivGraph), pack("ua-car.graph", country))
        // enqueue(ctx, false) queues unique work under CountryDownloadWorker.NAME and sets
        // country_queued_mobile, which is cleared once the work succeeds.
        CountryDownloadWorker.enqueue(ctx, false)
        val wm = WorkManager.getInstance(ctx)
        val id = wm.getWorkInfosForUniqueWork(CountryDownloadWorker.NAME).get().single().id
        assertTrue(RegionDownload.prefs(ctx).contains("country_queued_mobile"))
        // The work waits on its constraints, which the test driver marks as met.
        WorkManagerTestInitHelper.getTestDriver(ctx)!!.setAllConstraintsMet(id)
        until("worker") { wm.getWorkInfoById(id).get()!!.state.isFinished }
        assertEquals(WorkInfo.State.SUCCEEDED, wm.getWorkInfoById(id).get()!!.state)
        assertTrue(File(dir, "ua-car.graph").readBytes().contentEquals(country))
        assertEquals("country", RegionDownload.installedKind(ctx))
        assertFalse(RegionDownload.prefs(ctx).contains("country_queued_mobile"))
        // After the install, countryUpdate finds nothing newer in the manifest.
        assertFalse(RegionDownload.countryUpdate(ctx, RegionDownload.manifest.value))
    }
}
