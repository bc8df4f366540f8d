package ua.zalneria.nav.car

import android.content.Intent
import android.content.pm.PackageManager
import android.os.SystemClock
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.Session
import androidx.car.app.hardware.CarHardwareManager
import androidx.car.app.hardware.common.CarValue
import androidx.car.app.hardware.common.OnCarDataAvailableListener
import androidx.car.app.hardware.info.CarHardwareLocation
import androidx.car.app.hardware.info.CarSensors
import androidx.car.app.hardware.info.Speed
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ua.zalneria.core.model.CarSpeed
import ua.zalneria.nav.engine.NavHub
import ua.zalneria.nav.sensing.WifiSource
import ua.zalneria.nav.service.NavService

/**
 * The Android Auto session: shows the status screen, starts navigation when needed and
 * feeds the car's speed and location fixes into the hub.
 */
class NavCarSession : Session() {

    /** Latest car speed in m/s, or null before the first reading. */
    @Volatile var lastSpeed: Double? = null

    /** Elapsed-realtime timestamp of the last speed reading. */
    @Volatile var lastSpeedT: Long = 0L

    /** Timestamp of the last passed CarSpeed (rate limiting). */
    private var lastSubmitT = 0L

    /**
     * Keeps registerSpeed from adding the speed listener a second time.
     */
    private var speedRegistered = false

    private val speedListener = OnCarDataAvailableListener<Speed> { s ->
        val raw = value(s.rawSpeedMetersPerSecond) ?: value(s.displaySpeedMetersPerSecond)
            ?: return@OnCarDataAvailableListener
        val t = SystemClock.elapsedRealtime()
        lastSpeed = raw.toDouble()
        lastSpeedT = t
        // lastSpeed is updated on every reading, but a CarSpeed is submitted at most once per 450
        // ms and only while the hub runs. Readings at 0, 200 and 500 ms submit at 0 and 500.
        if (t - lastSubmitT < 450L || !NavHub.running.value) return@OnCarDataAvailableListener
        lastSubmitT = t
        NavHub.submit(CarSpeed(t, raw.toDouble()))
    }

    /** A location fix from the car, recorded as a CL line through [NavHub.recordLine]. */
    private val locationListener = OnCarDataAvailableListener<CarHardwareLocation> { loc ->
        val value = loc.location
        if (value.status != CarValue.STATUS_SUCCESS) return@OnCarDataAvailableListener
        val l = value.value ?: return@OnCarDataAvailableListener
        // Fields are time, latitude, longitude, accuracy, speed and bearing. Missing optional
        // values stay empty, so column positions never shift.
        NavHub.recordLine("CL|${SystemClock.elapsedRealtime()}|${l.latitude}|${
            l.longitude}|${if (l.hasAccuracy()) l.accuracy else ""}|${
            if (l.hasSpeed()) l.speed else ""}|${if (l.hasBearing()) l.bearing else ""}")
    }

    override fun onCreateScreen(intent: Intent): Screen {
        NavHub.logEvent("Android Auto: підключено")
        // Start the phone-side engine if the hub is not running yet and location
        // permission is granted.
        if (!NavHub.running.value && NavService.hasLocationPermission(carContext)) {
            // A failed start is swallowed, and the status screen is still returned.
            runCatching { NavService.start(carContext) }
        } else if (!NavHub.running.value) {
            NavHub.logEvent("Android Auto: немає дозволу на геолокацію — відкрийте застосунок на телефоні")
        }
        registerSpeed()
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                // Both removals share one runCatching, so a failure in the first skips the second.
                // The disconnect event is logged either way.
                runCatching {
                    val mgr = carContext.getCarService(CarContext.HARDWARE_SERVICE) as CarHardwareManager
                    mgr.carInfo.removeSpeedListener(speedListener)
                    mgr.carSensors.removeCarHardwareLocationListener(locationListener)
                }
                NavHub.logEvent("Android Auto: відключено")
            }
        })
        // Every five minutes, log how many fresh Wi-Fi scans arrived in that time.
        lifecycleScope.launch {
            // The first report comes five minutes after the screen is created. The loop ends when
            // the session's lifecycle scope is cancelled.
            var prev = WifiSource.freshScans
            while (true) {
                delay(300_000L)
                val now = WifiSource.freshScans
                NavHub.logEvent("Android Auto: свіжих сканувань Wi-Fi за 5 хв: ${now - prev}")
                prev = now
            }
        }
        return StatusScreen(carContext, this)
    }

    /** Attaches the speedometer if the permission has been granted; idempotent. */
    fun registerSpeed() {
        if (speedRegistered) return
        // Returns without setting the flag, so a later call can register once permission is
        // granted.
        if (!speedGranted()) return
        runCatching {
            val mgr = carContext.getCarService(CarContext.HARDWARE_SERVICE) as CarHardwareManager
            val exec = carContext.mainExecutor
            mgr.carInfo.addSpeedListener(exec, speedListener)
            // Set only after addSpeedListener returns, so a failed add leaves registration open to
            // retry.
            speedRegistered = true
            // The same hardware manager also provides the car's location fixes; a failure
            // here does not affect the speed listener.
            runCatching {
                mgr.carSensors.addCarHardwareLocationListener(CarSensors.UPDATE_RATE_NORMAL, exec, locationListener)
            }
            NavHub.logEvent("Android Auto: швидкість авто підключено")
        }.onFailure { NavHub.logEvent("Android Auto: швидкість авто недоступна (${it.javaClass.simpleName})") }
    }

    fun speedGranted() = carContext.checkSelfPermission("com.google.android.gms.permission.CAR_SPEED") ==
        PackageManager.PERMISSION_GRANTED

    /** The reading's value if its status is success, else null. */
    private fun value(v: CarValue<Float>): Float? =
        if (v.status == CarValue.STATUS_SUCCESS) v.value else null
}
