/*
 * Runs the whole app under Robolectric with native graphics. It grants fine location, starts
 * MainActivity, and builds the NavService that the activity started. It then feeds the optional
 * track as one GNSS fix per second while advancing the main looper. Afterwards it prints the
 * stored events and the map's position marker, and saves the screen as target/start-app.png.
 */
package ua.zalneria.nav

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.LocationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.maplibre.android.style.sources.GeoJsonSource
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ua.zalneria.nav.engine.NavHub
import ua.zalneria.nav.service.Hub
import ua.zalneria.nav.service.NavService
import ua.zalneria.nav.ui.MainActivity

/**
 * Starts the app in Robolectric (README "Start the app"); not a test, so `mvn test` skips it:
 * `mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dzalneria.run.seconds=20 [-Dzalneria.track=file]`.
 * The track file holds `lat,lon` lines, fed as one GNSS fix a second.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test fun run() {
        val app = ApplicationProvider.getApplicationContext<NavApp>()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Drains started-service intents until it reaches the one for NavService.
        val service = generateSequence { shadowOf(app).nextStartedService }
            .firstOrNull { it.component?.className == NavService::class.java.name }
        val svc = Robolectric.buildService(NavService::class.java, service).create().startCommand(0, 1).get()
        // Each non-blank line is split on commas into doubles. With no property set, the track is
        // empty.
        val track = System.getProperty("zalneria.track")?.let { f ->
            File(f).readLines().filter { it.isNotBlank() }.map { l -> l.split(',').map { it.trim().toDouble() } }
        }.orEmpty()
        val lm = shadowOf(svc.getSystemService(LocationManager::class.java))
        val seconds = System.getProperty("zalneria.run.seconds", "20").toInt()
        for (s in 0 until seconds) {
            // Past the track's end, the last point repeats. An empty track gives index -1, so
            // getOrNull yields null and no fix is sent.
            track.getOrNull(minOf(s, track.size - 1))?.let { (lat, lon) -> lm.simulateLocation(Hub.gpsFix(lat, lon)) }
            // Looper time advances one simulated second, and the real sleep gives threads outside
            // the looper the same second.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            Thread.sleep(1000)
        }
        // The events query is a suspend call, so runBlocking waits for it.
        runBlocking { NavHub.db.events().all() }.forEach { println("event ${Instant.ofEpochMilli(it.wallTime)} ${it.text}") }
        val view = activity.window.decorView
        // The map view stand-in draws nothing, so the map's position marker is printed.
        val marker = Hub.map(activity)?.style?.getSourceAs<GeoJsonSource>("position")?.querySourceFeatures(null)
        println("map marker: " + (marker?.joinToString { it.toJson() } ?: "no map style loaded"))
        val png = File("target/start-app.png")
        // The bitmap matches the decor view's size; the view is drawn into it and written as a
        // PNG.
        Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            .also { view.draw(Canvas(it)) }.let { b -> png.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        println("screen saved to ${png.absolutePath}")
    }
}
