/*
 * Checks the road-rule layers laid over a built route: speed cameras and the alert rule, default
 * speed limits by road class and flags, truck limits and priority signs. Each data set is parsed
 * from tab-separated rows placed at known offsets along edge 2 of the test graph. Items are
 * matched to a route built by snapping both ends.
 */
package ua.zalneria.core.route

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import ua.zalneria.core.geo.LatLon
import ua.zalneria.core.geo.LocalFrame

class RoadRulesTest {
    @get:Rule val tmp = TemporaryFolder()
    private val g by lazy { RoadGraph.open(TestGraph.write(tmp.newFile())) }
    /** [e] metres east and [n] north of vertex (1,0). */
    private fun at(e: Double, n: Double = 0.0) = LocalFrame(TestGraph.pos(1, 0)).fromEnu(e, n)
    /**
     * Tab-separated latitude and longitude, the leading columns of each data row.
     */
    private fun row(p: LatLon) = "${p.lat}\t${p.lon}"
    /**
     * Both ends are snapped to the graph before routing, so a point slightly off a road still
     * gives a route.
     */
    private fun route(a: LatLon, b: LatLon): Route {
        val r = Router(g)
        return RouteBuilder(g).build(r.route(r.snap(a)!!, r.snap(b)!!)!!)
    }

    @Test fun twoWayCameraAlertsAgainstItsBearing() {
        // columns: lat, lon, limit, bearing, both ways, id, confirmed
        val cams = SpeedCameras.parse(sequenceOf("#", row(at(200.0)) + "\t50\t90\t1\t7\t0", row(at(300.0)) + "\t50\t90\t0\t8\t1"))
        val westbound = route(at(400.0), at(20.0))
        // A westbound route from 400 m sees camera 7 about 200 m ahead. One-way camera 8 is not
        // reported.
        val alert = cams.alertOnRoute(westbound, 0.0, 15.0, 10.0)!!
        assertEquals(7, alert.id)
        assertFalse(alert.confirmed)
        assertEquals(200.0, alert.distM, 5.0)
        assertEquals(listOf(7), cams.camerasAhead(westbound, 0.0, 5000.0).map { it.id })
    }

    @Test fun cameraRuleWindowHoldAndHysteresis() {
        val far = CameraAhead(1, 800.0, 60, true)
        // Of the two cameras, the one at 300 m is chosen over the one at 800 m.
        assertEquals(2, CameraRule.decide(listOf(far, CameraAhead(2, 300.0, null, false)), 10.0, 10.0)!!.id)
        // At 10 m/s a camera 800 m away is still outside the alert window.
        assertNull(CameraRule.decide(listOf(far), 10.0, 10.0))
        // A previous alert for the same camera keeps it held at 800 m.
        assertEquals(1, CameraRule.decide(listOf(far), 10.0, 10.0, CameraAlert(1, true, 900.0, 60, true))!!.id)
        // A camera already 15 m behind is reported at distance 0 and marked not exact.
        val passed = CameraRule.decide(listOf(CameraAhead(3, -15.0, null, false)), 10.0, 10.0)!!
        assertEquals(0.0, passed.distM, 0.0)
        assertFalse(passed.exact)
        // exactAt is true only when the flag is true; null counts as false.
        assertTrue(CameraRule.exactAt(320.0, true))
        assertFalse(CameraRule.exactAt(320.0, null))
    }

    @Test fun defaultSpeedLimits() {
        assertEquals(20, defaultSpeedLimit(RoadClass.LIVING_STREET, 0x2000))
        assertEquals(50, defaultSpeedLimit(RoadClass.RESIDENTIAL, RoadGraph.W_URBAN))
        assertEquals(130, defaultSpeedLimit(RoadClass.MOTORWAY, 0))
        // Trunk roads get 110 with flag 1 and 90 without it.
        assertEquals(110, defaultSpeedLimit(RoadClass.TRUNK, 1))
        assertEquals(90, defaultSpeedLimit(RoadClass.TRUNK, 0))
        // No default exists for a primary link, or when the limit is flagged unsure.
        assertNull(defaultSpeedLimit(RoadClass.PRIMARY_LINK, 0))
        assertNull(defaultSpeedLimit(RoadClass.PRIMARY, RoadGraph.W_LIMIT_UNSURE))
    }

    @Test fun truckLimitsAlongRoute() {
        // columns: lat, lon, bearing, height, weight, axle, width, length, ban, kind, name
        val limits = TruckLimits.parse(sequenceOf(
            row(at(100.0)) + "\t90\t3.5\t\t\t\t\t\t\tміст",
            row(at(250.0)) + "\t0\t\t10\t\t\t\t\t\t",       // faces across the road
            row(at(150.0, 120.0)) + "\t-1\t\t7.5\t\t\t\t\t\t", // on no road
        ))
        // A truck 4 m high and 20 t on a route from 20 m meets only the 3.5 m bridge, about 80 m
        // along. The weight items are not reported: one faces across the road and the other is on
        // no road.
        val found = limits.alongRoute(route(at(20.0), at(400.0)), TruckProfile(heightM = 4.0, weightT = 20.0), Snapper(g))
        assertEquals(listOf("міст"), found.map { it.second.name })
        assertEquals(80.0, found[0].first, 5.0)
        assertEquals(TruckLimits.Reason.HEIGHT, found[0].third)
        // A row with N in the ban column blocks any truck as BANNED.
        val banned = TruckLimits.parse(sequenceOf("50.0\t30.0\t\t3.0\t\t\t\t\tN\t\t")).items[0]
        assertEquals(TruckLimits.Reason.BANNED, banned.blocks(TruckProfile(heightM = 4.0)))
        // An undirected item with only a ban is reported too.
        val ban = TruckLimits.parse(sequenceOf(row(at(300.0)) + "\t-1\t\t\t\t\t\tN\t\tзаборона"))
        assertEquals(listOf(TruckLimits.Reason.BANNED), ban.alongRoute(route(at(20.0), at(400.0)), TruckProfile(), Snapper(g)).map { it.third })
    }

    @Test fun prioritySignsOnOwnAndCrossingApproach() {
        // A route that turns left at vertex (1,1) and runs 150 m north.
        val leftTurn = route(at(20.0), LocalFrame(TestGraph.pos(1, 1)).fromEnu(0.0, 150.0))
        val own = PrioritySigns.parse(sequenceOf(row(at(200.0)) + "\tG")).forRoute(leftTurn, g)
        assertEquals(listOf(Priority.GIVE_WAY), own.map { it.kind })
        // The give-way sign at 200 m is placed where the route leaves its first arc, at the turn,
        // not at the sign's own point.
        assertEquals(leftTurn.cumM[leftTurn.segArc.indexOfLast { it == 0 } + 1], own[0].atM, 0.0)
        val crossing = PrioritySigns.parse(sequenceOf(row(at(228.0)) + "\tS"))   // on edge 3, 15 m past the turn
        // A stop sign on the crossing street means the route's own approach has priority.
        assertEquals(listOf(Priority.MAIN), crossing.forRoute(leftTurn, g).map { it.kind })
    }
}
