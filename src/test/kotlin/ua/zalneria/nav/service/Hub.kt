package ua.zalneria.nav.service

import android.Manifest
import android.app.Activity
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ua.zalneria.nav.data.AppDb
import ua.zalneria.nav.data.Prefs
import ua.zalneria.nav.engine.NavHub

/** Test kit: NavHub set up as NavApp does, waiting on it, and its recording of what reached it. */
object Hub {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    fun init() = NavHub.init(app, AppDb.create(app), Prefs(app))

    fun <T> await(get: () -> T?): T {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            get()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** Waits until what was handed to the hub's thread so far has run. */
    fun drain() = runBlocking { withContext(NavHub.scope.coroutineContext) {} }

    /** The measurement lines that NavHub records while [block] and [until] run. */
    fun recorded(until: (List<String>) -> Boolean = { true }, block: () -> Unit): List<String> {
        NavHub.setRecording(true)
        val f = File(await { NavHub.diag.value.recordingFile })
        block()
        await { drain(); NavHub.recorder!!.flush(); f.readLines().takeIf(until) }
        NavHub.setRecording(false)
        drain()
        return f.readLines()
    }

    /** The map of [activity]'s map view, which the MapLibre stand-in hands over on the main looper. */
    fun map(activity: Activity): MapLibreMap? {
        fun find(v: View): MapView? = v as? MapView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        var map: MapLibreMap? = null
        find(activity.window.decorView)?.getMapAsync { map = it }
        shadowOf(Looper.getMainLooper()).idle()
        return map
    }

    fun gpsFix(lat: Double, lon: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lon; accuracy = 5f
        time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }
}

/** The nav tests' base: Robolectric with a plain Application, location granted, NavHub set up. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
abstract class HubTest {
    protected val scope = MainScope()

    @Before fun initHub() {
        shadowOf(Hub.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        Hub.init()
    }

    @After fun closeHub() { scope.cancel(); NavHub.db.close() }
}
