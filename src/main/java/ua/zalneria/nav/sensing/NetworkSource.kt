/*
 * Runs two Android location feeds on a private "netloc" handler thread. NETWORK fixes are widened
 * and submitted to NavHub as RadioFix values. On API 31 and later, a FUSED layer only updates
 * NavHub's Android observation and map position. start and stop post their work to that thread, so
 * running, fusedProbe, the speed estimator and the timers are touched from one thread only. A
 * fused fix must pass age, mock, coordinate and accuracy filters before speed, bearing and a
 * radius are derived for the map marker. A 12 s timer clears that marker unless a newer fix
 * arrives.
 */
package ua.zalneria.nav.sensing

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.location.LocationRequest
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import java.util.concurrent.Executor
import kotlin.math.max
import ua.zalneria.core.geo.LatLon
import ua.zalneria.core.integrity.GnssIntegrityMonitor
import ua.zalneria.core.model.RadioFix
import ua.zalneria.core.model.RadioKind
import ua.zalneria.nav.R
import ua.zalneria.nav.engine.AndroidMapPosition
import ua.zalneria.nav.engine.AndroidObservation
import ua.zalneria.nav.engine.AndroidSpeedEstimator
import ua.zalneria.nav.engine.NavHub

/**
 * Мережеве джерело позиції (соти + Wi‑Fi) на власному потоці "netloc". NETWORK-фікси йдуть у
 * [NavHub.submit]; шар Android FUSED лише оновлює позицію на карті.
 */
class NetworkSource(
    private val ctx: Context,
) {
    private val lm = ctx.getSystemService(LocationManager::class.java)

    private val thread = HandlerThread("netloc").also { it.start() }
    private val handler = Handler(thread.looper)
    private val speedEstimator = AndroidSpeedEstimator()
    /**
     * A null region disables the outside-region check for fused fixes.
     */
    private val region = GnssIntegrityMonitor.Config().region
    /**
     * Set and cleared only on the handler thread, so a second start before stop is ignored.
     */
    private var running = false

    @SuppressLint("MissingPermission")
    fun start(minIntervalMs: Long): Boolean = handler.post {
        if (running) return@post
        running = true

        startFusedUpdates(minIntervalMs)

        // Без мережевого постачальника фікса не буде — одразу показати це в статусі.
        val networkProviderKnown = runCatching {
            lm.allProviders.contains(LocationManager.NETWORK_PROVIDER)
        }.getOrDefault(false)
        if (!networkProviderKnown) {
            NavHub.source(NAME, NavHub.str(R.string.ns_no_provider), false)
            return@post
        }

        runCatching {
            // Updates are registered even when the provider is disabled; the status then shows the
            // off text with a false flag, or the waiting text with a null flag when enabled.
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minIntervalMs, 0f, listener, thread.looper)
            val enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            NavHub.source(NAME, NavHub.str(if (enabled) R.string.ns_waiting else R.string.ns_off), if (enabled) null else false)
        }.onFailure {
            // A missing exception message becomes an empty string in the status text.
            NavHub.source(NAME, NavHub.str(R.string.ns_error, it.message ?: ""), false)
        }
    }

    fun stop() = handler.post {
        runCatching { lm.removeUpdates(listener) }
        stopFusedProbe()
        running = false
    }
    /**
     * stop is queued first, so removing updates and clearing fused state run before quitSafely
     * ends the looper.
     */
    fun quit() { stop(); handler.post { thread.quitSafely() } }

    /**
     * Identity of the current fused listener; callbacks from any other listener instance are
     * ignored.
     */
    private var fusedProbe: LocationListener? = null
    /**
     * Fires 45 s after registration unless the first accepted live fix cancels it first.
     */
    private val probeTimeout = Runnable {
        if (fusedProbe != null) {
            NavHub.logEvent("Android FUSED: 45 с без свіжого результату")
        }
    }
    /**
     * Clears the map marker when no newer fused fix has rescheduled this task in time.
     */
    private val expireFusedPosition = Runnable { NavHub.updateAndroidMapPosition(null) }

    private fun logFusedResult(label: String, location: Location, started: Long) {
        val now = SystemClock.elapsedRealtime()
        // Age uses the same elapsed-realtime clock as the fix timestamp, both converted to
        // milliseconds.
        val ageMs = now - location.elapsedRealtimeNanos / 1_000_000L
        val accuracy = if (location.hasAccuracy()) {
            "%.0f м".format(location.accuracy)
        } else {
            "—"
        }
        NavHub.logEvent("Android FUSED ($label): очікування ${now - started} мс, вік $ageMs мс, точність $accuracy")
    }

    /**
     * Android FUSED live map layer only: it updates the Android observation and map position,
     * never submits a RadioFix.
     */
    @SuppressLint("MissingPermission")
    private fun startFusedUpdates(minIntervalMs: Long) {
        // FUSED_PROVIDER and LocationRequest.Builder need API 31, so older devices get no fused
        // layer at all.
        if (Build.VERSION.SDK_INT < 31) return
        val started = SystemClock.elapsedRealtime()
        runCatching {
            if (!lm.isProviderEnabled(LocationManager.FUSED_PROVIDER)) {
                NavHub.logEvent("Android FUSED: постачальник недоступний")
                return@runCatching
            }
            // A cached location is only logged for comparison and never reaches the map.
            lm.getLastKnownLocation(LocationManager.FUSED_PROVIDER)?.let { cached ->
                logFusedResult("кеш", cached, started)
            }
            var liveFusedReceived = false
            // Only fixes delivered after registration, at most 5 s old, not mocked and with
            // valid coordinates and accuracy are used.
            val listener = object : LocationListener {
                override fun onLocationChanged(location: Location) {
                    // Callbacks posted through the executor can still arrive after this listener
                    // was replaced or cleared, so they are dropped here.
                    if (fusedProbe !== this) return
                    val timestampMs = location.elapsedRealtimeNanos / 1_000_000L
                    val ageMs = SystemClock.elapsedRealtime() - timestampMs
                    // Rejects fixes timestamped before registration, in the future, or older than
                    // 5 s, such as a fix 6000 ms old.
                    if (timestampMs < started || ageMs !in 0..5_000 ||
                        !location.hasAccuracy() || location.isMock) return
                    val fusedPosition = LatLon(location.latitude, location.longitude)
                    val fusedAccuracy = location.accuracy.toDouble()
                    if (fusedPosition.lat !in -90.0..90.0 ||
                        fusedPosition.lon !in -180.0..180.0 ||
                        !fusedAccuracy.isFinite() || fusedAccuracy !in 0.1..500.0) return
                    // Outside the region the observation is still reported with the flag set, but
                    // no map position follows.
                    val outsideRegion = region != null && !region.contains(fusedPosition)
                    NavHub.updateAndroidObservation(
                        AndroidObservation(
                            fusedPosition,
                            timestampMs,
                            outsideRegion,
                        ),
                    )
                    if (outsideRegion) {
                        // The estimator is reset, and no map position is published for this fix.
                        speedEstimator.reset()
                        return
                    }
                    // Only the first accepted live fix cancels the 45 s probe timeout and is
                    // logged.
                    if (!liveFusedReceived) {
                        liveFusedReceived = true
                        handler.removeCallbacks(probeTimeout)
                        logFusedResult("свіжий", location, started)
                    }
                    // Device speed is kept when its accuracy is unknown or at most 3 m/s.
                    val measuredSpeed = location.speed.toDouble().takeIf {
                        location.hasSpeed() && it.isFinite() && it >= 0.0 &&
                            (!location.hasSpeedAccuracy() || location.speedAccuracyMetersPerSecond <= 3f)
                    }
                    // Marker radius is twice the reported accuracy with a 30 m floor: 10 m gives
                    // 30 m, and 40 m gives 80 m.
                    val radius = max(fusedAccuracy * 2, 30.0)
                    val derivedSpeed = speedEstimator.update(fusedPosition, timestampMs, radius)
                    // The device-reported speed wins; the estimator's value is used only when that
                    // is null.
                    val speed = measuredSpeed ?: derivedSpeed
                    // Bearing only with a reported speed above 1.5 m/s and a bearing accuracy within 45°.
                    val bearing = location.bearing.toDouble().takeIf {
                        (measuredSpeed ?: 0.0) > 1.5 &&
                            location.hasBearing() && it.isFinite() &&
                            location.hasBearingAccuracy() &&
                            location.bearingAccuracyDegrees in 0f..45f
                    }?.let(Math::toRadians)
                    // Bearing accuracy is set only when a bearing was kept, and both are in
                    // radians.
                    val bearingAccuracy = bearing?.let {
                        Math.toRadians(location.bearingAccuracyDegrees.toDouble())
                    }
                    // Marks speeds that came from the estimator rather than the device.
                    val estimated = measuredSpeed == null && derivedSpeed != null
                    val mapPosition = AndroidMapPosition(fusedPosition, radius, timestampMs, speed, bearing, bearingAccuracy, estimated)
                    NavHub.updateAndroidMapPosition(mapPosition)
                    // Pipe-separated record of tag, time, lat, lon, radius, speed, bearing and
                    // speed source, with empty fields for missing values.
                    NavHub.recordLine(
                        "AP|$timestampMs|${fusedPosition.lat}|" +
                            "${fusedPosition.lon}|${mapPosition.radiusM}|" +
                            "${speed ?: ""}|${mapPosition.bearingRad ?: ""}|" +
                            if (mapPosition.speedEstimated) "estimate" else if (speed != null) "android" else ""
                    )
                    // If Fused stops delivering, the stale-position timer still removes the marker
                    // even without a callback.
                    handler.removeCallbacks(expireFusedPosition)
                    // The marker expires 12 s after the fix time rather than after receipt: a fix
                    // 3000 ms old is cleared 9000 ms later.
                    handler.postDelayed(expireFusedPosition, 12_000L - ageMs)
                }

                // Disabling the provider clears the timer, speed history and both Android layers,
                // but leaves the listener registered.
                override fun onProviderDisabled(provider: String) {
                    if (fusedProbe !== this) return
                    handler.removeCallbacks(expireFusedPosition)
                    speedEstimator.reset()
                    NavHub.updateAndroidObservation(null)
                    NavHub.updateAndroidMapPosition(null)
                }
            }
            // The interval is half the caller's minimum but at least 2 s: 10000 ms gives 5000 ms,
            // and 3000 ms gives 2000 ms.
            val request = LocationRequest.Builder(max(2_000L, minIntervalMs / 2))
                .setQuality(LocationRequest.QUALITY_HIGH_ACCURACY)
                .build()
            // Assigned before registering so the identity check accepts the very first callback.
            fusedProbe = listener
            // The executor re-posts each callback onto the handler thread, keeping all fused state
            // on that one thread.
            lm.requestLocationUpdates(LocationManager.FUSED_PROVIDER, request, Executor { handler.post(it) }, listener)
            handler.postDelayed(probeTimeout, 45_000L)
        }.onFailure {
            // Any failure, including one after registration, runs the full cleanup.
            stopFusedProbe()
            NavHub.logEvent("Android FUSED: помилка запиту ${it.javaClass.simpleName}")
        }
    }

    /**
     * Undoes all fused state: timers, registration, speed history and both NavHub layers; it also
     * runs when no probe is registered.
     */
    private fun stopFusedProbe() {
        handler.removeCallbacks(probeTimeout)
        fusedProbe?.let { runCatching { lm.removeUpdates(it) } }
        fusedProbe = null
        speedEstimator.reset()
        NavHub.updateAndroidObservation(null)
        handler.removeCallbacks(expireFusedPosition)
        NavHub.updateAndroidMapPosition(null)
    }

    /**
     * NETWORK listener, called on the netloc looper through the registration in start.
     */
    private val listener = LocationListener { loc -> onLocation(loc) }

    private fun onLocation(loc: Location) {
        val ts = loc.elapsedRealtimeNanos / 1_000_000L
        val age = SystemClock.elapsedRealtime() - ts
        // Drops fixes older than 10 s or without an accuracy.
        if (age > 10_000L || !loc.hasAccuracy()) return
        // Reported accuracy is doubled with a 100 m floor: 30 m gives 100 m, and 80 m gives 160 m.
        val accuracy = max(loc.accuracy * 2.0, 100.0)
        NavHub.submit(
            RadioFix(
                ts,
                LatLon(loc.latitude, loc.longitude),
                accuracy,
                RadioKind.NETWORK,
                0,
            ),
        )
        // The status shows the raw accuracy and the age in whole seconds, so 4500 ms shows as 4.
        NavHub.source(NAME, NavHub.str(R.string.ns_fix, "%.0f".format(loc.accuracy), (age / 1000).toInt()), true)
    }

    companion object {
        // назва джерела в статусі NavHub
        const val NAME = "Мережа (соти + Wi-Fi онлайн)"
    }
}
