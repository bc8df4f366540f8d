package ua.zalneria.nav.engine

import android.app.Application
import android.content.Context
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import kotlinx.coroutines.flow.update
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import ua.zalneria.core.geo.Geo
import ua.zalneria.core.geo.LatLon
import ua.zalneria.core.model.GnssFix
import ua.zalneria.core.route.ManeuverType
import ua.zalneria.core.route.TestGraph
import ua.zalneria.core.search.EntryKind
import ua.zalneria.core.search.SearchHit
import ua.zalneria.nav.data.AppDb
import ua.zalneria.nav.data.Prefs

/**
 * Navigation as the hub drives it: GNSS fixes go into NavHub, whose tick loop calls
 * Navigation.onTick. The road graph is TestGraph's 3×3 street grid in Navigation.dir.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NavigationTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val ui get() = Navigation.ui.value
    private val start = at(0, 0, 0.0006)
    private val dest = at(2, 2, -0.0006)

    private fun at(r: Int, c: Int, dLon: Double, dLat: Double = 0.0) =
        TestGraph.pos(r, c).let { LatLon(it.lat + dLat, it.lon + dLon) }

    private fun until(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) { check(System.currentTimeMillis() < end) { "timed out: $what" }; Thread.sleep(20) }
    }

    /** Drives from [a] to [b] at 20 m/s, one fix a second of the device clock, each taken by a tick. */
    private fun drive(a: LatLon, b: LatLon) {
        val n = (Geo.distance(a, b) / 20.0).toInt().coerceAtLeast(1)
        for (i in 0..n) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
            val p = LatLon(a.lat + (b.lat - a.lat) * i / n, a.lon + (b.lon - a.lon) * i / n)
            NavHub.submit(GnssFix(SystemClock.elapsedRealtime(), p, 5.0, 20.0, 1.0, Geo.bearing(a, b), 0.1))
            until("tick") { NavHub.state.value?.t == SystemClock.elapsedRealtime() }
        }
    }

    private fun routeTo(p: LatLon) {
        NavHub.submit(GnssFix(SystemClock.elapsedRealtime(), start, 5.0, 0.0))
        until("position") { NavHub.state.value?.pos?.let { Geo.distance(it, start) < 10 } == true }
        Navigation.setDestination(SearchHit(EntryKind.PLACE, "ціль", "", "", p, "", null))
        until("route") { !ui.routing && ui.route != null }
    }

    @Before fun setUp() {
        NavHub.init(ctx, AppDb.create(ctx), Prefs(ctx))
        Navigation.setDestination(null)
        TestGraph.write(File(Navigation.dir(ctx), "ua-car.graph"))
        Navigation.load(ctx, reason = "тест")
        until("graph") { !Navigation.loadWaiting.get() && !Navigation.loadLock.isLocked && ui.graphLoaded }
    }

    @After fun tearDown() = NavHub.db.close()

    @Test fun routeThenOffRouteReroutesAndArrivalClears() {
        routeTo(dest)
        val route = ui.route!!
        assertEquals(ManeuverType.DEPART, route.maneuvers.first().type)
        assertEquals(ManeuverType.ARRIVE, route.maneuvers.last().type)
        assertTrue(route.maneuvers.any { it.type == ManeuverType.LEFT || it.type == ManeuverType.RIGHT })
        assertTrue(route.timeS > 0)

        Navigation._ui.update { it.copy(navigating = true) }
        val reroutes = ui.rerouteCount
        // West to the corner, then north up column 0, off the route (row 0, then column 1).
        drive(start, at(0, 0, 0.0))
        val p = ui.progress!!
        assertTrue(p.remainingM > 500 && p.remainingS > 0)
        drive(at(0, 0, 0.0), at(2, 0, 0.0))
        until("reroute") { !ui.routing && ui.rerouteCount > reroutes }
        assertTrue(ui.navigating)
        assertTrue(Geo.distance(ui.route!!.points.first(), NavHub.state.value!!.pos!!) < 50)

        ui.route!!.points.zipWithNext { a, b -> drive(a, b) }
        until("arrival") { ui.arrived }
        assertFalse(ui.navigating)
        assertNull(ui.destination)
        assertNull(ui.route)
    }

    @Test fun closureOnRouteIsAvoidedAndClosuresExportImportClear() {
        routeTo(dest)
        val route = ui.route!!
        // A closure in the middle of edge 9 (column 1, rows 1-2), which the direct route takes.
        val closure = at(1, 1, 0.0, 0.001)
        assertTrue(route.arcs.any { it.edge == 9 })
        Navigation.addClosure(closure)
        until("detour") { !ui.routing && ui.route !== route && ui.closures.size == 1 }
        assertTrue(ui.route!!.arcs.none { it.edge == 9 })

        val text = Navigation.exportClosures()
        Navigation.clearClosures()
        until("cleared") { ui.closures.isEmpty() }
        Navigation.importClosures(text)
        until("imported") { ui.closures.size == 1 }
        assertTrue(Geo.distance(ui.closures[0], closure) < 0.01)
    }
}
