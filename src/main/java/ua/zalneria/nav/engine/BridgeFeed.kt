package ua.zalneria.nav.engine

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import ua.zalneria.core.bridges.KyivBridges
import ua.zalneria.core.bridges.TelegramPreview

/**
 * Bridge digest from the @KyivCityOfficial Telegram channel, read through its
 * public web preview (t.me/s/...).
 *
 * The state is valid for DIGEST_VALID_MS after the newest post that shaped it
 * (digest or operational update). Bridge updates posted after the digest are
 * applied on top of it.
 *
 * Best-effort: any failure leaves the last known state and records the error.
 */
object BridgeFeed {
    const val CHANNEL = "KyivCityOfficial"
    private const val PERIOD_MS = 24 * 60 * 60 * 1000L   // refetch interval
    // A digest (or update) stays trusted for five days after its post.
    private const val DIGEST_VALID_MS = 5 * PERIOD_MS

    /** Bridge vocabulary — only channel posts about the river crossings are relevant. */
    private val BRIDGE_WORD = Regex("мост[а-яіїє]*|(?:північн|південн|дарниц|подільськ)[а-яіїє]* міст|міст (?:метро|патона|ім)", RegexOption.IGNORE_CASE)
    /** Traffic vocabulary: closures, restrictions, reopening. */
    private val TRAFFIC_WORD = Regex("рух|проїзд|перекри|закрит|обмеж|відновл|реверс", RegexOption.IGNORE_CASE)

    data class News(val url: String, val timeMs: Long?, val text: String)
    data class Info(
        val states: List<ua.zalneria.core.bridges.KyivBridges.State> = emptyList(),
        val digestUrl: String? = null,
        val digestTimeMs: Long? = null,
        val fetchedMs: Long? = null,      // when the channel was last fetched
        val news: List<News> = emptyList(),
        val error: String? = null,
        val loading: Boolean = false,
        val updateTimeMs: Long? = null,   // newest channel update that shaped the state
    ) {
        // Fresh only while the newest relevant post is younger than the digest window.
        val fresh: Boolean
            get() {
                // With neither a digest time nor an update time, the state is never fresh, and
                // blockedNow() returns nothing.
                val newest = listOfNotNull(digestTimeMs, updateTimeMs).maxOrNull() ?: return false
                // DIGEST_VALID_MS is 432,000,000 ms. A post from four days ago is still fresh, one
                // from six days ago is not.
                return System.currentTimeMillis() - newest < DIGEST_VALID_MS
            }
    }

    private val _state = MutableStateFlow(Info())
    val state: StateFlow<Info> = _state
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null
    private var ctx: Context? = null

    // Digest + the operational updates posted AFTER it (id, epoch-millis, text).
    private var digestId: Long = 0
    private var digestText: String? = null
    private var updates: List<Triple<Long, Long?, String>> = emptyList()
    // When this process first saw the air-raid alert for Kyiv; null while there is none.
    @Volatile private var alertSeenMs: Long? = null

    // Bridges blocked right now, only while the state is fresh.
    fun blockedNow(): List<Pair<ua.zalneria.core.bridges.KyivBridges.Bridge, ua.zalneria.core.bridges.KyivBridges.Dir>> {
        val s = _state.value
        if (!s.fresh) return emptyList()
        return ua.zalneria.core.bridges.KyivBridges.blockedNow(s.states, minuteOfDay(), alertAgeMin())
    }

    /** Minutes since the Kyiv air-raid alert was first seen, or null without one. */
    fun alertAgeMin(): Int? = alertSeenMs?.let { ((System.currentTimeMillis() - it) / 60000).toInt() }

    private const val MAX_PAGES = 8   // bounds the backfill

    // One page of the channel preview, with posts older than `before` when given.
    private fun fetch(before: Long?): List<TelegramPreview.Post> {
        // `before` is the oldest id seen so far, so each further page holds older posts.
        val url = URL("${TelegramPreview.server}/s/$CHANNEL" + if (before != null) "?before=$before" else "")
        val conn = url.openConnection() as HttpURLConnection
        conn.connectTimeout = 12_000; conn.readTimeout = 15_000
        conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Android) zalneria-nav")
        return try {
            // The connection is closed in `finally` even when reading or parsing throws. The
            // exception then reaches the catch in refresh().
            TelegramPreview.posts(conn.inputStream.bufferedReader().use { it.readText() })
        } finally { conn.disconnect() }
    }

    private fun stale(): Boolean {
        val fetched = _state.value.fetchedMs
        // 86,400,000 ms after the last successful fetch. A state that was never fetched is always
        // stale.
        return fetched == null || System.currentTimeMillis() - fetched > PERIOD_MS
    }

    // @Synchronized: refresh() runs from the hourly loop and from refreshNow();
    // overlapping runs would interleave updates/digestId and lose a post.
    @Synchronized
    private fun refresh() {
        // Every path through refresh() clears `loading`. The new Info takes the default false, and
        // the catch sets it explicitly.
        _state.value = _state.value.copy(loading = true)
        try {
            // Walk back page by page until the known digest, a page with a digest,
            // the end of history or MAX_PAGES.
            val all = mutableListOf<TelegramPreview.Post>()
            var cursor: Long? = null
            for (page in 0 until MAX_PAGES) {
                val posts = fetch(cursor)
                if (posts.isEmpty()) break
                all.addAll(posts)
                val oldest = posts.minOf { it.id }
                // Once the page reaches back to the known digest, everything newer than it has
                // been seen, so older pages are skipped.
                if (oldest <= digestId) break                      // have the digest and the posts newer than it
                // This page contains a digest, older pages add nothing.
                if (posts.any { ua.zalneria.core.bridges.KyivBridges.isDigest(it.text) }) break
                // Stops when a page's oldest id is not older than the cursor, since asking again
                // would fetch the same posts until MAX_PAGES runs out.
                if (cursor != null && oldest >= cursor) break      // the cursor did not move back
                cursor = oldest
            }
            // 1) Newest digest from the full set (posts repeat across overlapping pages);
            //    never go back to one older than the known digest.
            val freshDigest = all.filter { ua.zalneria.core.bridges.KyivBridges.isDigest(it.text) && it.id >= digestId }.maxByOrNull { it.id }
            val sigBefore = signature()
            val prevUpd = updates
            var digestTime: Long? = _state.value.digestTimeMs
            if (freshDigest != null && (freshDigest.id > digestId || freshDigest.text != digestText)) {
                digestId = freshDigest.id; digestText = freshDigest.text
                digestTime = freshDigest.epochMs
                NavHub.logEvent("Мости Києва: нове зведення КМДА від ${digestTime?.let { NavHub.formatTime(it) } ?: "?"}")
            }
            // 2) Bridge updates posted after the digest.
            val updPosts = all.filter {
                it.id > digestId && !ua.zalneria.core.bridges.KyivBridges.isDigest(it.text) &&
                    ua.zalneria.core.bridges.KyivBridges.BRIDGE_WORD.containsMatchIn(it.text) &&
                    ua.zalneria.core.bridges.KyivBridges.parseUpdate(it.text).isNotEmpty()
            }
            val newUpdates = updPosts.map { Triple(it.id, it.epochMs, it.text) }
            // 0 when nothing is stored, so any new update counts as newer and is logged.
            val prevUMax = prevUpd.maxOfOrNull { it.first } ?: 0L
            // distinctBy keeps the first copy of an id, so a stored update wins over a re-fetched
            // one. takeLast(20) keeps the 20 highest ids.
            updates = (prevUpd.filter { it.first > digestId } + newUpdates).distinctBy { it.first }.sortedBy { it.first }.takeLast(20)
            // Log when an update newer than all previously known ones arrived.
            val gotUrgentUpdate = newUpdates.any { it.first > prevUMax }
            if (gotUrgentUpdate) NavHub.logEvent("Мости Києва: термінове повідомлення КМДА враховано")
            // 3) News: bridge traffic posts after the digest, newest first.
            val news = all.filter { it.id > digestId && !ua.zalneria.core.bridges.KyivBridges.isDigest(it.text)
                && (aboutBridgeTraffic(it.text) || ua.zalneria.core.bridges.KyivBridges.parseUpdate(it.text).isNotEmpty()) }
                .distinctBy { it.id }.sortedByDescending { it.id }.take(8)
                .map { News(it.url, it.epochMs, it.text.take(400)) }

            val fetchedAt = System.currentTimeMillis()
            val parsed = Info(
                states = emptyList(), digestUrl = digestText?.let { "https://t.me/$CHANNEL/$digestId" },
                digestTimeMs = digestTime, fetchedMs = fetchedAt,
                news = news, error = if (digestText == null) "no-digest" else null)
            // The state is written in two steps because statesNow() reads digestTimeMs from
            // _state. Skipping this write would stamp the states with the previous digest time.
            _state.value = parsed
            val fresh = statesNow()
            _state.value = _state.value.copy(states = fresh.first, updateTimeMs = fresh.second)
            // A missing digest time is written as 0, which init() reads back as null.
            ctx?.let { c ->
                c.getSharedPreferences("bridges", Context.MODE_PRIVATE)?.edit()
                    ?.putLong("digestId", digestId)?.putString("digestText", digestText)
                    ?.putLong("digestTime", digestTime ?: 0L)?.putLong("fetched", fetchedAt)
                    ?.putString("updates", JSONArray(updates.map { JSONObject().put("id", it.first).put("t", it.second ?: 0L).put("text", it.third) }).toString())
                    ?.putString("news", JSONArray(news.map { JSONObject().put("url", it.url).put("t", it.timeMs ?: 0L).put("text", it.text) }).toString())
                    ?.apply()
            }
            // A changed set of blocked bridges re-plans the active route.
            val changed = signature() != sigBefore
            // The route is re-planned only when one is active.
            if (changed && Navigation.ui.value.route != null) Navigation.reroute()
        } catch (e: Exception) { _state.value = _state.value.copy(error = "${e.javaClass.simpleName}${e.message?.let { ": $it" } ?: ""}", loading = false) }
    }

    // What routing depends on: the bridges blocked now and, while fresh, each bridge's truck rules.
    private fun signature(): Set<Any> {
        val blocked = blockedNow().map { it.first.id to it.second }.toSet()
        val s = _state.value
        val rules = if (s.fresh) s.states.map { Triple(it.bridge.id, it.trucksBanned, it.maxWeightT) } else emptyList()
        return blocked + rules
    }

    /** State from the digest (if any), with the updates posted AFTER it layered on top.
     * Returns (states, updateTime) — the time of the newest update that shaped the state. */
    private fun statesNow(): Pair<List<ua.zalneria.core.bridges.KyivBridges.State>, Long?> {
        val base = digestText?.let { ua.zalneria.core.bridges.KyivBridges.parseDigest(it) }
            ?.map { s -> s.copy(sinceMs = _state.value.digestTimeMs) } ?: emptyList()
        // Drops stored updates that are not newer than the current digest. This matters after
        // init(), where saved updates are restored without the filter in refresh().
        val changes = updates.filter { it.first > digestId }
            .flatMap { u -> ua.zalneria.core.bridges.KyivBridges.parseUpdate(u.third).map { Pair(u.second, it) } }
        val states = ua.zalneria.core.bridges.KyivBridges.applyUpdates(base, changes)
        // Updates without a post time are ignored here. The result is null when no update carries
        // a time, and then Info.fresh rests on the digest time alone.
        return states to changes.mapNotNull { it.first }.maxOrNull()
    }

    // A post is about bridge traffic when one of its first three sentences has both
    // a bridge word and a traffic word.
    internal fun aboutBridgeTraffic(text: String): Boolean =
        text.split('.', '\n', '!', ';').map { it.trim() }.filter { it.length > 8 }
            .take(3).any { BRIDGE_WORD.containsMatchIn(it) && TRAFFIC_WORD.containsMatchIn(it) }

    fun start() {
        // Calling start() again while the loop runs does nothing.
        if (job != null) return
        // The loop wakes hourly but fetches only when stale(). A failed refresh leaves fetchedMs
        // unchanged, so it is retried an hour later rather than a day later.
        job = scope.launch { while (isActive) { if (stale()) refresh(); delay(3600_000L) } }
    }
    fun stop() { job?.cancel(); job = null }

    fun refreshIfStale() {
        if (stale()) refreshNow()
    }

    fun refreshNow() {
        scope.launch { refresh() }
    }

    // Restores the last saved digest, updates and news, then tracks the Kyiv air-raid alert.
    fun init(c: Context) {
        // The application context is kept so this long-lived object does not hold an Activity.
        ctx = c.applicationContext
        c.getSharedPreferences("bridges", Context.MODE_PRIVATE).let { sp ->
            digestId = sp.getLong("digestId", 0)
            digestText = sp.getString("digestText", null)
            // optLong gives 0 for a missing "t", and 0 stands for "no time", matching how
            // refresh() saves null.
            updates = runCatching { val a = JSONArray(sp.getString("updates", "[]")); (0 until a.length()).map { val o = a.getJSONObject(it); Triple(o.getLong("id"), o.optLong("t").takeIf { t -> t > 0 }, o.getString("text")) } }.getOrDefault(emptyList())
            val news = runCatching { val a = JSONArray(sp.getString("news", "[]")); (0 until a.length()).map { val o = a.getJSONObject(it); News(o.getString("url"), o.optLong("t").takeIf { t -> t > 0 }, o.getString("text")) } }.getOrDefault(emptyList())
            // Without a saved digest the state stays empty. Restored updates are kept in memory
            // but are not shown until a digest arrives.
            if (digestText != null) {
                val url = "https://t.me/$CHANNEL/$digestId"
                val dt = sp.getLong("digestTime", 0).takeIf { it > 0 }
                val fa = sp.getLong("fetched", 0).takeIf { it > 0 }
                _state.value = Info(states = emptyList(), digestUrl = url, digestTimeMs = dt, fetchedMs = fa, news = news)
                val fresh = statesNow()
                _state.value = _state.value.copy(states = fresh.first, updateTimeMs = fresh.second)
            }
        }
        // Remember when the alert for Kyiv started; clear it once the alert is over.
        scope.launch {
            AirAlerts.state.collect { a ->
                if (a.active && a.region == "м. Київ") { if (alertSeenMs == null) alertSeenMs = System.currentTimeMillis() }
                else alertSeenMs = null
            }
        }
    }

    // Minute of the day in Kyiv; older time zone databases only know "Europe/Kiev".
    fun minuteOfDay(): Int {
        val z = runCatching { ZoneId.of("Europe/Kyiv") }.getOrElse { ZoneId.of("Europe/Kiev") }
        val time = ZonedDateTime.now(z)
        // 14:35 gives 14 × 60 + 35 = 875.
        return time.hour * 60 + time.minute
    }
}
