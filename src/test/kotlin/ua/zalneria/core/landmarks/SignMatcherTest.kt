/*
 * Checks that SignMatcher turns recognised sign text into a landmark fix on the matching street of
 * a small test road graph, and that it refuses when the estimate is too close, too uncertain or
 * the text has no words. Every case builds a NavState by copying a fresh engine's first tick and
 * replacing only position and sigma. After a refusal the matcher's debug string holds the reason.
 */
package ua.zalneria.core.landmarks

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import ua.zalneria.core.fusion.FusionEngine
import ua.zalneria.core.geo.LatLon
import ua.zalneria.core.route.RoadGraph
import ua.zalneria.core.route.TestGraph

class SignMatcherTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Lazy, so the graph file is created only once the TemporaryFolder rule has set up its folder;
     * a plain initializer would run at construction, before that.
     */
    private val matcher by lazy { SignMatcher(RoadGraph.open(TestGraph.write(tmp.newFile("g.bin")))) }
    // About 44 m north of the avenue (row 1), halfway between two cross streets.
    private fun at(lat: Double, sigma: Double = 20.0) =
        FusionEngine().tick(0).copy(pos = LatLon(lat, TestGraph.LON0 + 0.0015), sigmaM = sigma)

    @Test
    fun aStreetSignFixesThePositionOnThatStreet() {
        // A two-line, upper-case sign. The fix snaps to the street's latitude 50.452, keeps the
        // estimate's longitude and carries a 40 m sigma.
        val fix = matcher.onText(at(50.4524), 7, "ПРОСПЕКТ\nПЕРЕМОГИ")!!
        assertEquals(7L, fix.t)
        assertEquals("sign", fix.kind)
        assertEquals(50.452, fix.pos.lat, 1e-5)
        assertEquals(TestGraph.LON0 + 0.0015, fix.pos.lon, 1e-5)
        assertEquals(40.0, fix.sigmaM, 0.0)
        // One misread letter in a long word still matches.
        assertEquals(fix.pos, matcher.onText(at(50.4524), 8, "Перемогн")?.pos)
    }

    @Test
    fun noFixWhenTooCloseTooUncertainOrWithoutWords() {
        // At 50.4521 the estimate is already about 11 m from the street, so no fix is produced.
        assertNull(matcher.onText(at(50.4521), 1, "Перемоги"))
        // With 100 m sigma the search area is too large, and the debug text says so.
        assertNull(matcher.onText(at(50.4524, sigma = 100.0), 1, "Перемоги"))
        assertTrue(matcher.debug.endsWith("(область велика — без привязки)"))
        // An abbreviation plus a number leaves no word to match.
        assertNull(matcher.onText(at(50.4524), 1, "вул. 12"))
        assertEquals("надпись без слов", matcher.debug)
    }
}
