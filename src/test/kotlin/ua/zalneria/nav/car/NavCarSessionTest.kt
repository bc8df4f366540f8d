/*
 * Drives the car session through androidx.car.app testing. A TestCarContext gets a stubbed
 * CarHardwareManager, built from dynamic proxies, and the app's car service session moves to
 * CREATED. The StatusScreen rows are read while NavHub is not running, then again after a GNSS fix
 * and a car speed reading arrive. HubTest supplies app, await and recorded.
 */
package ua.zalneria.nav.car

import android.content.Intent
import android.os.SystemClock
import androidx.car.app.ScreenManager
import androidx.car.app.hardware.CarHardwareManager
import androidx.car.app.hardware.common.CarValue
import androidx.car.app.hardware.common.OnCarDataAvailableListener
import androidx.car.app.hardware.info.CarInfo
import androidx.car.app.hardware.info.CarSensors
import androidx.car.app.hardware.info.Speed
import androidx.car.app.model.PaneTemplate
import androidx.car.app.testing.SessionController
import androidx.car.app.testing.TestCarContext
import androidx.lifecycle.Lifecycle
import java.lang.reflect.Proxy
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import ua.zalneria.core.geo.LatLon
import ua.zalneria.core.model.GnssFix
import ua.zalneria.nav.R
import ua.zalneria.nav.engine.NavHub
import ua.zalneria.nav.service.Hub
import ua.zalneria.nav.service.HubTest
import ua.zalneria.nav.service.Hub.app
import ua.zalneria.nav.service.Hub.await
import ua.zalneria.nav.service.NavService

/**
 * The car host's part, with app-testing's stand-in for it: the app's car service creates its
 * session, the host asks the StatusScreen for its template, and the rows are printed.
 * Run: `mvn -B test -Dtest=NavCarSessionTest`.
 */
class NavCarSessionTest : HubTest() {
    /**
     * Filled when the stubbed CarInfo receives addSpeedListener; the test pushes readings through
     * it.
     */
    private var speed: OnCarDataAvailableListener<Speed>? = null

    /**
     * A reflection proxy implements interface c and sends every call to call with the method name
     * and arguments. Its return value must suit the method's return type.
     */
    private fun <T> stub(c: Class<T>, call: (String, Array<Any?>?) -> Any?): T =
        c.cast(Proxy.newProxyInstance(c.classLoader, arrayOf(c)) { _, m, a -> call(m.name, a) })

    /** The car's hardware: its speed listener is kept to feed it readings. */
    @Suppress("UNCHECKED_CAST")
    private fun hardware() = stub(CarHardwareManager::class.java) { name, _ ->
        if (name == "getCarSensors") stub(CarSensors::class.java) { _, _ -> null }
        else stub(CarInfo::class.java) { n, a -> if (n == "addSpeedListener") speed = a!![1] as OnCarDataAvailableListener<Speed>; null }
    }

    @Test fun statusScreenShowsNotRunningThenPositionAndSpeed() {
        shadowOf(app).grantPermissions("com.google.android.gms.permission.CAR_SPEED")
        // With the engine stopped, the first row shows the not-running text with no detail.
        NavHub.setRunning(false)
        val car = TestCarContext.createCarContext(app)
        car.overrideCarService(CarHardwareManager::class.java, hardware())
        val session = NavCarAppService().onCreateSession()
        SessionController(session, car, Intent()).moveToState(Lifecycle.State.CREATED)
        val screen = car.getCarService(ScreenManager::class.java).top
        fun rows() = (screen.onGetTemplate() as PaneTemplate).pane.rows
            .map { r -> "${r.title}: ${r.texts.joinToString()}".also(::println) }
        assertEquals(NavHub.str(R.string.car_not_running) + ": ", rows()[0])
        // Opening the screen started NavService.
        assertEquals(NavService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        NavHub.setRunning(true)
        // The fix is stamped after the clock has moved on by 1 s.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        NavHub.submit(GnssFix(SystemClock.elapsedRealtime(), LatLon(50.45, 30.52), 5.0))
        // Waits until guidance carries a position.
        await { NavHub.guidance.value?.position?.pos }
        // Collects lines until one starts with "VC|", while a 10 m/s speed reading is delivered.
        val lines = Hub.recorded({ l -> l.any { it.startsWith("VC|") } }) {
            speed!!.onCarDataAvailable(Speed.Builder().setRawSpeedMetersPerSecond(
                CarValue(10f, SystemClock.elapsedRealtime(), CarValue.STATUS_SUCCESS)).build())
        }
        assertTrue(lines.single { it.startsWith("VC|") }.endsWith("|10.0"))
        val (position, spd) = rows()
        assertTrue(position, position.contains("±"))
        // 10 m/s × 3.6 = 36 km/h.
        assertTrue(spd, spd.contains("36"))
    }
}
