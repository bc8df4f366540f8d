package ua.zalneria.nav.sensing

import android.annotation.SuppressLint
import android.content.Context
import android.location.GnssMeasurementsEvent
import android.location.GnssStatus
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock

import java.util.concurrent.Executor

import kotlin.math.sqrt

import ua.zalneria.core.geo.LatLon
import ua.zalneria.core.model.GnssFix
import ua.zalneria.core.model.GnssSignal
import ua.zalneria.nav.R
import ua.zalneria.nav.engine.Diagnostics
import ua.zalneria.nav.engine.MockOutput
import ua.zalneria.nav.engine.NavHub
import ua.zalneria.nav.engine.logThrottle

/**
 * Android GPS provider source: feeds fixes, satellite signal statistics and
 * AGC levels into NavHub, with a watchdog that re-registers on silence.
 */
class GnssSource(private val ctx: Context) {
    private val lm = ctx.getSystemService(LocationManager::class.java)
    private val thread = HandlerThread("gnss").apply { start() }
    private val handler = Handler(thread.looper)
    /**
     * Callbacks handed to this executor, the location listener on thread.looper and every posted
     * task all run on the "gnss" thread. Its non-volatile state is written only there.
     */
    private val exec = Executor { r -> handler.post(r) }

    private var intervalMs = 1000L
    private var running = false

    // Watchdog telemetry ---------------------------------------------
    // Last time any location or status callback fired.
    @Volatile private var lastAliveT = 0L
    // Last time onLocation() admitted a fresh fix.  Distinct from
    // lastAliveT: a stream of stale frozen callbacks advances lastAliveT
    // but leaves lastFixT untouched, so the stall alarm fires regardless.
    private var lastFixT = 0L
    // Start of the current session; the first fresh fix after it is
    // logged once per session.
    private var startedAt = 0L
    private var firstFixLogged = false
    // Last rate-limited 'still waiting for fix' event.  Seeded 30 s before
    // start so the first one appears about a minute in.
    private var lastFixDiagnosticT = 0L
    // Start of the current unbroken run of status callbacks with at least
    // four satellites used in the fix.
    private var satellitesUsedSince: Long? = null
    // Most recent GnssStatus callback regardless of fix quality.  Paired
    // with satellitesUsedSince so the fix-block diagnostic can tell a
    // quiet engine apart from a busy-but-locked sky.
    private var lastStatusT: Long? = null
    // Set once the location subscription was renewed for a missing fix;
    // cleared by the next fresh fix.
    private var fixSubscriptionRetried = false
    private var lastRestartT = 0L
    // Silence-alarm anti-spam: warnings are throttled by logThrottle();
    // restarts in between are counted and reported with the next warning.
    private var lastSilentLog = 0L
    private var silentRestarts = 0

    /** Most recent location delivered by the GPS provider. */
    var lastLocation: Location? = null
        private set

    // Latest automatic gain control level from the GNSS measurement
    // callback and the time it was taken.
    @Volatile private var lastAgc: Double? = null
    @Volatile private var lastAgcT: Long = 0

    private val listener = LocationListener { loc -> onLocation(loc) }

    private fun isMock(loc: Location): Boolean =
        if (Build.VERSION.SDK_INT >= 31) loc.isMock
        else @Suppress("DEPRECATION") loc.isFromMockProvider

    private fun onLocation(loc: Location) {
        if (!running) return          // belt-and-braces: main may already have stopped us
        lastAliveT = SystemClock.elapsedRealtime()
        val mock = isMock(loc)
        // Our own mock output still counts as a fix for the stall watchdog, so the missing-fix
        // diagnosis stays quiet while it runs. It never reaches lastLocation or NavHub.
        if (mock && MockOutput.active) {  // never feed our own spoofed fix back in
            lastFixT = lastAliveT
            return
        }
        // Advance the stall watchdog only for a fresh fix: its time must
        // not lie in the future nor be older than maxFixAge.
        val fixT = loc.elapsedRealtimeNanos / 1_000_000
        // The freshness window is at least 5 s and widens to two intervals for slow updates: at
        // 1000 ms it is 5000 ms, at 4000 ms it is 8000 ms.
        val maxFixAge = maxOf(5_000L, intervalMs * 2)
        val ageMs = lastAliveT - fixT
        // A negative age means the fix claims a time after this callback and is not treated as
        // fresh. Older fixes are still forwarded below but do not advance lastFixT.
        if (ageMs in 0L..maxFixAge) {
            lastFixT = lastAliveT
            fixSubscriptionRetried = false
            // A fix stamped before this session started does not count as the session's first fix.
            if (!firstFixLogged && fixT >= startedAt) {
                firstFixLogged = true
                val tMs = lastAliveT - startedAt
                NavHub.logEvent("Android GPS: перший свіжий фікс через $tMs мс")
            }
        }
        lastLocation = loc
        val fixAgeMs = SystemClock.elapsedRealtime() - fixT
        // This is the wall-clock time at which the fix was taken, found by subtracting the fix's
        // elapsed-realtime age from now.
        val absEpoch = System.currentTimeMillis() - fixAgeMs
        val fix = GnssFix(
            fixT,
            LatLon(loc.latitude, loc.longitude),
            if (loc.hasAccuracy()) loc.accuracy.toDouble() else 50.0,
            loc.speed.toDouble().takeIf { loc.hasSpeed() },
            loc.speedAccuracyMetersPerSecond.toDouble().takeIf { loc.hasSpeedAccuracy() },
            loc.bearing.toDouble().takeIf { loc.hasBearing() }?.let(Math::toRadians),
            loc.bearingAccuracyDegrees.toDouble().takeIf { loc.hasBearingAccuracy() }?.let(Math::toRadians),
            mock,
            loc.time - absEpoch,
            loc.time - fixT)
        NavHub.submit(fix)
        NavHub.updateDiag { it.copy(gnssLastFixT = fixT, gnssLastAcc = fix.accuracyM) }
        NavHub.source("GNSS", NavHub.str(R.string.s_fix, fix.accuracyM), ok = true)
    }

    private val statusCb = object : GnssStatus.Callback() {
        override fun onSatelliteStatusChanged(status: GnssStatus) {
            val cn0InFix = ArrayList<Double>()
            for (i in 0 until status.satelliteCount) if (status.usedInFix(i)) cn0InFix += status.getCn0DbHz(i).toDouble()
            // Average C/N0 over the four strongest satellites used in the fix.
            cn0InFix.sortDescending()
            val trimmed = cn0InFix.take(4)
            val avgTop = trimmed.takeIf { it.isNotEmpty() }?.average()
            // The spread uses every used satellite, not just the top four, and needs at least
            // three values. It is the population variance, divided by n.
            val variance = if (cn0InFix.size >= 3) {
                val mean = cn0InFix.average()
                cn0InFix.fold(0.0) { acc, v -> acc + (v - mean) * (v - mean) } / cn0InFix.size
            } else null
            val stdDev = variance?.let { sqrt(it) }
            val t = SystemClock.elapsedRealtime()
            // Ignore callbacks that arrive after the source was stopped.
            if (!running) return
            lastAliveT = t
            // Track since when at least four satellites have been used in
            // the fix; a gap of more than 3 s between status callbacks
            // restarts the clock.
            if (cn0InFix.size >= 4) {
                // For example, if callbacks arrive at 10 s and then at 14 s, the 4 s gap exceeds 3
                // s and the run restarts at 14 s.
                satellitesUsedSince = if (satellitesUsedSince == null ||
                    (lastStatusT?.let { t - it } ?: Long.MAX_VALUE) > 3_000L) t
                    else satellitesUsedSince
            } else satellitesUsedSince = null
            lastStatusT = t
            // AGC is useful only while new measurements are still flowing.
            // Reject stale samples instead of displaying them as current.
            val agc = lastAgc.takeIf { t - lastAgcT < 5_000L }
            NavHub.submit(GnssSignal(t, status.satelliteCount, cn0InFix.size, avgTop, stdDev, agc))
            val used = cn0InFix.size
            NavHub.updateDiag { it.copy(gnssSatsVisible = status.satelliteCount, gnssSatsUsed = used,
                gnssCn0 = avgTop, gnssAgc = agc) }
        }
        override fun onStopped() { NavHub.source("GNSS", NavHub.str(R.string.s_gnss_stopped), ok = false) }
    }

    // On API 34+ average the AGC levels of the controls in the L1 band
    // (1559–1610 MHz); otherwise, or if there are none, fall back to the
    // per-measurement AGC levels.
    private val measCb = object : GnssMeasurementsEvent.Callback() {
        override fun onGnssMeasurementsReceived(event: GnssMeasurementsEvent) {
            // The band filter runs only on API 34+. On older releases, or when no control falls in
            // the band, the per-measurement levels are averaged instead.
            val l1Agc = if (Build.VERSION.SDK_INT >= 34)
                event.gnssAutomaticGainControls
                    .filter { it.carrierFrequencyHz in 1_559_000_000L..1_610_000_000L }
                    .map { it.levelDb }
                    .let { if (it.isEmpty()) null else it.average() }
            else null
            val lvl = l1Agc
                ?: event.measurements.filter { it.hasAutomaticGainControlLevelDb() }
                    .map { it.automaticGainControlLevelDb }
                    .let { if (it.isEmpty()) null else it.average() }
            if (lvl != null) {
                lastAgc = lvl
                lastAgcT = SystemClock.elapsedRealtime()
            }
        }
        override fun onStatusChanged(status: Int) {
            val s = when (status) {
                GnssMeasurementsEvent.Callback.STATUS_READY -> NavHub.str(R.string.s_raw_ready)
                GnssMeasurementsEvent.Callback.STATUS_NOT_SUPPORTED -> NavHub.str(R.string.s_raw_unsupported)
                GnssMeasurementsEvent.Callback.STATUS_LOCATION_DISABLED -> NavHub.str(R.string.s_loc_disabled)
                else -> NavHub.str(R.string.s_raw_other, status)
            }
            NavHub.source(NavHub.str(R.string.name_raw), s, ok = status == GnssMeasurementsEvent.Callback.STATUS_READY)
        }
    }

    // Silence watchdog: when no location or status callback has arrived for
    // SILENT_MISS_MS, unregister and register again (at most every 15 s);
    // otherwise, if no fresh fix came for a while, log a diagnosis.
    private val watchdog = object : Runnable {
        override fun run() {
            if (!running) return
            val t = SystemClock.elapsedRealtime()
            if (t - lastAliveT > SILENT_MISS_MS && t - lastRestartT > 15_000L) {
                lastRestartT = t
                silentRestarts += 1
                if (logThrottle(lastSilentLog, t)) {
                    NavHub.logEvent(NavHub.logStr(R.string.ev_gnss_silent, (t - lastAliveT) / 1000) +
                        (if (silentRestarts > 1) " (за хвилину: $silentRestarts)"
                         else ""))
                    lastSilentLog = t
                    // The counter is cleared only when a warning is written, so the next warning
                    // reports the restarts that were suppressed in between.
                    silentRestarts = 0
                }
                // Stamping lastAliveT here keeps the next tick, 2 s later, from seeing the same
                // silence. The 15 s gate also spaces out restarts.
                stopNow(); register(); lastAliveT = t
                satellitesUsedSince = null
            } else if (t - lastFixT >= maxOf(30_000L, intervalMs * 4)) {
                diagnoseMissingFix(t)
            }
            // The watchdog reschedules itself. Once running is false it returns early and the loop
            // ends.
            handler.postDelayed(this, WATCHDOG_EVERY_MS)
        }
    }

    // Logs why no fresh fix arrives although the receiver keeps calling
    // back, and renews the location subscription once when the engine looks
    // active.  Invoked only while the silence watchdog has not tripped.
    @SuppressLint("MissingPermission")
    private fun diagnoseMissingFix(t: Long) {
        val dropoutMs = lastStatusT?.let { t - it }
        val satsMs    = satellitesUsedSince?.let { t - it }
        // The engine counts as alive when a status callback came within 3 s and at least four
        // satellites have been used for 10 s or more.
        val engineOn  = dropoutMs != null && dropoutMs <= 3_000L &&
                        satsMs != null && satsMs   >= 10_000L

        // Engine alive but no fixes: renew the location subscription, at
        // most once a minute.
        if (!fixSubscriptionRetried && engineOn && t - lastRestartT >= 60_000L) {
            // This shares lastRestartT with the silence restart. A renewal therefore also holds
            // off a silence restart for 15 s, and the reverse holds as well.
            lastRestartT = t
            NavHub.logEvent(NavHub.logStr(R.string.ev_gnss_fix_retry, (t - lastFixT) / 1000))
            runCatching {
                lm.removeUpdates(listener)
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, intervalMs, 0f,
                    listener, thread.looper)
                // The flag is set only if the new request succeeded, so a failed renewal may be
                // tried again a minute later.
                fixSubscriptionRetried = true
            }.onFailure { e ->
                NavHub.source("GNSS", NavHub.str(R.string.s_error, e.message), ok = false)
            }
        }

        if (t - lastFixDiagnosticT < 60_000L) return
        lastFixDiagnosticT = t
        NavHub.logEvent(NavHub.logStr(R.string.ev_gnss_fix_wait, (t - lastFixT) / 1000,
            dropoutMs?.let { (it / 1000).toString() } ?: "—"))
    }

    @SuppressLint("MissingPermission")
    private fun register() {
        val gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
        if (!gpsEnabled) {
            NavHub.source("GNSS", NavHub.str(R.string.s_loc_disabled), ok = false)
        }
        // Location comes from the platform GPS provider directly.
        runCatching {
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, intervalMs, 0f, listener, thread.looper)
            if (gpsEnabled) NavHub.source("GNSS", NavHub.str(R.string.s_waiting_fix), ok = null)
        }.onFailure { NavHub.source("GNSS", NavHub.str(R.string.s_error, it.message), ok = false) }

        runCatching {
            if (Build.VERSION.SDK_INT >= 30) lm.registerGnssStatusCallback(exec, statusCb)
            else lm.registerGnssStatusCallback(statusCb, handler)
        }.onFailure { NavHub.source("GNSS", NavHub.str(R.string.s_error, it.message), ok = false) }

        runCatching {
            if (Build.VERSION.SDK_INT >= 30) lm.registerGnssMeasurementsCallback(exec, measCb)
            else lm.registerGnssMeasurementsCallback(measCb, handler)
        }.onFailure { NavHub.source(NavHub.str(R.string.name_raw), NavHub.str(R.string.s_error, it.message), ok = false) }
    }

    /**
     * Unregistering runs in the same posted task before quitSafely, so it runs before the looper
     * ends.
     */
    fun quit() { handler.post { running = false; handler.removeCallbacks(watchdog); stopNow(); thread.quitSafely() } }

    fun start(intervalMs: Long) { handler.post {
        this.intervalMs = intervalMs; running = true
        // Seed every stream to the same baseline; satellitesUsedSince
        // is reset so a reconfigure cycle doesn't inherit a stale dropout
        // clock from the previous session.
        lastAliveT = SystemClock.elapsedRealtime(); lastFixT = lastAliveT; startedAt = lastAliveT; firstFixLogged = false; lastFixDiagnosticT = lastAliveT - 30_000L; lastRestartT = 0L; fixSubscriptionRetried = false; satellitesUsedSince = null; lastStatusT = null
        // Removing pending callbacks first means a repeated start does not run two watchdog loops.
        register(); handler.removeCallbacks(watchdog); handler.postDelayed(watchdog, WATCHDOG_EVERY_MS)
    } }
    fun stop() { handler.post { running = false; handler.removeCallbacks(watchdog); stopNow() } }

    private fun stopNow() {
        // Each call is wrapped separately, so one failure does not skip the remaining
        // unregistrations.
        runCatching { lm.removeUpdates(listener) }
        runCatching { lm.unregisterGnssStatusCallback(statusCb) }
        runCatching { lm.unregisterGnssMeasurementsCallback(measCb) }
    }

    companion object {
        /** Receiver-silence alarm threshold. */
        private const val SILENT_MISS_MS = 8_000L
        private const val WATCHDOG_EVERY_MS = 2_000L
    }
}
