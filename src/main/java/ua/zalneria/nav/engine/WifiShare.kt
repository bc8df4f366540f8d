package ua.zalneria.nav.engine

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import ua.zalneria.core.model.RadioKind
import ua.zalneria.core.radio.EmitterLearning
import ua.zalneria.core.radio.EmitterStats
import ua.zalneria.core.radio.SharedWifiRow
import ua.zalneria.nav.R
import ua.zalneria.nav.data.EmitterEntity
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** The share server's base address: the default of [WifiShare.baseUrl] and [CellShare.baseUrl]. */
const val SHARE_URL = "https://code.example/dev/nav/share/"

/**
 * Wi-Fi access points shared between installs: own plausible BSSID centroids go up, the shared
 * dump comes down and is merged into the emitters table (sharedN). Blocked keys never go either way.
 *
 * The share server's protocol (stubs/shareserver stands in for it): plain HTTP, UTF-8 text, one
 * row a line, its fields split by tabs.
 * - `POST <base>wifi`: Wi-Fi rows, the nine fields SharedWifiRow reads (key, kind, n, sumW, lat,
 *   lon, m2, firstSeen, lastSeen); the server keeps the newest row of each key in its dump. 200.
 * - `GET <base>wifi`: the dump, every row kept.
 * - `POST <base>cells`: SharedCells.row lines (CellShare). 200 with the number of cell rows the
 *   server holds, or 429 while it limits the rate.
 */
object WifiShare {
    /** A setting: [SHARE_URL] unless a run (system property zalneria.share.url) or a test points it elsewhere. */
    @Volatile var baseUrl: String = System.getProperty("zalneria.share.url") ?: SHARE_URL
    private const val SYNC_EVERY_MS = 86_400_000L
    private const val MAX_DUMP_BYTES = 64L * 1024 * 1024
    private const val MAX_LINE = 512
    private const val BATCH = 500

    data class Status(
        val running: Boolean = false,
        val lastSyncMs: Long = 0L,
        val uploaded: Int = 0,
        val added: Int = 0,
        val total: Int = 0,
    )

    private val _state = MutableStateFlow(Status())
    val state: StateFlow<Status> = _state
    val lock = Mutex()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private lateinit var appCtx: Context
    private lateinit var sp: SharedPreferences
    /** True once [init] has run. */
    @Volatile var available = false; private set

    fun init(ctx: Context) {
        appCtx = ctx.applicationContext
        sp = appCtx.getSharedPreferences("share", Context.MODE_PRIVATE)
        applyPrefs(sp)
        available = true
    }

    /** The last sync's counts, as saved. */
    fun applyPrefs(sp: SharedPreferences) {
        _state.value = Status(false, sp.getLong("wifiLast", 0L), sp.getInt("wifiUp", 0),
            sp.getInt("wifiAdded", 0), sp.getInt("wifiTotal", 0))
    }

    /** Once a day while sharing is on; [force] (the settings screen) syncs now. */
    fun syncIfDue(force: Boolean = false) {
        if (!available || !NavHub.settings.value.shareWifi) return
        if (!force && System.currentTimeMillis() - _state.value.lastSyncMs < SYNC_EVERY_MS) return
        scope.launch { ua.zalneria.nav.engine.syncIfDue() }
    }

    /** Blocks [keys] and deletes their rows; callable from any thread. */
    fun forget(keys: Collection<String>) {
        if (available) scope.launch { forget(appCtx, keys) }
    }

    /** The first time the app is in front with sharing on, it says so. */
    fun helloOnce(ctx: Context) {
        if (!available || sp.getBoolean("hello", false) || !NavHub.settings.value.shareWifi) return
        sp.edit().putBoolean("hello", true).apply()
        Toast.makeText(ctx, R.string.sw_note, Toast.LENGTH_LONG).show()
    }

    /** Keys that are never shared again, one a line. */
    fun blockFile(ctx: Context): File = File(ctx.filesDir, "wifi_share_blocked.txt")

    /** Keeps a name not seen before in [names]. */
    fun includeName(names: HashSet<String>, name: String): Boolean = names.add(name)
    /** A name outside [names] (the block list). */
    fun excludeName(names: HashSet<String>, name: String): Boolean = name !in names
    /** A name among our own uploaded keys. */
    fun matchName(names: HashSet<String>, name: String): Boolean = name in names
    /** A name labelled mobile here (a hotspot SSID was seen under it): kept out of the merge. */
    fun labelName(names: HashSet<String>, name: String): Boolean = name in names

    private fun open(path: String): HttpURLConnection =
        (URL(baseUrl + path).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000; readTimeout = 30_000
        }

    /** Uploads own rows, then merges the dump. The caller holds [lock]. */
    suspend fun sync() {
        _state.update { it.copy(running = true) }
        try {
            val dao = NavHub.db.emitters()
            val f = blockFile(appCtx)
            val blocked = if (f.exists()) f.readLines().toHashSet() else hashSetOf()
            val own = hashSetOf<String>()
            val mobile = hashSetOf<String>()
            val rows = StringBuilder()
            var offset = 0
            while (true) {
                val page = dao.learnedPage(5000, offset)
                if (page.isEmpty()) break
                for (e in page) {
                    if (e.kind != RadioKind.WIFI.ordinal) continue
                    if (e.mobile) mobile.add(e.key)
                    else if (e.sharedN == 0 && excludeName(blocked, e.key) && plausible(e.toStats())) {
                        own.add(e.key)
                        rows.append(listOf(e.key, e.kind, e.n, e.sumW, e.meanLat, e.meanLon, e.m2,
                            e.firstSeen, e.lastSeen).joinToString("\t")).append('\n')
                    }
                }
                offset += page.size
            }
            if (own.isNotEmpty()) {
                val up = open("wifi")
                try {
                    up.requestMethod = "POST"; up.doOutput = true
                    up.outputStream.use { it.write(rows.toString().toByteArray()) }
                    if (up.responseCode != 200) throw IOException("upload ${up.responseCode}")
                } finally { up.disconnect() }
            }
            var total = 0; var added = 0
            val seen = hashSetOf<String>()
            val down = open("wifi")
            try {
                if (down.responseCode != 200) throw IOException("dump ${down.responseCode}")
                LimitedStream(down.inputStream, MAX_DUMP_BYTES).reader().use { r ->
                    for (chunk in r.boundedLines(MAX_LINE).mapNotNull { SharedWifiRow.parse(it) }
                        .filter { includeName(seen, it.key) }.onEach { total++ }
                        .filter { excludeName(blocked, it.key) && !matchName(own, it.key) && !labelName(mobile, it.key) }
                        .chunked(BATCH)) added += merge(chunk)
                }
            } finally { down.disconnect() }
            val s = Status(false, System.currentTimeMillis(), own.size, added, total)
            sp.edit().putLong("wifiLast", s.lastSyncMs).putInt("wifiUp", s.uploaded)
                .putInt("wifiAdded", s.added).putInt("wifiTotal", s.total).apply()
            _state.value = s
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            NavHub.logEvent(NavHub.logStr(R.string.sw_error) + ": " + e.message)
        } finally {
            _state.update { it.copy(running = false) }
        }
    }

    /** New keys are stored as they came; a row of only our own sightings takes the shared one in once. */
    private suspend fun merge(chunk: List<EmitterStats>): Int {
        val dao = NavHub.db.emitters()
        val existing = dao.byKeys(chunk.map { it.key }).associateBy { it.key }
        val out = chunk.mapNotNull { s ->
            val e = existing[s.key]?.toStats()
            when {
                e == null -> s
                e.sharedN == 0 -> EmitterLearning.merge(e, s)
                else -> null
            }
        }
        dao.upsert(out.map { EmitterEntity.of(it) })
        return out.size
    }
}
