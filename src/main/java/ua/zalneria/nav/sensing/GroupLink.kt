/*
 * Broadcasts this device's fused position as an encrypted BLE legacy advertisement and collects
 * decoded positions from devices using the same group code. setCode debounces code changes on a
 * background thread and builds the codec there; start and onAdvert only act once the codec exists,
 * and onReady signals that moment. The loop in start runs every 3 s: it starts, updates or pauses
 * the advertising set according to payload(), then prunes stale peers. onAdvert passes frames
 * through PeerFilter, publishes the peer list, and may submit a PeerFix to NavHub.
 */
package ua.zalneria.nav.sensing

import android.annotation.SuppressLint
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertisingSet
import android.bluetooth.le.AdvertisingSetCallback
import android.bluetooth.le.AdvertisingSetParameters
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ua.zalneria.core.fusion.NavMode
import ua.zalneria.core.geo.LatLon
import ua.zalneria.core.group.GroupCodec
import ua.zalneria.core.group.PeerFilter
import ua.zalneria.core.model.PeerFix
import ua.zalneria.nav.engine.NavHub
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Керує груповим зв'язком: зашифрований BLE advertising власної позиції та збереження
 * позицій інших у тому ж коді.
 */
object GroupLink {
    /**
     * Manufacturer ID under which the encoded frame is placed in the advertisement's
     * manufacturer-specific data.
     */
    const val COMPANY_ID = 0xFFFF

    private val _peers = MutableStateFlow<List<Peer>>(emptyList())
    val peers: StateFlow<List<Peer>> = _peers
    /**
     * Keyed by BLE address and guarded by synchronized(peerMap); _peers always receives a fresh
     * list copied from it.
     */
    private val peerMap = HashMap<String, Peer>()
    private val filter = PeerFilter()

    /** Викликається, коли кодек для поточного коду готовий. */
    @Volatile
    var onReady: (() -> Unit)? = null

    /**
     * Null means the group is off; it is cleared at once on every code change, before the new one
     * is built.
     */
    @Volatile private var codec: GroupCodec? = null
    @Volatile private var codeSet: String? = null

    /**
     * Single daemon thread, so codec construction runs off the caller's thread and builds never
     * run in parallel.
     */
    private val keyExec = Executors.newSingleThreadScheduledExecutor(
        ThreadFactory { Thread(it, "group-key").apply { isDaemon = true } },
    )
    private var pendingKey: ScheduledFuture<*>? = null

    @Synchronized
    fun setCode(code: String?) {
        // Blank input becomes null, so "  " switches the group off just like null.
        val c = code?.trim()?.takeIf { it.isNotEmpty() }
        // Repeating the current code keeps the pending build and the existing codec.
        if (c == codeSet) return
        codeSet = c
        // cancel(false) does not interrupt a build already running; the codeSet check after
        // construction discards its result.
        pendingKey?.cancel(false)
        codec = null
        if (c == null) return
        // Debounce: each call within 500 ms cancels the previous task, so fast typing builds a
        // codec only for the last code.
        pendingKey = keyExec.schedule({
            // код могли змінити, поки чекали
            if (codeSet != c) return@schedule
            if (!GroupCodec.codeStrongEnough(c)) {
                // рівно один раз на код
                if (c != lastWeakLogged) {
                    lastWeakLogged = c
                    NavHub.logEvent("група: код коротший за 10 символів — групу не ввімкнено")
                }
                return@schedule
            }
            val built = GroupCodec(c) // лише фоновий потік
            // Checked again because setCode may have replaced the code while GroupCodec was being
            // built.
            if (codeSet == c) {
                codec = built
                onReady?.invoke()
            }
        }, CODE_DEBOUNCE_MS, TimeUnit.MILLISECONDS)
    }
    /**
     * Read and written only on the group-key thread.
     */
    private var lastWeakLogged: String? = null
    val active get() = codec != null

    // BLE-адвертайзинг
    private var advSet: AdvertisingSet? = null
    @Volatile private var advStarted = false
    @Volatile private var advEnabled = false
    private var job: Job? = null

    /**
     * On failure both flags are cleared, so the next loop iteration calls startAdvertisingSet
     * again.
     */
    private val advCb = object : AdvertisingSetCallback() {
        override fun onAdvertisingSetStarted(set: AdvertisingSet?, txPower: Int, status: Int) {
            advSet = set
            if (status != AdvertisingSetCallback.ADVERTISE_SUCCESS || set == null) {
                advStarted = false
                advEnabled = false
            }
        }
    }

    /** Кадр нашої позиції зі свіжої фузії або порожній масив ⇒ мовчати. */
    private fun payload(): ByteArray {
        val s = NavHub.state.value ?: return ByteArray(0)
        val p = s.pos ?: return ByteArray(0)
        // A NaN or infinite sigma counts as no usable fix, so the device stays silent.
        if (!s.sigmaM.isFinite()) return ByteArray(0)
        // GNSS is reported as trusted only in NORMAL navigation mode.
        return encode(p, s.sigmaM, s.navMode == NavMode.NORMAL)
    }

    private fun dataOf(p: ByteArray) =
        AdvertiseData.Builder()
            .setIncludeDeviceName(false).setIncludeTxPowerLevel(false)
            .addManufacturerData(COMPANY_ID, p).build()

    @SuppressLint("MissingPermission")
    fun start(ctx: Context, scope: CoroutineScope) {
        if (codec == null) return
        val adapter = ctx.getSystemService(BluetoothManager::class.java)?.adapter ?: return
        val adv = adapter.bluetoothLeAdvertiser ?: return

        // Legacy advertising: ≤31 байт, але бачить його будь-який телефон.
        val params = AdvertisingSetParameters.Builder()
            .setLegacyMode(true)
            .setConnectable(false).setScannable(false)
            .setInterval(AdvertisingSetParameters.INTERVAL_MEDIUM)
            .setTxPowerLevel(AdvertisingSetParameters.TX_POWER_MEDIUM).build()

        // Reset so that a restarted loop begins with startAdvertisingSet.
        advStarted = false; advEnabled = false
        job = scope.launch {
            while (isActive) {
                val p = payload()
                try {
                    if (p.isEmpty()) {
                        // Нема свіжої позиції — мовчимо.
                        if (advEnabled) { advSet?.enableAdvertising(false, 0, 0); advEnabled = false }
                    } else if (!advStarted) {
                        adv.startAdvertisingSet(params, dataOf(p), null, null, null, advCb)
                        // Set before the callback confirms; advCb clears them if the start fails.
                        advStarted = true; advEnabled = true
                    } else {
                        // Until onAdvertisingSetStarted delivers advSet, these calls are skipped
                        // by the safe call.
                        advSet?.setAdvertisingData(dataOf(p))
                        if (!advEnabled) { advSet?.enableAdvertising(true, 0, 0); advEnabled = true }
                    }
                } catch (t: Throwable) {
                    // Errors are only logged; the loop keeps running and pruning.
                    NavHub.logEvent("group: ${t.message}")
                }
                prune()
                delay(3_000L)
            }
        }
    }

    @SuppressLint("MissingPermission")
    fun stop(ctx: Context) {
        job?.cancel(); job = null
        runCatching {
            ctx.getSystemService(BluetoothManager::class.java)?.adapter?.bluetoothLeAdvertiser
                ?.stopAdvertisingSet(advCb)
        }
        advSet = null; advStarted = false; advEnabled = false
    }

    /** Обробляє кадр групи з BLE-скану. */
    fun onAdvert(address: String, data: ByteArray, rssi: Int) {
        val c = codec ?: return
        // Frames that do not decode with the current codec are dropped.
        val m = c.decode(data) ?: return
        val nowM = System.currentTimeMillis()
        val nowE = SystemClock.elapsedRealtime()
        // Єдина воронка (PeerFilter).
        val v = synchronized(filter) { filter.check(address, m, nowM, nowE) }
        // show=false hides the peer; use=null lists it but never feeds navigation.
        if (!v.show) return
        synchronized(peerMap) {
            peerMap[address] = Peer(m.pos, m.sigmaM, m.gnssTrusted, rssi, nowE)
        }
        _peers.value = synchronized(peerMap) { peerMap.values.toList() }
        val safe = v.use ?: return
        // Тягнемо, лише коли сам не маємо фіксу.
        val st = NavHub.state.value
        // Frames at −92 dBm or weaker are ignored.
        if (rssi <= -92 || st?.navMode == NavMode.NORMAL) return
        // Log-distance estimate with −59 dBm at 1 m and 20 dB per decade: rssi −79 gives
        // 10^(20/20) = 10 m, clamped to 1–80 m.
        val d = 10.0.pow((-59.0 - rssi) / 20.0).coerceIn(1.0, 80.0)
        val seenT = nowE - safe.ageMs
        // Example: sigma 6 m, d 10 m gives sqrt(36 + 400) + 5 ≈ 25.9 m; seenT is shifted back by
        // the filter's reported age.
        NavHub.submit(PeerFix(seenT, m.pos, sqrt(m.sigmaM * m.sigmaM + (2 * d) * (2 * d)) + 5))
    }

    private fun prune() {
        val now = SystemClock.elapsedRealtime()
        // Removes peers not heard for over 30 s, measured on elapsedRealtime like Peer.seenT.
        synchronized(peerMap) { peerMap.entries.removeAll { now - it.value.seenT > 30_000 } }
        _peers.value = synchronized(peerMap) { peerMap.values.toList() }
    }

    private const val CODE_DEBOUNCE_MS = 500L

    /**
     * The timestamp is Unix seconds; with no codec the result is empty, which payload treats as
     * silence.
     */
    fun encode(p: LatLon, sigmaM: Double, gnssOk: Boolean): ByteArray =
        codec?.encode(p, sigmaM, gnssOk, System.currentTimeMillis() / 1000) ?: ByteArray(0)

}
