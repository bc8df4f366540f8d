package ua.zalneria.nav.engine

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ua.zalneria.core.radio.SharedCells
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Random

/**
 * Own cell estimates shared between installs: eligible cells are queued in SharedCells' row
 * format and, once settled, uploaded in random batches; a rate limit postpones the next upload
 * by 24–48 h. The protocol is described at [WifiShare].
 */
object CellShare {
    /** A setting: [SHARE_URL] unless a run (system property zalneria.share.url) or a test points it elsewhere. */
    @Volatile var baseUrl: String = System.getProperty("zalneria.share.url") ?: SHARE_URL

    data class Status(val queued: Int = 0, val sent: Int = 0, val total: Int = 0)

    private val _state = MutableStateFlow(Status())
    val state: StateFlow<Status> = _state
    private val lock = Mutex()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val rnd = Random()
    private lateinit var sp: SharedPreferences
    private lateinit var queueFile: File
    private lateinit var sentFile: File

    fun init(ctx: Context) {
        sp = ctx.getSharedPreferences("share", Context.MODE_PRIVATE)
        queueFile = File(ctx.filesDir, "cell_share_queue.tsv")
        sentFile = File(ctx.filesDir, "cell_share_sent.txt")
        _state.value = Status(queue().size, sp.getInt("cellSent", 0), sp.getInt("cellTotal", 0))
    }

    /** Queued rows by key: queue time, then the row. */
    private fun queue(): Map<String, Pair<Long, String>> =
        if (!queueFile.exists()) emptyMap() else queueFile.readLines().mapNotNull { l ->
            val at = l.substringBefore('\t').toLongOrNull() ?: return@mapNotNull null
            val row = l.substringAfter('\t')
            row.substringBefore('\t') to (at to row)
        }.toMap()

    fun syncIfDue() {
        if (!::sp.isInitialized || !NavHub.settings.value.shareCells) return
        scope.launch {
            if (!lock.tryLock()) return@launch
            try {
                if (NavHub.settings.value.shareCells) sync(System.currentTimeMillis())
            } finally { lock.unlock() }
        }
    }

    /** Sharing turned off: the queue is dropped. */
    fun forgetQueue() {
        if (!::sp.isInitialized) return
        scope.launch {
            lock.withLock {
                queueFile.delete()
                _state.value = _state.value.copy(queued = 0)
            }
        }
    }

    /** Queues newly eligible cells, then sends one batch when it is due. */
    internal suspend fun sync(now: Long) {
        val sent = if (sentFile.exists()) sentFile.readLines().toHashSet() else hashSetOf()
        val queue = queue()
        val fresh = StringBuilder()
        var offset = 0
        while (true) {
            val page = NavHub.db.emitters().learnedPage(5000, offset)
            if (page.isEmpty()) break
            // No built-in cell list here: imported cells carry importedRangeM and are left out anyway.
            page.map { it.toStats() }.filter { it.key !in queue && it.key !in sent &&
                SharedCells.eligible(it) { false } }
                .forEach { fresh.append(now).append('\t').append(SharedCells.row(it)).append('\n') }
            offset += page.size
        }
        if (fresh.isNotEmpty()) queueFile.appendText(fresh.toString())
        val all = queue()
        _state.value = _state.value.copy(queued = all.size)
        if (now < sp.getLong("cellNextAt", 0L)) return
        val ready = all.filter { SharedCells.queued(it.value.first, now) }.map { it.key to it.value.second }
        val batch = SharedCells.batch(ready, sent, rnd) ?: return
        val conn = URL(baseUrl + "cells").openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 15_000; conn.readTimeout = 30_000
            conn.requestMethod = "POST"; conn.doOutput = true
            conn.outputStream.use { it.write(batch.joinToString("\n", "", "\n").toByteArray()) }
            when (conn.responseCode) {
                429 -> { sp.edit().putLong("cellNextAt", retryAfterLimit(now, rnd)).apply(); return }
                200 -> {}
                else -> return
            }
            val total = conn.inputStream.bufferedReader().use { it.readText() }.trim().toIntOrNull() ?: 0
            val keys = batch.map { it.substringBefore('\t') }.toSet()
            sentFile.appendText(keys.joinToString("\n", "", "\n"))
            queueFile.writeText(all.filterKeys { it !in keys }.values
                .joinToString("") { "${it.first}\t${it.second}\n" })
            val s = Status(all.size - keys.size, _state.value.sent + keys.size, total)
            sp.edit().putLong("cellNextAt", SharedCells.nextUploadAt(now, rnd))
                .putInt("cellSent", s.sent).putInt("cellTotal", s.total).apply()
            _state.value = s
        } catch (e: IOException) {
            NavHub.logEvent(e.toString())
        } finally { conn.disconnect() }
    }
}
