package ua.zalneria.nav.sensing

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.net.wifi.rtt.RangingRequest
import android.net.wifi.rtt.RangingResult
import android.net.wifi.rtt.RangingResultCallback
import android.net.wifi.rtt.WifiRttManager
import android.os.Build
import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.util.Locale
import ua.zalneria.core.radio.EmitterKeys
import ua.zalneria.core.radio.Provenance
import ua.zalneria.nav.engine.NavHub

/**
 * Active Wi-Fi Round-Trip-Time ranging (802.11mc / 802.11az).
 *
 * Once a second, the strongest responders from the latest scan results are ranged and
 * the measured distances are recorded and passed to [NavHub.onWifiRtt].
 */
class RttSource(
    private val ctx: Context,
    private val scope: CoroutineScope,
) {
    private val wm = ctx.applicationContext.getSystemService(WifiManager::class.java)
    private val rtt: WifiRttManager? =
        if (ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI_RTT))
            ctx.getSystemService(WifiRttManager::class.java) else null

    private var job: Job? = null

    // Per-minute statistics: responders seen in scans, ranging requests, successful distances, failures
    private var stT = 0L; private var stReq = 0; private var stOk = 0; private var stFail = 0; private var stResponders = 0

    /**
     * The 802.11az NTB flag exists only from API 35, and the SDK check guards the call on older
     * releases.
     */
    private fun responder(r: ScanResult): Boolean =
        r.is80211mcResponder || (Build.VERSION.SDK_INT >= 35 && r.is80211azNtbResponder)

    // Set by the ticking coroutine and cleared by the ranging callback on the main thread.
    @Volatile private var busy = false

    /** Ranges the strongest responders from the latest scan results that are not older than 60 s. */
    @SuppressLint("MissingPermission")
    private fun tick() {
        val rm = rtt ?: return
        // Only one ranging request is outstanding at a time, and either callback clears the flag.
        if (busy) return
        if (!rm.isAvailable) return
        val now = SystemClock.elapsedRealtime()
        val fresh = wm?.scanResults?.filter {
            // ScanResult.timestamp is in microseconds since boot, so dividing by 1000 makes it
            // comparable with elapsedRealtime. For example, a timestamp of 5_000_000_000 µs is
            // 5_000_000 ms; at now = 5_030_000 its age is 30 000 ms, so it is kept.
            val ageMs = (now - it.timestamp / 1000); ageMs < 60000 && responder(it)
        }.orEmpty().sortedByDescending { it.level }.take(RangingRequest.getMaxPeers())
        // This keeps the largest count from any single tick in the current minute, not a sum.
        stResponders = maxOf(stResponders, fresh.size)
        if (fresh.isEmpty()) return
        val req = RangingRequest.Builder().addAccessPoints(fresh).build()
        // The flag is set before startRanging, so later ticks are skipped until a callback runs on
        // the main executor.
        busy = true; stReq++
        try { rm.startRanging(req, ctx.mainExecutor, object : RangingResultCallback() {
            override fun onRangingFailure(code: Int) { busy = false; stFail++ }
            override fun onRangingResults(results: MutableList<RangingResult>) {
                busy = false
                // Only successful results with at least two measurements from
                // globally administered MACs are used.
                val onT = SystemClock.elapsedRealtime()
                for (r in results) {
                    if (r.status != RangingResult.STATUS_SUCCESS) continue
                    if (r.numSuccessfulMeasurements < 2) continue
                    val mac = r.macAddress?.toString() ?: continue
                    if (EmitterKeys.isLocallyAdministered(mac)) continue
                    // distanceMm is in millimetres, so 12345 mm becomes 12.345 m.
                    val m = r.distanceMm / 1000.0
                    val sd = r.distanceStdDevMm / 1000.0
                    // Distances outside -2..150 m are treated as bad readings.
                    if (m < -2.0 || m > 150.0) continue
                    stOk++
                    val rawKey = "RTT:" + mac.lowercase()
                    // The recorded line carries the provenance id of the key, not the MAC itself.
                    NavHub.recordLine("Wr|$onT|RTT:${Provenance.id(rawKey)}|%.2f|%.2f|%d".format(
                        java.util.Locale.US, m, sd, r.rssi))
                    // Slightly negative distances are clamped to zero.
                    NavHub.onWifiRtt(rawKey, if (m < 0.0) 0.0 else m, sd, onT)
                }
            }
        }) } catch (t: Throwable) { busy = false; throw t }
    }

    fun start() {
        if (rtt == null) {
            NavHub.logEvent("Wi-Fi RTT: телефон не підтримує (немає FEATURE_WIFI_RTT)")
            return
        }
        NavHub.logEvent("Wi-Fi RTT: підтримується, до " +
            "${RangingRequest.getMaxPeers()} точок за замір, зараз " +
            if (rtt.isAvailable) "доступний" else "недоступний (Wi-Fi вимкнено?)")
        job = scope.launch {
            delay(1000)
            while (isActive) {
                // A failing tick is counted as a failure instead of ending the loop.
                try { tick() } catch (t: Throwable) { stFail++ }
                // Once a minute, log the statistics and reset the counters.
                val nowT = SystemClock.elapsedRealtime()
                // stT starts at 0, so the first pass only stamps the time and the check below
                // skips logging it.
                if (nowT - stT >= 60000) {
                    if (stT != 0L) NavHub.logEvent(
                        "Wi-Fi RTT за хвилину: точок, що відповідають, у сканах " +
                        "$stResponders, замірів $stReq, успішних дальностей $stOk, " +
                        "помилок $stFail")
                    stT = nowT; stReq = 0; stOk = 0; stResponders = 0; stFail = 0
                }
                delay(1000)
            }
        }
    }

    /**
     * Cancelling stops the tick loop but does not abort a ranging request already started.
     */
    fun stop() { job?.cancel(); job = null }
}
