/*
 * Checks RerouteDecider, which decides per tick whether the vehicle is off its route, confirmed
 * off it, or on a parallel road. It also checks RerouteGuard, which spaces out reroute attempts
 * more widely while new routes keep missing. The decider is ticked with increasing times against
 * one route object, because its confirmation timer lives across calls.
 */
package ua.zalneria.core.route

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import ua.zalneria.core.geo.LatLon
import ua.zalneria.core.geo.LocalFrame

class RerouteTest {
    /**
     * A point m metres east of a fixed origin.
     */
    private fun at(m: Double) = LocalFrame(LatLon(50.45, 30.52)).fromEnu(m, 0.0)

    @Test fun offRouteIsConfirmedAfterFourSeconds() {
        val d = RerouteDecider()
        val route = Any()
        // By default each tick is 80 m off the line, with no yaw and a ratio of 2.0.
        fun tick(t: Long, m: Double, off: Double = 80.0, yaw: Double? = null, ratio: Double = 2.0) =
            d.tick(t, route, at(m), off, 10.0, 40.0, true, yaw, 90.0, ratio, true)
        assertFalse(tick(0, 0.0).outside)           // a new route is never outside at once
        assertTrue(tick(1000, 100.0).outside)
        assertFalse(tick(5000, 140.0).confirmed)    // exactly 4 s is not yet confirmed
        assertTrue(tick(5500, 145.0).confirmed)
        // With the ratio at 0.5, the off-route state is no longer confirmed.
        assertFalse(tick(6000, 150.0, ratio = 0.5).confirmed)
        // running 45 m beside the line on the route's bearing reads as a parallel road
        val parallel = tick(12_000, 200.0, off = 45.0, yaw = 95.0)
        assertTrue(parallel.parallel)
        assertFalse(parallel.outside)
    }

    @Test fun guardBacksOffWhileRoutesKeepMissing() {
        val g = RerouteGuard()
        val r = List(7) { Any() }
        // The first route is not allowed and starts a 10 s gap.
        assertFalse(g.allow(r[0], at(0.0), 100.0, 10.0))
        assertEquals(10_000L, g.gapMs())
        for (i in 1..6) g.allow(r[i], at(0.0), 100.0, 10.0)
        // Six more routes that keep missing widen the gap to 180 s.
        assertEquals(180_000L, g.gapMs())
        // With a first argument of 200 instead of 100, the gap is 15 s.
        assertEquals(15_000L, g.gapMs(200.0, 10.0))
        // Moving 30 m is not enough to allow the same route again; moving 60 m is.
        assertFalse(g.allow(r[6], at(30.0), 100.0, 10.0))
        assertTrue(g.allow(r[6], at(60.0), 100.0, 10.0))
        g.allow(r[6], at(60.0), 10.0, 10.0)
        // A call with 10.0 as its third argument resets the gap to 10 s.
        assertEquals(10_000L, g.gapMs())
    }
}
