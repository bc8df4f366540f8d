/*
 * Builds the test grid at 0.004 spacing with a truck limit record near edge 0, submits a position
 * near node (0,0) and sets a destination near node (0,2). The car route must use edge 0. After the
 * truck is chosen in the vehicle settings, a new route object must appear that avoids that edge.
 */
package ua.zalneria.nav.ui

import android.os.SystemClock
import java.io.File
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import ua.zalneria.core.geo.Geo
import ua.zalneria.core.geo.LatLon
import ua.zalneria.core.model.GnssFix
import ua.zalneria.core.route.TestGraph
import ua.zalneria.core.search.EntryKind
import ua.zalneria.core.search.SearchHit
import ua.zalneria.nav.R
import ua.zalneria.nav.engine.NavHub
import ua.zalneria.nav.engine.Navigation

class VehicleSettingsTest : ScreenTest() {
    /**
     * A point dLat and dLon degrees off grid node (r, c), at this test's 0.004 spacing.
     */
    private fun at(r: Int, c: Int, dLat: Double, dLon: Double) =
        TestGraph.pos(r, c, 0.004).let { LatLon(it.lat + dLat, it.lon + dLon) }

    /** Street grid of TestGraph at twice its spacing; a 1 m clearance sits on edge 0, (0,0)→(0,1). */
    @Test fun choosingTheTruckReroutesAroundItsLimits() {
        val d = Navigation.dir(ctx)
        TestGraph.write(File(d, "ua-car.graph"), 0.004)
        // The limit record sits 0.0005 degrees west of node (0,1), the spot the KDoc places on
        // edge 0.
        at(0, 1, 0.0, -0.0005).let { File(d, "ua.trucks").writeText("${it.lat}\t${it.lon}\t-1\t1.0\t\t\t\t\t\t\tміст\n") }
        Navigation.load(ctx, reason = "тест")
        // Waits for the load lock to be released as well as the graph flag, so the load has
        // finished before the position comes.
        await { Navigation.ui.value.graphLoaded.takeIf { it && !Navigation.loadLock.isLocked } }
        val start = at(0, 0, 0.0006, 0.0)
        NavHub.submit(GnssFix(SystemClock.elapsedRealtime(), start, 5.0, 0.0))
        // Waits until NavHub's state lies within 10 m of the start before a destination is set.
        await { NavHub.state.value?.pos?.takeIf { Geo.distance(it, start) < 10 } }
        Navigation.setDestination(SearchHit(EntryKind.PLACE, "ціль", "", "", at(0, 2, 0.0, -0.0006), "", null))
        val car = await { Navigation.ui.value.takeIf { !it.routing }?.route }
        assertTrue(car.arcs.any { it.edge == 0 })

        show { SettingsScreen() }
        click(R.string.veh_sec)
        click(R.string.veh_truck)
        // Uses an identity check, so only a newly built route passes and the earlier car route is
        // rejected.
        val truck = await { Navigation.ui.value.takeIf { !it.routing }?.route?.takeIf { it !== car } }
        assertFalse(truck.arcs.any { it.edge == 0 })
    }
}
