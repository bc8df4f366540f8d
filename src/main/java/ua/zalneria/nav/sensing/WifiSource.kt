package ua.zalneria.nav.sensing

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.WifiManager
import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ua.zalneria.core.model.RadioKind
import ua.zalneria.core.radio.EmitterKeys
import ua.zalneria.core.radio.RadioObservation
import ua.zalneria.nav.R
import ua.zalneria.nav.engine.NavHub
import ua.zalneria.nav.engine.WifiShare

/** Wi-Fi scans: the "Wi-Fi" source status and radio observations for [NavHub]. */
class WifiSource(
    private val ctx: Context,
    private val scope: CoroutineScope,
) {
    private val wm = ctx.applicationContext.getSystemService(WifiManager::class.java)
    private var job: Job? = null
    private var registered = false
    // Keys of opted-out access points already passed to WifiShare.forget in this session.
    private val forgotten = java.util.HashSet<String>()
    /**
     * MIN_VALUE lets the first batch's marker pass the check below.
     */
    private var lastProcessedAt = Long.MIN_VALUE

    @SuppressLint("MissingPermission")
    private fun handle(newResults: Boolean) {
        val wm = wm ?: return
        // If reading scanResults throws, it is treated like null and nothing is updated.
        val all: List<android.net.wifi.ScanResult> = try { wm.scanResults } catch (_: Throwable) { null } ?: return
        val nowRt = SystemClock.elapsedRealtime()
        // Scan results not older than 60 s.
        val valid = all.filter { (nowRt - it.timestamp / 1000) < 60_000 }
        // Usable emitters: no locally administered BSSIDs, mobile hotspots or opted-out SSIDs.
        val seen = valid.filter { !EmitterKeys.isLocallyAdministered(it.BSSID) && !EmitterKeys.looksMobileSsid(it.SSID) && !EmitterKeys.optedOut(it.SSID) }
        // Opted-out access points that have not been forgotten yet.
        val forget = valid.filter { EmitterKeys.optedOut(it.SSID) }
            .map { EmitterKeys.wifi(it.BSSID) }.filter { forgotten.add(it) }
        if (forget.isNotEmpty()) WifiShare.forget(forget)
        // Diagnostics and status are updated on every call, even when the batch is then skipped as
        // already processed.
        NavHub.updateDiag { it.copy(wifiUsable = seen.size, wifiSeen = valid.size, wifiLastScanT = nowRt) }
        NavHub.source("Wi-Fi", NavHub.str(R.string.s_wifi_val, seen.size, valid.size) +
            if (newResults) "" else NavHub.str(R.string.s_old_scan),
            valid.isNotEmpty())

        // Each scan batch is processed once, by its newest timestamp, and only if it is at most 12 s old.
        val marker = all.maxOfOrNull { it.timestamp / 1000 } ?: return
        // Repeated broadcasts that carry the same newest timestamp do not feed onRadioScan twice.
        if (marker <= lastProcessedAt) return
        val ageMs = nowRt - marker
        // A marker ahead of now is rejected too. With now = 100 000 and marker = 95 000, the age
        // is 5 000 ms and the batch is processed. A marker of 80 000 is skipped and
        // lastProcessedAt is left unchanged.
        if (ageMs !in 0..12_000) return
        lastProcessedAt = marker
        freshScans++

        // Only access points seen within 6 s before the newest timestamp.
        val cohort = seen.filter { ((marker - it.timestamp / 1000) in 0..6_000) }
        NavHub.onRadioScan(RadioKind.WIFI, marker,
            cohort.map { RadioObservation(EmitterKeys.wifi(it.BSSID), RadioKind.WIFI, it.level) })
    }

    /** Starts periodic scans; [periodMs] is read again before every wait. */
    fun start(periodMs: () -> Long) {
        if (wm == null) {
            NavHub.source("Wi-Fi", NavHub.str(R.string.s_no_module), false); return
        }
        // The receiver is registered before the first scan request, so the first results broadcast
        // is not missed.
        ctx.registerReceiver(receiver, IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
        registered = true
        job = scope.launch {
            while (isActive) {
                // A failing startScan() counts as a refused scan.
                val ok = try { wm.startScan() } catch (_: Throwable) { false }
                // With scan-always available, scans can still run while Wi-Fi itself is off.
                if (!wm.isWifiEnabled && !wm.isScanAlwaysAvailable) {
                    NavHub.source("Wi-Fi", NavHub.str(R.string.s_wifi_off), false)
                } else if (!ok) {
                    // The scan request was refused, most likely throttled.
                    NavHub.source("Wi-Fi", NavHub.str(R.string.s_wifi_throttled), null)
                }
                // periodMs is read on every loop, so a changed period applies after the current
                // wait.
                delay(periodMs())
            }
        }
    }

    fun stop() {
        job?.cancel()
        if (registered) {
            // registered is cleared so that a second stop does not unregister again.
            try { ctx.unregisterReceiver(receiver) } catch (_: Throwable) {}
            registered = false
        }
    }

    companion object {
        /** Number of fresh scan batches processed. */
        @Volatile
        var freshScans: Int = 0
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val updated = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false)
            handle(updated)
        }
    }
}
