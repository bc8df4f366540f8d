/*
 * Tests SearchIndex against a small tab-separated file. The file holds places, one street with
 * house numbers, fuel and pharmacy POIs, and road numbers. It is written once in @BeforeClass and
 * shared by every test. Queries run from Kyiv or with no position. They check the hits, the hint,
 * the corrected word and the ignored words. QueryPoint and Translit are also called directly.
 */
package ua.zalneria.core.search

import com.google.openlocationcode.OpenLocationCode
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import ua.zalneria.core.geo.Geo
import ua.zalneria.core.geo.LatLon

class SearchIndexTest {

    companion object {
        val KYIV = LatLon(50.4501, 30.5234)
        lateinit var index: SearchIndex

        @BeforeClass @JvmStatic
        fun writeData() {
            // The file is removed when the JVM exits.
            val file = File.createTempFile("ua-", ".search").apply { deleteOnExit() }
            // The first field is the kind, the name is second and the Latin name fourth; Dnipro's
            // fifth field holds its former name. The street's last field lists houses as "number
            // lat lon", separated by semicolons.
            file.writeText(listOf(
                "PLACE\tКиїв\t\tKyiv\t\tмісто\t\t50.4501\t30.5234",
                "PLACE\tБровари\t\tBrovary\t\tмісто\t\t50.5111\t30.7903",
                "PLACE\tЧорноморськ\t\tChornomorsk\t\tмісто\t\t46.3017\t30.6569",
                "PLACE\tДніпро\t\tDnipro\tДніпропетровськ\tмісто\t\t48.4647\t35.0462",
                "STREET\tвулиця Хрещатик\t\tKhreshchatyk Street\t\tКиїв\t\t50.4470\t30.5220\t" +
                    "1 50.4500 30.5240;3 50.4490 30.5230;7 50.4470 30.5210;2 50.4502 30.5228;10а 50.4460 30.5200",
                "POI\tWOG\t\t\t\tКиїв\tamenity=fuel\t50.4550\t30.5300",
                "POI\tOKKO\t\t\t\tКиїв\tamenity=fuel\t50.4300\t30.5000",
                "POI\tОККО\t\t\t\tЛьвів\tamenity=fuel\t49.8400\t24.0300",
                "POI\t\t\t\t\t\tamenity=fuel\t50.3000\t30.3000",
                "POI\tАптека Доброго Дня\t\t\t\tКиїв\tamenity=pharmacy\t50.4510\t30.5250",
                "POI\tАптека АНЦ\t\t\t\tБровари\tamenity=pharmacy\t50.5100\t30.7900",
                "STREET\tМ-06\t\t\t\tКиїв — Чоп\thighway=trunk\t50.4000\t30.4000",
                "STREET\tМ-06\t\t\t\tКиїв — Чоп\thighway=trunk\t50.3000\t30.2000",
                "STREET\tТ-10-14\t\t\t\t\thighway=secondary\t50.3005\t30.2005",
            ).joinToString("\n"))
            index = SearchIndex(file)
        }
    }

    /**
     * Asserts that the two points lie less than m metres apart.
     */
    private fun near(a: LatLon, b: LatLon, m: Double) = assertTrue("$a vs $b", Geo.distance(a, b) < m)

    @Test
    fun streetWithHouseFindsExactNearOrRange() {
        val exact = index.search("Хрещатик 7", KYIV).hits[0]
        assertEquals(EntryKind.ADDRESS, exact.kind)
        assertEquals(HouseMatch.EXACT, exact.houseMatch)
        // House 7 is listed at exactly this position.
        assertEquals(LatLon(50.4470, 30.5210), exact.pos)
        // The "вул." prefix and the space in "10 а" still reach house 10а.
        assertEquals("10а", index.search("вул. Хрещатик 10 а", KYIV).hits[0].house)
        // 5 lies between 3 and 7 on the odd side, halfway.
        val range = index.search("хрещатик 5", KYIV).hits[0]
        assertEquals(HouseMatch.BETWEEN, range.houseMatch)
        assertEquals("3" to "7", range.houseLo to range.houseHi)
        // Halfway between house 3 (50.4490, 30.5230) and house 7 (50.4470, 30.5210) is (50.4480,
        // 30.5220).
        near(range.pos, LatLon(50.4480, 30.5220), 1.0)
        val nearest = index.search("Хрещатик 15", KYIV).hits[0]
        assertEquals(HouseMatch.NEAREST, nearest.houseMatch)
        assertEquals("10а" to "15", nearest.house to nearest.houseAsked)
        assertTrue(nearest.houseApprox)
        // "10" meets 10а by number alone.
        assertEquals(HouseMatch.SAME_NUMBER, index.search("Хрещатик 10", KYIV).hits[0].houseMatch)
    }

    @Test
    fun categoryFindsNearestWithinItsRadius() {
        val fuel = index.search("АЗС", KYIV)
        // Ordered by distance from Kyiv: WOG about 0.7 km, OKKO about 2.8 km, the unnamed station
        // about 23 km. The Lviv ОККО is not listed.
        assertEquals(listOf("WOG", "OKKO", ""), fuel.hits.map { it.name })
        assertTrue(fuel.hits[2].unnamed)
        assertEquals(listOf("Аптека Доброго Дня", "Аптека АНЦ"), index.search("аптека", KYIV).hits.map { it.name })
        // A place among the words moves the centre there.
        assertEquals("Аптека АНЦ", index.search("аптека Бровари", KYIV).hits[0].name)
        // None within the radius: the nearest elsewhere.
        val far = index.search("аптека", LatLon(46.3, 30.6))
        assertEquals(SearchHint.ELSEWHERE, far.hint)
        assertEquals("Аптека Доброго Дня", far.hits[0].name)
    }

    @Test
    fun brandInAnySpelling() {
        // Latin OKKO and Cyrillic ОККО both match the Cyrillic query, the Kyiv one first.
        assertEquals(listOf("OKKO", "ОККО"), index.search("окко", KYIV).hits.map { it.name })
        // Adding the category word leaves only the Kyiv station.
        assertEquals(listOf("OKKO"), index.search("АЗС Окко", KYIV).hits.map { it.name })
    }

    @Test
    fun formerNameFindsRenamedCity() {
        // The data gives Чорноморськ no former name, yet the hit reports Іллічівськ for a query in
        // another spelling.
        val hit = index.search("Ильичёвск", KYIV).hits.single()
        assertEquals("Чорноморськ" to "Іллічівськ", hit.name to hit.formerName)
        // Dnipro's former-name field is matched even with no position.
        assertEquals("Дніпро", index.search("Дніпропетровськ", null).hits.single().name)
    }

    @Test
    fun typoIsCorrectedAndUnknownWordsIgnored() {
        val typo = index.search("Хрещятик", KYIV)
        // The correction is reported in lower case.
        assertEquals(SearchHint.DID_YOU_MEAN to "хрещатик", typo.hint to typo.corrected)
        assertEquals("вулиця Хрещатик", typo.hits[0].name)
        val extra = index.search("Хрещатик блаблабла", KYIV)
        assertEquals(SearchHint.WORDS_IGNORED, extra.hint)
        assertEquals(listOf("блаблабла"), extra.ignoredWords)
        assertEquals("вулиця Хрещатик", extra.hits[0].name)
    }

    @Test
    fun roadNumber() {
        // Latin "m06" with no hyphen reaches both М-06 entries, and "12 км" is listed as ignored.
        val road = index.search("траса m06 12 км", KYIV)
        assertEquals(listOf(LatLon(50.4, 30.4), LatLon(50.3, 30.2)), road.hits.map { it.pos })
        assertEquals(SearchHint.WORDS_IGNORED to listOf("12", "км"), road.hint to road.ignoredWords)
        // The second М-06 point (50.3, 30.2) lies about 65 m from Т-10-14 (50.3005, 30.2005),
        // which yields one crossing.
        assertEquals("М-06 × Т-10-14", index.search("перетин М-06 т1014", KYIV).hits.single().name)
    }

    @Test
    fun coordinatesAndPlusCodes() {
        // Formats covered: decimal with a comma separator, decimal commas,
        // degrees-minutes-seconds, degrees with decimal minutes, and longitude first with letters.
        // For example, 27'0.36" = 27.006' = 0.4501°.
        for (q in listOf("50.4501, 30.5234", "50,4501 30,5234", "50°27'0.36\"N 30°31'24.24\"E", "N 50° 27.006' E 30° 31.404'",
            "E30.5234 N50.4501")) {
            val hit = index.search(q, null).hits.single()
            assertEquals(q, EntryKind.POINT, hit.kind)
            near(hit.pos, KYIV, 1.0)
        }
        // S and W make the values negative.
        assertEquals(LatLon(-33.5, -70.25), QueryPoint.parseCoordinates("33.5 S 70.25 W"))
        near(QueryPoint.findCoordinates("зустріч тут: 50.4501 30.5234 о 10")!!, KYIV, 1.0)
        // A latitude above 90 is rejected.
        assertNull(QueryPoint.parseCoordinates("95.1, 30.5"))
        val full = OpenLocationCode.encode(KYIV.lat, KYIV.lon)
        near(index.search(full, null).hits.single().pos, KYIV, 15.0)
        // The short code needs a reference: the position, or a place named beside it.
        val short = full.substring(4)
        near(index.search(short, LatLon(50.5, 30.6)).hits.single().pos, KYIV, 15.0)
        near(index.search("$short Київ", null).hits.single().pos, KYIV, 15.0)
        // With no reference point, the short code does not parse on its own.
        assertNull(QueryPoint.parsePlusCode(short))
    }

    @Test
    fun emptyQueryGivesNothing() {
        for (q in listOf("", "   ", "!?")) {
            val r = index.search(q, KYIV)
            assertEquals(SearchResult(emptyList(), false, SearchHint.NONE, "", emptyList()), r)
        }
    }

    @Test
    fun translitToLatin() {
        assertEquals("Kyiv, Zghurivka, Yahotyn, Shchastia", Translit.toLatin("Київ, Згурівка, Яготин, Щастя"))
    }
}
