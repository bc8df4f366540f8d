/*
 * Drives NavService through Robolectric's service controller. The tests check its foreground
 * notification, its response to a GNSS fix, its sleep after stillness, its wake on significant
 * motion and its stop action. The MotionSensors shadow keeps the trigger listener the service arms
 * in a companion field, where a test can fire it. Each test destroys the service at the end.
 */
package ua.zalneria.nav.service

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.TriggerEventListener
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import java.time.Duration
import kotlin.math.abs
import kotlinx.coroutines.flow.update
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSensorManager
import ua.zalneria.nav.R
import ua.zalneria.nav.engine.NavHub
import ua.zalneria.nav.engine.Navigation
import ua.zalneria.nav.service.Hub.app
import ua.zalneria.nav.service.Hub.await

/**
 * The MotionSensors shadow replaces SensorManager for every test in this class.
 */
@Config(shadows = [MotionSensors::class])
class NavServiceTest : HubTest() {
    /**
     * Navigation._ui is shared object state, so each test starts from not navigating with no
     * destination.
     */
    @Before fun notNavigating() {
        Navigation._ui.update { it.copy(navigating = false, destination = null) }
    }

    /**
     * Creates the service and delivers one start command with start id 1.
     */
    private fun start() = Robolectric.buildService(NavService::class.java).create().startCommand(0, 1)

    /**
     * The text a notification shows, taken from EXTRA_TEXT.
     */
    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test fun startsInTheForegroundAndFollowsAGnssFix() {
        val c = start()
        val svc = c.get()
        val starting = svc.getString(R.string.notif_starting)
        // Right after start, the foreground notification shows the starting text.
        assertEquals(starting, shadowOf(svc).lastForegroundNotification.text())
        assertTrue(NavHub.running.value)
        val lm = shadowOf(svc.getSystemService(LocationManager::class.java))
        // The fix is re-sent on every poll until NavHub's position lies within 1e-3 degrees of its
        // longitude.
        await { lm.simulateLocation(Hub.gpsFix(50.45, 30.52)); NavHub.state.value?.pos?.takeIf { abs(it.lon - 30.52) < 1e-3 } }
        val nm = shadowOf(svc.getSystemService(NotificationManager::class.java))
        // Notification 1 is expected to leave the starting text once a fix has come in.
        await { nm.getNotification(1)?.text()?.takeIf { it != starting } }
        c.destroy() // its status updates would go on into the next test
    }

    @Test fun stillnessSleepsMotionWakesAndStopStops() {
        val c = start()
        // A significant-motion sensor is added so the service has one to arm while it sleeps.
        shadowOf(c.get().getSystemService(SensorManager::class.java))
            .addSensor(ShadowSensor.newInstance(Sensor.TYPE_SIGNIFICANT_MOTION))
        NavHub.stillSinceMs = SystemClock.elapsedRealtime()
        // Stillness is marked as starting now, and the clock then moves 6 minutes on, which is
        // expected to put the service to sleep.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6))
        assertTrue(NavHub.sleeping.value)
        val nm = shadowOf(c.get().getSystemService(NotificationManager::class.java))
        assertEquals(c.get().getString(R.string.notif_sleeping), nm.getNotification(1).text())
        // Firing the held listener wakes the service; the trigger is then released, which clears
        // armed.
        MotionSensors.armed!!.onTrigger(null)
        assertFalse(NavHub.sleeping.value)
        assertFalse(nm.getNotification(1).text() == c.get().getString(R.string.notif_sleeping))
        assertEquals(null, MotionSensors.armed)
        // ACTION_STOP arrives as start id 3, and the service is expected to stop itself.
        c.withIntent(Intent(app, NavService::class.java).setAction(NavService.ACTION_STOP)).startCommand(0, 3)
        assertTrue(shadowOf(c.get()).isStoppedBySelf)
        c.destroy()
        // After destroy, NavHub no longer reports running.
        assertFalse(NavHub.running.value)
    }
}

/** Robolectric's SensorManager arms no trigger sensor: this one holds the significant-motion listener. */
@Implements(SensorManager::class)
class MotionSensors : ShadowSensorManager() {
    /**
     * Keeps the listener and reports success, so the service treats the trigger as armed.
     */
    @Implementation fun requestTriggerSensor(l: TriggerEventListener, s: Sensor) = true.also { armed = l }
    /**
     * Reports success and clears the held listener.
     */
    @Implementation fun cancelTriggerSensor(l: TriggerEventListener, s: Sensor) = true.also { armed = null }
    companion object { var armed: TriggerEventListener? = null }
}
