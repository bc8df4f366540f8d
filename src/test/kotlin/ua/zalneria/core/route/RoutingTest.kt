/*
 * Tests routing on the 3×3 street grid that TestGraph writes into a temporary file. Points are
 * snapped onto the graph by Router, routed, and then turned by RouteBuilder into arcs, maneuvers,
 * limits and bumps. ConstrainedRouter wraps a Router and takes closures as predicates: edge
 * closures first, then an optional arc ban. Alternatives finds a second route and names it after a
 * settlement. Each test opens its own graph file, so the tests share no state.
 */
package ua.zalneria.core.route

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import ua.zalneria.core.geo.LatLon

class RoutingTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Each call writes a fresh file under the TemporaryFolder rule. The step scales the grid, so
     * pos and near must be given the same step.
     */
    private fun graph(step: Double = 0.002) = RoadGraph.open(TestGraph.write(tmp.newFile(), step))
    /**
     * Moves a vertex east by dLon degrees, or west if dLon is negative. At the default step,
     * 0.0003 is a tenth of the 0.003 column spacing, so the snapped point lies on the edge beside
     * the vertex rather than on the vertex itself.
     */
    private fun near(r: Int, c: Int, dLon: Double, step: Double = 0.002) =
        TestGraph.pos(r, c, step).let { LatLon(it.lat, it.lon + dLon) }

    @Test fun routeTurnsLeftWithLanesLimitsAndBump() {
        val g = graph()
        val router = Router(g)
        val from = router.snap(near(1, 0, 0.0003))!!
        // 0.0015 is three quarters of a 0.002 row north of vertex (1,1). That lands on vertical
        // edge 6+1*2+1 = 9, which runs from vertex 4 to vertex 7.
        val to = router.snap(TestGraph.pos(1, 1).let { LatLon(it.lat + 0.0015, it.lon) })!!
        val route = RouteBuilder(g).build(router.route(from, to)!!)
        // Edge 2 is eastbound way 1 from vertex 3 to 4, and edge 9 runs north on way 4. Turning
        // from east to north at vertex 4 is the LEFT maneuver.
        assertEquals(listOf(RouteArc(2, 0), RouteArc(9, 0)), route.arcs)
        assertEquals(listOf(ManeuverType.DEPART, ManeuverType.LEFT, ManeuverType.ARRIVE), route.maneuvers.map { it.type })
        val left = route.maneuvers[1]
        assertEquals("вулиця Центральна", left.road)
        assertEquals(RoadClass.PRIMARY, left.roadClass)
        assertEquals(listOf(listOf("left"), listOf("through"), listOf("through", "right")), left.lanes.map { it.arrows })
        assertEquals(listOf(true, false, false), left.lanes.map { it.valid })
        // One limit per arc. Way 1 stores 60 km/h; way 4 stores no maxspeed, so its 50 comes with
        // false.
        assertEquals(listOf(SpeedLimit(60, true), SpeedLimit(50, false)), route.arcLimit)
        // The bump sits 4/5 along edge 2, and the start is snapped a tenth of the way along, so
        // the route passes over it.
        assertEquals(1, route.bumps.size)
    }

    @Test fun aRouteJoinedAtAViaPointArrivesOnlyAtItsEnd() {
        val g = graph()
        val router = Router(g)
        val (a, via, b) = listOf(near(0, 0, 0.0003), near(1, 1, 0.0003), near(2, 2, -0.0003)).map { router.snap(it)!! }
        // The two legs share the snapped via point, so concat joins them end to start.
        val joined = RouteBuilder(g).build(router.route(a, via)!!).concat(RouteBuilder(g).build(router.route(via, b)!!))
        assertEquals(listOf(ManeuverType.DEPART), joined.maneuvers.filter { it.type == ManeuverType.DEPART }.map { it.type })
        assertEquals(joined.maneuvers.size - 1, joined.maneuvers.indexOfFirst { it.type == ManeuverType.ARRIVE })
    }

    @Test fun constrainedRouterHonoursClosuresAndArcBans() {
        val g = graph()
        val cr = ConstrainedRouter(Router(g))
        val from = cr.r.snap(near(0, 0, 0.0003))!!
        val to = cr.r.snap(near(2, 2, -0.0003))!!
        fun edges(r: Router.Result?) = r!!.arcs.map { it.edge }
        // Unrestricted route: edge 0 (vertex 0→1), edge 8 (1→4), edge 9 (4→7), then edge 5 toward
        // the target on row 2.
        assertEquals(listOf(0, 8, 9, 5), edges(cr.route(from, to, { false })))
        assertTrue(9 !in edges(cr.route(from, to, { it == 9 })))
        // an arc ban holds one direction only: northbound 8 is closed, so the route leaves col 1
        assertTrue(8 !in edges(cr.route(from, to, { false }, { it == 8 * 2 })))
        // the target edge cut off on all sides
        assertNull(cr.route(from, to, { it == 4 || it == 9 || it == 11 }))
    }

    @Test fun alternativeAvoidsTheMiddleAndIsLabelledVia() {
        // At step 0.1 the offset of 0.015 is again 15% of the step, the same fraction as 0.0003 at
        // 0.002. The grid just becomes about 11 km per row.
        val step = 0.1
        val g = graph(step)
        val cr = ConstrainedRouter(Router(g))
        val from = cr.r.snap(near(0, 0, 0.015, step))!!
        val to = cr.r.snap(near(2, 2, -0.015, step))!!
        val best = cr.r.route(from, to)!!
        val alt = Alternatives.alternative(cr, from, to, best)
        assertNotNull(alt)
        assertTrue(9 !in alt!!.arcs.map { it.edge })
        val b = RouteBuilder(g)
        // The town lies 0.03° of longitude west of vertex (1,2). The lambda hands the same town
        // back for every lookup, so the label depends only on viaLabel choosing it.
        val town = Alternatives.Settlement("Бориспіль", TestGraph.pos(1, 2, step).let { LatLon(it.lat, it.lon - 0.03) }, 2, 60_000)
        assertEquals("Бориспіль", Alternatives.viaLabel(g, b.build(alt), listOf(b.build(best))) { _, _ -> listOf(town) })
    }
}
