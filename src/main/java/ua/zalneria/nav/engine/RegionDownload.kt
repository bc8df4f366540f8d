/*
 * Road-data downloads: the manifest from the data server, region and country packs downloaded as
 * .gz resumably, checked (size and sha256 of the .gz and of the plain file), gunzipped into
 * Navigation.dir, activated, and Navigation reloaded. The pieces in RegionDownload*.kt,
 * AutoResumeCounter and DataDownload.kt are called from here; CountryDownloadWorker runs the
 * country install in the background.
 */
package ua.zalneria.nav.engine

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.Toast
import androidx.work.WorkInfo
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.GZIPInputStream
import kotlin.jvm.internal.Ref
import ua.zalneria.core.geo.LatLon
import ua.zalneria.core.geo.Geo
import ua.zalneria.core.route.RegionBox
import ua.zalneria.nav.R
import ua.zalneria.nav.ui.NetKind
import ua.zalneria.nav.ui.netKindAuto

/** The data server's base address: the default of [RegionDownload.baseUrl]. */
const val DATA_URL = "https://code.example/dev/nav/data/"

/** The manifest: the regions, the country's files, their gz total and the data's date stamp. */
data class Manifest2(
    val regions: List<Region>,
    val country: List<PackFile>,
    val countryGzBytes: Long,
    val data: String,
)

/** The background country download as the settings show it. */
enum class CountryWork { WAITING_NET, RUNNING, RETRY, DONE, FAILED, NONE }

/** WorkManager's state of the country job; a finished job counts only while the country is installed. */
fun countryWorkState(state: WorkInfo.State?, attempt: Int, countryInstalled: Boolean): CountryWork = when (state) {
    WorkInfo.State.RUNNING -> CountryWork.RUNNING
    WorkInfo.State.ENQUEUED, WorkInfo.State.BLOCKED -> if (attempt > 0) CountryWork.RETRY else CountryWork.WAITING_NET
    WorkInfo.State.SUCCEEDED -> if (countryInstalled) CountryWork.DONE else CountryWork.NONE
    WorkInfo.State.FAILED -> CountryWork.FAILED
    WorkInfo.State.CANCELLED, null -> CountryWork.NONE
}

/** After a region install the country job is queued again when one was queued or running, whatever the packs. */
@Suppress("UNUSED_PARAMETER")
fun shouldQueueCountry(packs: Int, queued: Boolean): Boolean = queued

/** A country job paused for a region goes on over any network; otherwise the setting decides. */
fun countryRequeueMobile(overMobile: Boolean, wasPaused: Boolean): Boolean = overMobile || wasPaused

/** The queued job is replaced when its network differs or it waits in backoff after failures. */
fun countryEnqueueReplace(queuedMobile: Boolean?, mobile: Boolean, attempt: Int): Boolean =
    queuedMobile != mobile || attempt > 0

fun countryAlreadyInstalled(kind: String?, countryData: String?, data: String): Boolean =
    kind == "country" && countryData == data

/** [sig] is the installed country's signature (sig_country). */
fun countryNeedsUpdate(sig: String?, m: Manifest2): Boolean = sig != packSig(m.country)

/** Resume by itself only when idle, and over mobile data only while no graph works and the prompt stands. */
fun autoResumeNow(unmetered: Boolean, busy: Boolean, noGraph: Boolean, promptDismissed: Boolean): Boolean =
    !busy && (unmetered || (noGraph && !promptDismissed))

/** A file that came bad is fetched again once; bad a second time, resuming stops. */
fun autoResumeAllowed(bad: Boolean, badCount: Int): Boolean = !bad || badCount < 1

/** 30 s, doubling with each attempt, at most 30 min. */
fun autoResumeDelayMs(attempts: Int): Long = minOf(30_000L shl attempts.coerceIn(0, 6), 1_800_000L)

internal fun packSig(files: List<PackFile>): String = files.joinToString(",") { it.sha256 }

object RegionDownload {
    enum class FetchResult { OK, MISSING, NET }

    /** A download that stopped: [badFile] failed its check, else the network broke. */
    data class Interrupted(val badFile: String?, val haveBytes: Long, val totalBytes: Long)

    /** What a position lacks: [region] to get, [outside] every region, or [country] (too wide for regions). */
    data class NeedMap(val region: Region?, val outside: Boolean, val country: Boolean)

    /** One install as started, kept so that it can be resumed. */
    data class Request(val kind: String, val files: List<PackFile>, val bboxes: List<DoubleArray>?, val title: String?)

    data class Outcome(val at: Long, val ok: Boolean, val retrying: Boolean, val text: String)

    /** A setting: [DATA_URL] unless a run (system property zalneria.data.url) or a test points it elsewhere. */
    @Volatile var baseUrl: String = System.getProperty("zalneria.data.url") ?: DATA_URL

    val _manifest = MutableStateFlow<Manifest2?>(null)
    val manifest: StateFlow<Manifest2?> = _manifest
    val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy
    val _background = MutableStateFlow(false)
    val background: StateFlow<Boolean> = _background
    val _state = MutableStateFlow<String?>(null)
    val state: StateFlow<String?> = _state
    private val _bgState = MutableStateFlow<String?>(null)
    val bgState: StateFlow<String?> = _bgState
    val _interrupted = MutableStateFlow<Interrupted?>(null)
    val interrupted: StateFlow<Interrupted?> = _interrupted
    val _askMore = MutableStateFlow<List<Region>?>(null)
    private val _outcome = MutableStateFlow<Outcome?>(null)
    val outcome: StateFlow<Outcome?> = _outcome
    private val _installing = MutableStateFlow(false)
    val installing: StateFlow<Boolean> = _installing

    val installLock = Mutex()
    @Volatile var giveUp = false
    @Volatile private var lastRequest: Request? = null
    @Volatile private var progressBg = false
    private val counter = AutoResumeCounter()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var foregroundJob: Job? = null
    private val tokens = AtomicLong(0)
    private val graphWaits = ConcurrentHashMap<Long, CompletableDeferred<Boolean>>()

    fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("data_install", Context.MODE_PRIVATE)

    // ---- manifest ----

    /*
     * The manifest, GET <baseUrl>manifest2.json, plain JSON; sizes in bytes, sha256 in hex, bbox
     * [south, west, north, east], file names as served (.gz); data is the data's date stamp:
     * {"data": "2026-12-01",
     *  "country": [{"file": "ua-car.graph.gz", "kind": "graph", "size": 1, "sha256": "..", "gzSize": 1, "gzSha256": ".."}],
     *  "regions": [{"id": "kyiv", "name": "Київ", "bbox": [50.2, 30.2, 50.6, 30.9], "detailBbox": [..] (optional),
     *               "files": [ same as country ]}]}
     */
    private fun parseManifest(text: String): Manifest2 {
        val o = JSONObject(text)
        fun box(a: JSONArray) = DoubleArray(4) { a.getDouble(it) }
        fun files(a: JSONArray) = List(a.length()) {
            val f = a.getJSONObject(it)
            PackFile(f.getString("file"), f.getString("kind"), f.getLong("size"), f.getString("sha256"),
                f.getLong("gzSize"), f.getString("gzSha256"))
        }
        val rs = o.getJSONArray("regions")
        val regions = List(rs.length()) {
            val r = rs.getJSONObject(it)
            Region(r.getString("id"), r.getString("name"), box(r.getJSONArray("bbox")), files(r.getJSONArray("files")),
                r.optJSONArray("detailBbox")?.let(::box))
        }
        val country = files(o.getJSONArray("country"))
        return Manifest2(regions, country, country.sumOf { it.gzSize }, o.getString("data"))
    }

    private fun manifestFile() = File(NavHub.appCtx.filesDir, "manifest2.json")

    /** Fetches the manifest; a good one becomes [manifest] and is kept for offline use. */
    fun fetchManifest(): FetchResult {
        val conn = URL(baseUrl + "manifest2.json").openConnection() as HttpURLConnection
        return try {
            conn.connectTimeout = 15_000
            conn.readTimeout = 30_000
            when (conn.responseCode) {
                200 -> {
                    val text = conn.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
                    _manifest.value = parseManifest(text)
                    manifestFile().writeText(text)
                    FetchResult.OK
                }
                404, 410 -> FetchResult.MISSING
                else -> FetchResult.NET
            }
        } catch (e: IOException) {
            FetchResult.NET
        } catch (e: org.json.JSONException) {
            FetchResult.MISSING
        } finally {
            conn.disconnect()
        }
    }

    /** The fetched manifest; when it can't be had, the kept one unless [kept] is false. */
    fun loadManifest(kept: Boolean = true): Manifest2? =
        if (fetchManifest() == FetchResult.OK) _manifest.value else if (kept) manifestOffline() else null

    /** The manifest without the network: the last one fetched or kept. */
    fun manifestOffline(): Manifest2? = _manifest.value ?: runCatching {
        manifestFile().takeIf { it.exists() }?.let { parseManifest(it.readText()) }
    }.getOrNull()?.also { _manifest.compareAndSet(null, it) }

    fun refreshManifest() { scope.launch { ua.zalneria.nav.engine.refreshManifest() } }

    /** Fetches the manifest once, not again before the m2_next_try time. */
    fun refreshManifestOnce() {
        val sh = prefs(NavHub.appCtx)
        if (_manifest.value != null || System.currentTimeMillis() < sh.getLong("m2_next_try", 0L)) return
        scope.launch { ua.zalneria.nav.engine.refreshManifestOnce(sh) }
    }

    // ---- install ----

    fun partLength(dir: File, p: PackFile): Long = File(dir, p.file + ".part").length()

    fun isVerifiedKept(dir: File, p: PackFile): Boolean = verified(File(dir, p.installName), p.size, p.sha256)

    fun hasVerifiedNew(dir: File, p: PackFile): Boolean = verified(File(dir, p.installName + ".new"), p.size, p.sha256)

    /** Bytes of [p]'s download already held: all of it once the plain file is there. */
    fun partBytesHeld(dir: File, p: PackFile): Long =
        if (isVerifiedKept(dir, p) || hasVerifiedNew(dir, p)) p.gzSize else partLength(dir, p)

    private fun verified(f: File, size: Long, sha: String): Boolean = f.length() == size && f.exists() && sha256(f) == sha

    private fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { input ->
            val buf = ByteArray(65536)
            while (true) { val n = input.read(buf); if (n < 0) break; md.update(buf, 0, n) }
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /** Progress of one install, at most twice a second, to [state] or, in the background, [bgState]. */
    fun reportProgress(label: String, last: Ref.LongRef, total: Long, done: Long) {
        val now = SystemClock.elapsedRealtime()
        if (now - last.element < 500 && done < total) return
        last.element = now
        val text = "$label ${if (total > 0) done * 100 / total else 0}%"
        if (progressBg) _bgState.value = text else _state.value = text
    }

    /** Downloads [url] into [part], resuming from the bytes it holds. */
    private suspend fun fetch(url: String, part: File, onBytes: (Long) -> Unit): FetchResult = coroutineScope {
        val held = part.length()
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000
        conn.readTimeout = 30_000
        conn.setRequestProperty("Accept-Encoding", "identity")
        if (held > 0) conn.setRequestProperty("Range", "bytes=$held-")
        // Cancelling this coroutine disconnects, which ends a blocked read.
        val watch = launch { conn.cleanup() }
        try {
            withContext(Dispatchers.IO) {
                when (val code = conn.responseCode) {
                    416 -> FetchResult.OK
                    200, 206 -> {
                        var n = if (code == 206) held else 0L
                        FileOutputStream(part, code == 206).use { out ->
                            conn.inputStream.use { input ->
                                val buf = ByteArray(65536)
                                while (true) {
                                    val r = input.read(buf)
                                    if (r < 0) break
                                    out.write(buf, 0, r)
                                    n += r
                                    onBytes(n)
                                }
                            }
                        }
                        FetchResult.OK
                    }
                    404, 410 -> FetchResult.MISSING
                    else -> FetchResult.NET
                }
            }
        } catch (e: IOException) {
            FetchResult.NET
        } finally {
            watch.cancel()
        }
    }

    suspend fun install(ctx: Context, files: List<PackFile>, kind: String, bboxes: List<DoubleArray>?, title: String?): Boolean =
        install(ctx, files, kind, bboxes, title, false)

    private suspend fun install(
        ctx: Context, files: List<PackFile>, kind: String, bboxes: List<DoubleArray>?, title: String?, bg: Boolean,
    ): Boolean = installLock.withLock {
        val app = ctx.applicationContext
        val dir = Navigation.dir(app)
        val label = title ?: NavHub.str(R.string.rd_country_name)
        val total = files.sumOf { it.gzSize }
        progressBg = bg
        lastRequest = Request(kind, files, bboxes, title)
        _installing.value = true
        fun fail(res: Int, vararg args: Any?): Boolean {
            val text = NavHub.str(res, *args)
            if (bg) _bgState.value = text else _state.value = text
            _outcome.value = Outcome(System.currentTimeMillis(), false, bg && !giveUp, text)
            NavHub.logEvent("дані доріг: $label — $text")
            return false
        }
        try {
            val names = files.map { it.installName }
            val old = oldDataMb(names.associateWith { File(dir, it).length() }, names).toLong() shl 20
            if (dir.usableSpace + old < files.sumOf { it.size + it.gzSize }) return@withLock fail(R.string.rd_no_space)
            val last = Ref.LongRef()
            for (f in files) {
                if (isVerifiedKept(dir, f) || hasVerifiedNew(dir, f)) continue
                val part = File(dir, f.file + ".part")
                val before = files.sumOf { if (it === f) 0L else partBytesHeld(dir, it) }
                val got = fetch(baseUrl + f.file, part) { n -> reportProgress(label, last, total, before + n) }
                when (if (got == FetchResult.OK && part.length() < f.gzSize) FetchResult.NET else got) {
                    FetchResult.OK -> {}
                    FetchResult.MISSING -> return@withLock fail(R.string.rd_bad_server)
                    // A connection that ended early leaves the part to resume from.
                    FetchResult.NET -> {
                        _interrupted.value = Interrupted(null, files.sumOf { partBytesHeld(dir, it) }, total)
                        return@withLock fail(R.string.rd_interrupted_where)
                    }
                }
                if (bg) _bgState.value = NavHub.str(R.string.rd_installing) else _state.value = NavHub.str(R.string.rd_installing)
                val fresh = File(dir, f.installName + ".new")
                if (verified(part, f.gzSize, f.gzSha256)) {
                    GZIPInputStream(part.inputStream()).use { input -> fresh.outputStream().use { input.copyTo(it, 65536) } }
                }
                part.delete()
                if (!hasVerifiedNew(dir, f)) {
                    fresh.delete()
                    _interrupted.value = Interrupted(f.file, files.sumOf { partBytesHeld(dir, it) }, total)
                    return@withLock fail(R.string.rd_bad_file, f.file)
                }
            }
            _interrupted.value = null
            lastRequest?.let { counter.reset(key(it)) }
            if (!activate(app, dir, files, kind, bboxes)) return@withLock fail(R.string.rd_graph_kept)
            val text = NavHub.str(R.string.rd_done)
            if (bg) _bgState.value = text else _state.value = text
            _outcome.value = Outcome(System.currentTimeMillis(), true, false, text)
            NavHub.logEvent("дані доріг: $label встановлено")
            true
        } finally {
            _installing.value = false
        }
    }

    /**
     * Puts the checked .new files in place (the old ones kept as .old), records the install, and
     * reloads Navigation; a graph that doesn't open gives the old files back.
     */
    private suspend fun activate(app: Context, dir: File, files: List<PackFile>, kind: String, bboxes: List<DoubleArray>?): Boolean {
        for (f in files) {
            val target = File(dir, f.installName)
            val fresh = File(dir, f.installName + ".new")
            if (!fresh.exists()) continue
            if (target.exists()) target.renameTo(File(dir, f.installName + ".old"))
            fresh.renameTo(target)
        }
        val sh = prefs(app)
        val prior = sh.all
        val ed = sh.edit()
        val id = files.firstNotNullOfOrNull { Regex("ua-car\\.(.+)\\.graph").matchEntire(it.installName)?.groupValues?.get(1) }
        if (kind == "country") {
            ed.putString("kind", "country").putString("sig_country", packSig(files))
            _manifest.value?.let { ed.putString("country_data", it.data) }
        } else if (id != null) {
            if (sh.getString("kind", null) == null) ed.putString("kind", kind)
            if (!sh.contains("main")) ed.putString("main", id)
            ed.putString("sig_$id", packSig(files))
            bboxes?.takeIf { it.isNotEmpty() }?.let { b ->
                val outer = doubleArrayOf(b.minOf { it[0] }, b.minOf { it[1] }, b.maxOf { it[2] }, b.maxOf { it[3] })
                ed.putString("pack_$id", listOf(b[0], outer).joinToString(";") { it.joinToString(",") })
            }
        }
        ed.apply()
        val olds = files.map { File(dir, it.installName + ".old") }.filter { it.exists() }
        // While navigating, a region's pack opens at the next stop.
        val later = id != null && Navigation.ui.value.navigating
        if (later) Navigation.packAtStop = id else Navigation.pack = id
        if (later || reload(app, "дані: ${id ?: kind}") != false || olds.isEmpty()) {
            olds.forEach { it.delete() }
            return true
        }
        for (o in olds) o.renameTo(File(dir, o.name.removeSuffix(".old")))
        val undo = sh.edit()
        for (k in listOf("kind", "sig_country", "country_data", "main", "sig_$id", "pack_$id")) {
            (prior[k] as? String)?.let { undo.putString(k, it) } ?: undo.remove(k)
        }
        undo.apply()
        reload(app, "відкат")
        return false
    }

    /** Reloads Navigation and waits for its report: whether the graph opened, null when none came. */
    private suspend fun reload(app: Context, why: String): Boolean? {
        val token = tokens.incrementAndGet()
        val wait = CompletableDeferred<Boolean>()
        graphWaits[token] = wait
        Navigation.loadToken.set(token)
        Navigation.load(app, why)
        return withTimeoutOrNull(120_000) { wait.await() }.also { graphWaits.remove(token) }
    }

    /** Navigation's report on the load that took [token]: whether the car graph opened. */
    fun graphOpened(token: Long, loaded: Boolean, opened: Boolean) {
        graphWaits.remove(token)?.complete(opened)
    }

    /** The country, as CountryDownloadWorker runs it: after any region install, in the background. */
    suspend fun installCountryInBackground(ctx: Context, m: Manifest2): Boolean {
        giveUp = false
        ua.zalneria.nav.engine.pauseCountryIfRunning()
        _background.value = true
        try {
            if (install(ctx, m.country, "country", null, null, true)) return true
            val ip = _interrupted.value
            if (ip?.badFile != null) {
                val key = key(Request("country", m.country, null, null))
                giveUp = counter.plan(key, true) == null
                counter.note(key, true)
                _outcome.update { it?.copy(retrying = !giveUp) }
            }
            return false
        } finally {
            _background.value = false
        }
    }

    fun showBusyToast(ctx: Context) {
        Toast.makeText(ctx, NavHub.str(R.string.rd_busy), Toast.LENGTH_SHORT).show()
    }

    // ---- what is installed ----

    internal fun packs(ctx: Context): List<InstalledPack> {
        val sh = prefs(ctx)
        val main = sh.getString("main", null)
        val ids = Navigation.dir(ctx).list()?.mapNotNull { Regex("ua-car\\.(.+)\\.graph").matchEntire(it)?.groupValues?.get(1) }
        return ids.orEmpty().sorted().mapNotNull { id ->
            val boxes = sh.getString("pack_$id", null)?.split(';')?.map { b -> b.split(',').map { it.toDouble() }.toDoubleArray() }
            boxes?.let { InstalledPack(id, it[0], it[1], id == main) }
        }
    }

    fun packsKey(ctx: Context): String = installedKind(ctx) + ":" + packs(ctx).joinToString(",") { it.id + "=" + prefs(ctx).getString("sig_${it.id}", "") }

    fun installedKind(ctx: Context): String? = prefs(ctx).getString("kind", null)

    private fun hasCountry(ctx: Context) = installedKind(ctx) != "region" && File(Navigation.dir(ctx), "ua-car.graph").exists()

    private fun activeId(): String? = Navigation.pack
        ?: Regex("ua-car\\.(.+)\\.graph").matchEntire(Navigation.ui.value.graphInfo)?.groupValues?.get(1)

    /** Whether the graph in use is the main one: the country's or the main region's. */
    fun activeIsMain(ctx: Context): Boolean = activeId()?.let { id -> packs(ctx).firstOrNull { it.id == id }?.main } ?: true

    /** Installed regions whose files in [m] differ from the installed ones. */
    fun packUpdates(ctx: Context, m: Manifest2?): List<Region> {
        val ids = packs(ctx).map { it.id }
        return m?.regions.orEmpty().filter { it.id in ids && prefs(ctx).getString("sig_${it.id}", null) != packSig(it.files) }
    }

    fun countryUpdate(ctx: Context, m: Manifest2?): Boolean =
        m != null && hasCountry(ctx) && countryNeedsUpdate(prefs(ctx).getString("sig_country", null), m)

    /** The country job is queued for Wi-Fi only, and this isn't Wi-Fi. */
    fun countryWaitsWifi(ctx: Context): Boolean {
        val sh = prefs(ctx)
        return sh.contains("country_queued_mobile") && !sh.getBoolean("country_queued_mobile", false) &&
            netKindAuto(ctx) != NetKind.UNMETERED
    }

    private fun inBox(b: DoubleArray, p: LatLon) = p.lat in b[0]..b[2] && p.lon in b[1]..b[3]

    /** What [pos] needs that the installed data lacks (null when covered or unknown); [from] widens the need. */
    fun needMap(ctx: Context, pos: LatLon, from: LatLon?): NeedMap? {
        if (hasCountry(ctx) || packs(ctx).any { inBox(it.own, pos) }) return null
        val m = manifestOffline() ?: return null
        val home = m.regions.firstOrNull { it.contains(pos) } ?: return NeedMap(null, true, false)
        val picked = pickRegions(m.regions, pos.lat, pos.lon, from?.let { Geo.distance(it, pos) } ?: 0.0)
        if (picked.isEmpty()) return NeedMap(home, false, true)
        val have = packs(ctx).map { it.id }
        return NeedMap(picked.firstOrNull { it.id !in have } ?: home, false, false)
    }

    /** The regions to get around a point, as core/route's pickRegions ranks them; none when the user must choose. */
    fun pickRegions(regions: List<Region>, lat: Double, lon: Double, d: Double): List<Region> {
        val pick = ua.zalneria.core.route.pickRegions(
            regions.map { RegionBox(it.id, it.bbox[0], it.bbox[1], it.bbox[2], it.bbox[3]) }, lat, lon, d)
        return pick.ids.mapNotNull { id -> regions.firstOrNull { it.id == id } }
    }

    // ---- actions ----

    /** Runs [block] as the one download, or says that one already runs. */
    private fun start(ctx: Context, block: suspend () -> Unit) {
        if (!_busy.compareAndSet(false, true)) {
            Handler(Looper.getMainLooper()).post { showBusyToast(ctx.applicationContext) }
            return
        }
        scope.launch { launchBusy(block) }
    }

    fun startCountry(ctx: Context) = start(ctx) { ua.zalneria.nav.engine.startCountry(ctx) }

    fun startRegions(ctx: Context, regions: List<Region>) = start(ctx) { startRegionsNow(ctx, regions) }

    fun startRegion(ctx: Context, region: Region) = startRegions(ctx, listOf(region))

    fun updateRegions(ctx: Context, regions: List<Region>) = start(ctx) { ua.zalneria.nav.engine.answerMore(ctx, regions) }

    /** The user's answer to [_askMore]: null fetches none. */
    fun answerMore(ctx: Context, rest: List<Region>?) {
        _askMore.value = null
        if (rest != null) start(ctx) { ua.zalneria.nav.engine.answerMore(ctx, rest) }
    }

    fun answerCountryOffer(ctx: Context, first: Region?, mobileAgreed: Boolean) =
        start(ctx) { ua.zalneria.nav.engine.answerCountryOffer(ctx.applicationContext, first, mobileAgreed) }

    fun laterPressed(ctx: Context) {
        val app = ctx.applicationContext
        scope.launch { ua.zalneria.nav.engine.laterPressed(app, prefs(app)) }
    }

    fun resume(ctx: Context) {
        val r = lastRequest ?: return
        start(ctx) { resumeStarted(ctx, r) }
    }

    /** Pauses a running country download for a region; true when one was paused. */
    fun pauseCountryIfRunning(ctx: Context): Boolean {
        if (!_background.value) return false
        CountryDownloadWorker.cancel(ctx)
        return true
    }

    /** Switches to a pack waiting for a stop while the downloader is idle. */
    fun activateIfIdle(ctx: Context) {
        if (!_busy.value && !_installing.value && Navigation.packAtStop != null) Navigation.switchPackAtStop()
    }

    /** Out of the active pack's own box and in another's: that one is opened at the next stop. */
    fun maybeSwitchForPosition(ctx: Context, pos: LatLon) {
        if (_installing.value) return
        val packs = packs(ctx)
        val cur = packs.firstOrNull { it.id == activeId() } ?: return
        if (inBox(cur.own, pos)) return
        packs.firstOrNull { it.id != cur.id && inBox(it.own, pos) }?.let { Navigation.packAtStop = it.id }
    }

    /** No route in the active pack: opens another that holds both ends, if any; true when it does. */
    fun retryInOtherPack(ctx: Context, from: LatLon, to: LatLon): Boolean {
        val other = packs(ctx).firstOrNull { it.id != activeId() && inBox(it.outer, from) && inBox(it.outer, to) } ?: return false
        Navigation.pack = other.id
        Navigation.setGraphSwitching(true)
        Navigation.load(ctx, "пакет ${other.id}")
        return true
    }

    // ---- resuming by itself ----

    private fun key(r: Request) = r.kind + ":" + r.files.joinToString(",") { it.file }

    /** While the app is in front, interrupted downloads are resumed by themselves. */
    fun setForeground(ctx: Context, on: Boolean) {
        foregroundJob?.cancel()
        foregroundJob = if (on) {
            val app = ctx.applicationContext
            scope.launch { ua.zalneria.nav.engine.setForeground(app) }
        } else null
    }

    fun autoResumeDelay(): Long? {
        val ip = _interrupted.value ?: return null
        val r = lastRequest ?: return null
        return counter.plan(key(r), ip.badFile != null)
    }

    fun autoGaveUp(): Boolean = autoResumeDelay() == null

    /** One resume of the interrupted download; true when nothing is left to resume. */
    suspend fun autoResume(app: Context): Boolean {
        val r = lastRequest ?: return true
        if (!_busy.compareAndSet(false, true)) return false
        counter.note(key(r), _interrupted.value?.badFile != null)
        launchBusy { resumeStarted(app, r) }
        return _interrupted.value == null
    }
}
