/*
 * Decides whether a newer app version has been published by scraping document post titles from a
 * channel's public web preview, and exposes that version through a state flow. checkIfDue first
 * republishes the last found version from shared preferences. Then, at most once a day and only
 * when fetching is allowed, it pages back through the channel in a background coroutine, picks the
 * highest version number and stores it. A thrown network error moves the next check four hours
 * ahead instead of a day, and later hides one specific version.
 */
package ua.zalneria.nav.engine

import android.content.Context
import android.content.SharedPreferences
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import ua.zalneria.core.bridges.TelegramPreview

/**
 * Пасивна перевірка версії. Читає файлові публікації у веб-превʼю публічного Telegram-каналу
 * і порівнює знайдену версію з поточною. Результат — [available].
 */
object UpdateCheck {

    const val CHANNEL = "example_channel"
    private const val RETRY_MS = 4 * 60 * 60 * 1000L  // після помилки мережі — повтор через 4 год
    private const val EVERY_MS = 24 * 60 * 60 * 1000L // звичайна перевірка — раз на добу
    private const val TIMEOUT_MS = 8000
    private const val MAX_BYTES = 2_000_000

    /**
     * SupervisorJob keeps one failed check from cancelling the scope for later checks.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _available = MutableStateFlow<String?>(null)
    val available: StateFlow<String?> = _available

    /**
     * Set before launching the fetch and cleared in finally, whether it succeeds or throws; while
     * it is set, further calls skip the network.
     */
    @Volatile private var running = false

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("update_check", Context.MODE_PRIVATE)

    /**
     * Показує вже знайдену версію, а нову мережеву перевірку робить не частіше ніж раз на
     * [EVERY_MS]. [enabled] — вимикач перевірки; [allowFetch] — чи можна звертатися до мережі.
     * [current] — поточна версія.
     */
    fun checkIfDue(ctx: Context, current: String, enabled: Boolean, allowFetch: Boolean) {
        val prefs = prefs(ctx)
        // Disabling clears any shown version without touching the stored one, so re-enabling can
        // show it again at once.
        if (!enabled) { _available.value = null; return }
        // показати збережену версію, не чекаючи мережі
        prefs.getString(K_AVAILABLE, null)?.let { vb ->
            _available.value = if (isNewer(vb, current) && vb != prefs.getString(K_LATER, null)) vb else null
        }
        val now = System.currentTimeMillis()
        // The timestamp under this key marks the last completed check and defaults to 0, so the
        // first allowed call with nothing running fetches.
        if (allowFetch && !running && now - prefs.getLong("", 0L) >= EVERY_MS) {
            running = true
            scope.launch {
                try {
                    val latest = latestApkVersion()
                    NavHub.logEvent("перевірка версії: " + (latest?.let { "знайдено $it" } ?: ""))
                    prefs.edit().putLong("", System.currentTimeMillis()).apply()
                    // A null result, which includes a non-200 reply, still counts as a completed
                    // check and keeps the previously stored version.
                    if (latest != null) {
                        // The found version is stored even when it is not newer, but it is
                        // published only when it is newer than current and not postponed.
                        prefs.edit().putString(K_AVAILABLE, latest).apply()
                        _available.value = latest.takeIf {
                            isNewer(it, current) && it != prefs.getString(K_LATER, null)
                        }
                    }
                } catch (_: Throwable) {
                    NavHub.logEvent("перевірка версії: помилка мережі")
                    // помилка — повторити пізніше, а не за добу
                    prefs.edit().putLong("", System.currentTimeMillis() - EVERY_MS + RETRY_MS).apply()
                } finally {
                    running = false
                }
            }
        }
    }

    /** Відкласти нотис для цієї версії. */
    fun later(ctx: Context, version: String) {
        // Only this exact version is hidden; a different stored version is shown again by
        // checkIfDue.
        prefs(ctx).edit()
            .putString(K_LATER, version).apply()
        _available.value = null
    }

    /**
     * Остання версія з документ-публікацій каналу; гортає щонайбільше [MAX_PAGES]
     * сторінок назад.
     */
    private const val MAX_PAGES = 5

    /**
     * Returns the highest version on the newest page that has any, so older pages are read only
     * while newer ones hold no versioned documents; a failed download or a page without post ids
     * ends the search with null.
     */
    private fun latestApkVersion(): String? {
        var url: String? = "${TelegramPreview.server}/s/$CHANNEL"
        repeat(MAX_PAGES) {
            val html = url?.let { get(it) } ?: return null
            val page = parseChannelPage(html)
            page.versions.maxWithOrNull { a, b -> compareVersions(a, b) }?.let { return it }
            // The smallest post id on the page, passed as before, asks for the posts older than
            // it.
            url = page.minPostId?.let { "${TelegramPreview.server}/s/$CHANNEL?before=$it" } ?: return null
        }
        return null
    }

    /**
     * For example, a document title "App 1.4.2.apk" yields "1.4.2", while a bare "7" is skipped
     * because the pattern needs a dot; minPostId is the smallest number after the slash in
     * data-post, or null when there are none.
     */
    internal data class Page(val versions: List<String>, val minPostId: Int?)

    /** Парсить HTML веб-превʼю: версії із заголовків документ-публікацій і post-id (для переходу далі). */
    internal fun parseChannelPage(html: String): Page = Page(
        versions = Regex("tgme_widget_message_document_title[^>]*>([^<]*)<")
            .findAll(html).map { it.groupValues[1].trim() }
            .mapNotNull { Regex("(\\d+(?:\\.\\d+)+)", RegexOption.IGNORE_CASE).find(it)?.groupValues?.get(1) }.toList(),
        minPostId = Regex("data-post=\"[^\"/]+/(\\d+)\"")
            .findAll(html).mapNotNull { it.groupValues[1].toIntOrNull() }.toList().minOrNull(),
    )

    /** Порівнює частини версії (до '-') чисельно; нечислові й відсутні частини рахуються як 0. */
    internal fun compareVersions(a: String, b: String): Int {
        // For example, "1.10-beta" vs "1.9.1" gives [1,10] and [1,9,1], and 10 > 9 decides; "1.2"
        // equals "1.2.0" because missing parts count as 0.
        val pa = a.substringBefore('-').split('.').map { it.toIntOrNull() ?: 0 }
        val pb = b.substringBefore('-').split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val c = pa.getOrElse(i) { 0 }.compareTo(pb.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return 0
    }

    /**
     * The comparison is strict, so an equal version is not newer.
     */
    internal fun isNewer(found: String, current: String): Boolean = compareVersions(found, current) > 0

    private fun get(url: String): String? {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = TIMEOUT_MS
        conn.readTimeout = TIMEOUT_MS
        conn.useCaches = false
        conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14; Mobile)")
        try {
            // Any status other than 200 returns null instead of throwing, so it does not trigger
            // the short retry.
            if (conn.responseCode != 200) return null
            return conn.inputStream.use { input ->
                val out = ByteArrayOutputStream()
                val buf = ByteArray(16384)
                var total = 0
                // Longer bodies are cut silently: with 1,990,000 bytes read and a full 16384-byte
                // chunk, only 10,000 are kept and the loop ends.
                while (total < MAX_BYTES) {
                    val n = input.read(buf)
                    if (n < 0) break
                    val take = minOf(n, MAX_BYTES - total)
                    out.write(buf, 0, take)
                    total += take
                }
                out.toString("UTF-8")
            }
        } finally {
            // Runs on every path, including the early null return.
            conn.disconnect()
        }
    }

    private const val K_AVAILABLE = "found"
    private const val K_LATER = "later"
}
