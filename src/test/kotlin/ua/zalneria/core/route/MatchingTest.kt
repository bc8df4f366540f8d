/*
 * Checks map matching, route following and road memory on the small test road graph. MapMatcher is
 * stepped with NavStates moving east along edge 2 and emits road constraints and bump anchors.
 * RouteFollow tracks distance along a built route inside a corridor. RoadMemory learns per-edge
 * travel time and a texture fingerprint over two passes, is saved and reloaded, and then corrects
 * a position that lags the truth.
 */
package ua.zalneria.core.route

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import ua.zalneria.core.fusion.NavMode
import ua.zalneria.core.fusion.NavState
import ua.zalneria.core.geo.Geo
import ua.zalneria.core.geo.LatLon
import ua.zalneria.core.geo.LocalFrame
import ua.zalneria.core.integrity.GnssIntegrity
import ua.zalneria.core.integrity.IntegrityReport
import ua.zalneria.core.model.AlongTrackFix
import ua.zalneria.core.model.LandmarkFix
import ua.zalneria.core.model.RoadConstraint
import ua.zalneria.core.model.SpeedObs
import ua.zalneria.core.motion.MotionMode
import java.util.Random

class MatchingTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Lazy, so the graph file is created after the TemporaryFolder rule has set up its folder.
     */
    private val g by lazy { RoadGraph.open(TestGraph.write(tmp.newFile())) }
    /** [m] metres east of vertex (1,0) along edge 2. */
    private fun east(m: Double) = LocalFrame(TestGraph.pos(1, 0)).fromEnu(m, 0.0)

    /**
     * A trusted state at 10 m/s heading π/2, consistent with moving east along edge 2.
     */
    private fun state(t: Long, p: LatLon) = NavState(
        t, p, 10.0, null, 10.0, true, headingRad = Math.PI / 2, headingSigmaRad = 0.1, navMode = NavMode.NORMAL,
        motion = MotionMode.VEHICLE, integrity = IntegrityReport(GnssIntegrity.TRUSTED, emptyList(), null),
        lastTrustedPos = p, lastTrustedT = t, lastCorrectionSource = null, lastCorrectionT = null,
        stepLengthM = 0.7, stepCalibrations = 0, magOffsetKnown = false,
    )

    @Test fun matcherLocksOnRoadAndAnchorsBump() {
        val m = MapMatcher(g)
        // Three states, one second apart, at 100, 130 and 150 m along edge 2.
        val out = listOf(100.0, 130.0, 150.0).flatMapIndexed { i, d -> m.step(state(i * 1000L, east(d)), false, false) }
        assertTrue(m.last!!.confident)
        // The best candidate is edge 2 in direction 0.
        assertEquals(2 to 0, m.last!!.best!!.let { it.edge to it.dir })
        assertTrue(out.any { it is RoadConstraint })
        // A bump detected at 2.9 s is anchored at the graph's first landmark. Landmark coordinates
        // are stored as integers scaled by 1e7.
        val bump = m.onBump(state(3000, east(160.0)), 2900) as LandmarkFix
        assertEquals("bump", bump.kind)
        assertEquals(0.0, Geo.distance(bump.pos, LatLon(g.lmLat[0] / 1e7, g.lmLon[0] / 1e7)), 0.01)
        // off every road: an empty, non-confident result, and no bump anchor from it
        m.step(state(4000, LatLon(50.40, 30.40)), false, false)
        assertNull(m.last!!.best)
        assertNull(m.onBump(state(4000, LatLon(50.40, 30.40)), 4000))
    }

    @Test fun routeFollowAdvancesInsideCorridorOnly() {
        val router = Router(g)
        // Route from a snap at 20 m east to a snap at 200 m east.
        val route = RouteBuilder(g).build(router.route(router.snap(east(20.0))!!, router.snap(east(200.0))!!)!!)
        val f = RouteFollow(route)
        // At 50 m east the walker is 30 m along, because the route starts at 20 m.
        f.syncTo(0, east(50.0))
        assertEquals(30.0, f.alongM!!, 1.0)
        // Stepping to 60 m advances the distance along to 40 m, and the corridor point lies on the
        // position.
        val c = f.step(1000, east(60.0), 10.0, 10.0)!!
        assertEquals(40.0, f.alongM!!, 1.0)
        assertTrue(Geo.distance(c.point, east(60.0)) < 1.0)
        // A point far outside the corridor gives no correction and counts one outside step.
        assertNull(f.step(2000, LatLon(50.44, 30.52), 10.0, 10.0))
        assertEquals(1, f.outsideSteps)
    }

    @Test fun roadMemoryLearnsSpeedAndFingerprint() {
        val rnd = Random(1)
        // A seeded random profile of 30 bins; bin d/10 is the texture value at d metres.
        val bins = DoubleArray(30) { rnd.nextDouble() }
        fun cand(d: Double) = RoadCandidate(2, 0, east(d), Math.PI / 2, 0.0, 1.0)
        val mem = RoadMemory(g)
        // Two passes over 0–210 m in 5 m steps every 500 ms, which is 10 m/s.
        for (pass in 0..1) for (i in 0..42) {
            val d = i * 5.0
            // Each step passes the bin value and its complement as the two texture readings, with
            // learning turned on.
            mem.step(i * 500L, 10, cand(d), 10.0, bins[(d / 10).toInt()], 1 - bins[(d / 10).toInt()], true)
        }
        val file = tmp.newFile()
        mem.save(file)
        val back = RoadMemory(g).apply { load(file) }
        // Learned time equals edge length at 10 m/s.
        assertEquals(g.edgeLengthM(2) / 10.0, back.learnedTimeS(2, 11)!!, 0.01)
        // believed 30 m behind the truth: the road's texture says where we are
        val out = (4..30).flatMap { i ->
            val d = i * 5.0
            // Texture is read 30 m ahead of the believed position, with no speed given and
            // learning off.
            back.step(100_000L + i * 500, 11, cand(d), null, bins[((d + 30) / 10).toInt()], 1 - bins[((d + 30) / 10).toInt()], false)
        }
        // The speed is taken from what was learned, 10 m/s.
        assertEquals(10.0, out.filterIsInstance<SpeedObs>().first().speedMps, 1e-6)
        // Exactly one along-track fix is produced, moving the position about 30 m forward.
        assertEquals(30.0, out.filterIsInstance<AlongTrackFix>().single().offsetM, 5.0)
    }
}
