package ua.zalneria.nav.engine

import java.io.File
import kotlinx.coroutines.flow.update
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ua.zalneria.core.fusion.NavMode
import ua.zalneria.core.fusion.NavState
import ua.zalneria.core.geo.Geo
import ua.zalneria.core.geo.LatLon
import ua.zalneria.core.integrity.GnssIntegrity
import ua.zalneria.core.integrity.IntegrityReport
import ua.zalneria.core.motion.MotionMode
import ua.zalneria.core.route.ManeuverType
import ua.zalneria.core.route.TestGraph
import ua.zalneria.core.search.EntryKind
import ua.zalneria.core.search.SearchHit

/** Navigation over TestGraph's 3×3 street grid, written into Navigation.dir as ua-car.graph. */
@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    private val ui get() = Navigation.ui.value
    private val start = at(0, 0, 0.0006)
    private val dest = at(2, 2, -0.0006)

    private fun at(r: Int, c: Int, dLon: Double, dLat: Double = 0.0) =
        TestGraph.pos(r, c).let { LatLon(it.lat + dLat, it.lon + dLon) }

    private fun state(p: LatLon, t: Long, speed: Double? = null) = NavState(
        t, p, 5.0, null, speed, true, headingRad = null, headingSigmaRad = null, navMode = NavMode.NORMAL,
        motion = MotionMode.VEHICLE, integrity = IntegrityReport(GnssIntegrity.TRUSTED, emptyList(), 5.0),
        lastTrustedPos = p, lastTrustedT = t, lastCorrectionSource = null, lastCorrectionT = null,
        stepLengthM = 0.7, stepCalibrations = 0, magOffsetKnown = false,
    )

    /** One hub tick as the tick loop runs it: the state is published, then Navigation follows it. */
    private fun tick(s: NavState) {
        NavHub._state.value = s
        Navigation.onTick(s, GuidanceState(s, null, null, AndroidDecision.SELECTED), null, false, true)
    }

    private fun until(what: String, cond: () -> Boolean) {
        repeat(500) { if (cond()) return; Thread.sleep(20) }
        fail("timed out: $what")
    }

    private fun routeTo(p: LatLon) {
        NavHub._state.value = state(start, 1_000)
        Navigation.setDestination(SearchHit(EntryKind.PLACE, "ціль", "", "", p, "", null))
        until("route") { !ui.routing && ui.route != null }
    }

    @Before fun load() {
        Navigation.setDestination(null)
        Navigation.closures.clear()
        TestGraph.write(File(Navigation.dir(RuntimeEnvironment.getApplication()), "ua-car.graph"))
        Navigation.load(RuntimeEnvironment.getApplication(), reason = "тест")
        until("graph") { !Navigation.loadWaiting.get() && !Navigation.loadLock.isLocked && ui.graphLoaded }
    }

    @Test fun routeThenOffRouteReroutesAndArrivalClears() {
        routeTo(dest)
        val route = ui.route!!
        assertEquals(ManeuverType.DEPART, route.maneuvers.first().type)
        assertEquals(ManeuverType.ARRIVE, route.maneuvers.last().type)
        assertTrue(route.maneuvers.any { it.type == ManeuverType.LEFT || it.type == ManeuverType.RIGHT })
        assertTrue(route.timeS > 0)

        Navigation._ui.update { it.copy(navigating = true) }
        tick(state(start, 2_000, 10.0))
        val p = ui.progress!!
        assertTrue(p.remainingM > 500 && p.remainingS > 0 && p.offRouteM < 10)

        // Along row 1, away from the route: confirmed after 4 s outside, then replanned from there.
        val off = at(1, 0, 0.0015)
        val reroutes = ui.rerouteCount
        for (t in 3_000L..9_000L step 1_000L) tick(state(off, t, 10.0))
        until("reroute") { !ui.routing && ui.route !== route }
        assertEquals(reroutes + 1, ui.rerouteCount)
        assertTrue(ui.navigating)
        assertTrue(Geo.distance(ui.route!!.points.first(), off) < 50)

        tick(state(ui.route!!.points.last(), 10_000, 2.0))
        assertTrue(ui.arrived)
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
