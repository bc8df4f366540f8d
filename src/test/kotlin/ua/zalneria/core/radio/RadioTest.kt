/*
 * Checks the radio positioning pieces: learning Wi-Fi emitter centres from located observations,
 * positioning from those centres, solving a cell tower from timing-advance ranges, solving an
 * access point from RTT ranges, and the row formats for shared cell and Wi-Fi data. Positions are
 * built in a local frame so that distances and the expected answers are exact.
 */
package ua.zalneria.core.radio

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ua.zalneria.core.geo.Geo
import ua.zalneria.core.geo.LatLon
import ua.zalneria.core.geo.LocalFrame
import ua.zalneria.core.model.RadioKind
import kotlin.math.cos
import kotlin.math.round
import kotlin.math.sin

class RadioTest {
    private val base = LocalFrame(LatLon(50.45, 30.52))
    private fun at(e: Double, n: Double) = base.fromEnu(e, n)
    /**
     * k points on a circle of radius r around c, spaced evenly over arc degrees. East is r·sin and
     * north is r·cos, so the angle runs clockwise from north.
     */
    private fun around(c: LatLon, r: Double, k: Int, arc: Double = 360.0) =
        (0 until k).map { LocalFrame(c).fromEnu(r * sin(Math.toRadians(arc * it / k)), r * cos(Math.toRadians(arc * it / k))) }

    @Test fun learnedWifiPositionsAFix() {
        // Three access points within 60 m of each other and a fourth 1 500 m away.
        val aps = listOf(at(0.0, 0.0), at(60.0, 0.0), at(0.0, 60.0), at(1500.0, 0.0))
        val db = HashMap<String, EmitterStats>()
        aps.forEachIndexed { i, ap ->
            val obs = RadioObservation(EmitterKeys.wifi("02:00:00:00:00:0$i"), RadioKind.WIFI, -60)
            // Each access point is learned from four located observations 20 m around it (weight
            // 10, 1 s apart), so its centre lands within 1 m of the true point.
            around(ap, 20.0, 4).forEachIndexed { k, p -> db[obs.key] = EmitterLearning.update(db[obs.key], obs, p, 10.0, k * 1000L) }
            assertEquals(0.0, Geo.distance(db[obs.key]!!.center, ap), 1.0)
        }
        // the reading 1.5 km from the other three is dropped as inconsistent
        val scan = db.keys.map { RadioObservation(it, RadioKind.WIFI, -60) }
        // The scan hears all four learned keys at the same signal level.
        val fix = RadioPositioner.estimate(10_000, RadioKind.WIFI, scan, db::get)!!
        assertEquals(RadioKind.WIFI, fix.source)
        assertEquals(3, fix.emittersUsed)
        assertEquals(3, fix.ownEmitters)
        assertEquals(db.keys.take(3).map(Provenance::id).toSet(), fix.provenance)
        // The mean of the three kept centres (0,0), (60,0) and (0,60) is (20,20).
        assertEquals(0.0, Geo.distance(fix.pos, at(20.0, 20.0)), 1.0)
        // a Wi-Fi reading 1 km from the learned centre starts a fresh estimate
        val key = db.keys.first()
        // A reading 1 km away does not shift the old centre; it restarts the estimate with n = 1
        // at the new point.
        val moved = EmitterLearning.update(db[key], RadioObservation(key, RadioKind.WIFI, -60), at(1000.0, 0.0), 10.0, 20_000)
        assertEquals(1, moved.n)
        assertEquals(0.0, Geo.distance(moved.center, at(1000.0, 0.0)), 0.01)
    }

    @Test fun towerFromTimingAdvance() {
        val tower = at(300.0, 400.0)
        // Ten samples: five on a 900 m ring and five on a 1 700 m ring around the tower.
        val samples = around(tower, 900.0, 5) + around(tower, 1700.0, 5)
        // Each range is rounded to a whole number of LTE timing steps, as real timing advance
        // would be.
        fun ta(p: LatLon) = TaSample(p, round(Geo.distance(p, tower) / TowerSolver.LTE_STEP_M) * TowerSolver.LTE_STEP_M)
        val est = TowerSolver.solve(samples.map(::ta))!!
        assertTrue(Geo.distance(est.pos, tower) < 60.0)
        assertEquals(10, est.samples)
        // fixes within 80° of each other leave the tower unpinned
        assertNull(TowerSolver.solve((around(tower, 900.0, 5, 80.0) + around(tower, 1500.0, 5, 80.0)).map(::ta)))
        // Seven of the ten samples are not enough for a solution.
        assertNull(TowerSolver.solve(samples.take(7).map(::ta)))
    }

    @Test fun rttRanges() {
        val ap = at(10.0, 5.0)
        // Six exact ranges from two rings (8 m and 15 m) give the access point within 0.5 m.
        val est = RttSolver.solve(around(ap, 8.0, 3).plus(around(ap, 15.0, 3)).map { TaSample(it, Geo.distance(it, ap)) })!!
        assertEquals(0.0, Geo.distance(est.pos, ap), 0.5)
        // all samples on one side: bearings span less than 60°
        val line = (0 until 6).map { at(-40.0 - it * 2.0, 5.0) }
        assertNull(RttSolver.solve(line.map { TaSample(it, Geo.distance(it, ap)) }))
    }

    @Test fun sharedRows() {
        // An LTE key whose first field is "255" counts as a shared-cell key; the same key with
        // "260" does not.
        val key = EmitterKeys.lte("255", "01", 1200, 345678L)
        assertTrue(SharedCells.isUaCellKey(key))
        assertFalse(SharedCells.isUaCellKey(EmitterKeys.lte("260", "01", 1200, 345678L)))
        val survey = EmitterStats(key, RadioKind.CELL, 30, 30.0, 50.4512, 30.5234, 30.0 * 800 * 800, 0L, 1L, visits = 4)
        assertTrue(SharedCells.eligible(survey) { false })
        // The row is tab-separated, with the key in column 0 and "1" and "2" in columns 3 and 4.
        val row = SharedCells.row(survey).split('\t')
        assertEquals(listOf(key, "1", "2"), listOf(row[0], row[3], row[4]))
        // Parsing a row with replaced coordinates yields that centre, a shared count of 20 and a 1
        // 500 m spread.
        val shared = SharedCells.parse(listOf(key, "50.45", "30.525", row[3], row[4]).joinToString("\t"))!!
        assertEquals(LatLon(50.45, 30.525), shared.center)
        assertEquals(20, shared.sharedN)
        assertEquals(1500.0, shared.spreadM, 1e-6)
        // A latitude of 55.0 makes the row unusable.
        assertNull(SharedCells.parse(listOf(key, "55.0", "30.525", "1", "2").joinToString("\t")))
        // Wi-Fi rows as the emitter export writes them: key, kind, n, sumW, lat, lon, m2, first, last
        val wifi = listOf("W:02:00:00:00:00:01", 0, 5, 12.5, 50.45, 30.52, 250.0, 1000L, 2000L).joinToString("\t")
        val w = SharedWifiRow.parse(wifi)!!
        // For Wi-Fi rows, the n field fills both n and sharedN.
        assertEquals(listOf(5, 5), listOf(w.n, w.sharedN))
        assertEquals(LatLon(50.45, 30.52), w.center)
        assertEquals(2000L, w.lastSeen)
        // A header comment line is not a row.
        assertNull(SharedWifiRow.parse("# zalneria-nav radio v1"))
    }
}
