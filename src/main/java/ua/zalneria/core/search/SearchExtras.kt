package ua.zalneria.core.search

import com.google.openlocationcode.OpenLocationCode
import ua.zalneria.core.geo.LatLon

/** Coordinates and Plus Codes written in a text, for QueryPoint. */
object SearchExtras {

    /** One coordinate: hemisphere letter before or after, degrees with optional minutes and seconds. */
    private const val PART = """([NSEWnsew]?)\s*(-?)(\d{1,3}(?:[.,]\d+)?)\s*(°?)\s*""" +
        """(?:(\d{1,2}(?:[.,]\d+)?)\s*['′’]\s*(?:(\d{1,2}(?:[.,]\d+)?)\s*(?:["″”]|'')?)?)?\s*([NSEWnsew]?)"""

    /** Two coordinates, e.g. "50.4501, 30.5234", "50,4501 30,5234", "50°27'0.4"N 30°31'24.2"E". */
    private val PAIR = Regex("""(?<![\p{L}\d.,])$PART\s*[,;]?\s*$PART(?![\p{L}\d])""")

    /** Plus Code: up to eight code characters, '+', up to three more. */
    private val PLUS = Regex("""(?<![\p{L}\d])([23456789CFGHJMPQRVWX0]{2,8})\+([23456789CFGHJMPQRVWX]{0,3})(?![\p{L}\d])""",
        RegexOption.IGNORE_CASE)

    /** Coordinates anywhere in [text], or null. */
    fun findCoordinates(text: String): LatLon? = PAIR.findAll(text).firstNotNullOfOrNull(::toLatLon)

    /** [text] that is only coordinates, or null. */
    fun parseCoordinates(text: String): LatLon? = PAIR.matchEntire(text.trim())?.let(::toLatLon)

    /** The code's parts before and after '+', upper-cased, or null. */
    fun findPlusCode(text: String): Pair<String, String>? =
        PLUS.find(text)?.let { it.groupValues[1].uppercase() to it.groupValues[2].uppercase() }

    /** Centre of a full code, or null when it is not one. */
    fun decodePlusCode(full: String, short: String): LatLon? =
        runCatching { OpenLocationCode.decode("$full+$short") }.getOrNull()?.let { LatLon(it.centerLatitude, it.centerLongitude) }

    /** Centre of a short code recovered nearest to [ref], or null. */
    fun decodeShortPlusCode(full: String, short: String, ref: LatLon): LatLon? =
        runCatching { OpenLocationCode("$full+$short").recover(ref.lat, ref.lon).decode() }.getOrNull()
            ?.let { LatLon(it.centerLatitude, it.centerLongitude) }

    private fun toLatLon(m: MatchResult): LatLon? {
        val g = m.groupValues
        // A letter between the numbers is the second one's when the first has its own before it.
        val first = g[1].ifEmpty { g[7] }.uppercase()
        val second = g[8].ifEmpty { g[14] }.ifEmpty { if (g[1].isNotEmpty()) g[7] else "" }.uppercase()
        val a = part(g, 1, first) ?: return null
        val b = part(g, 8, second) ?: return null
        // Longitude written first ("E30.5 N50.4") is swapped back.
        val (lat, lon) = if (first == "E" || first == "W") b to a else a to b
        if (lat !in -90.0..90.0 || lon !in -180.0..180.0) return null
        return LatLon(lat, lon)
    }

    /** The signed value of the part whose groups start at [i]; null unless it has a fraction, ° or minutes. */
    private fun part(g: List<String>, i: Int, hem: String): Double? {
        val deg = g[i + 2].replace(',', '.')
        if ('.' !in deg && g[i + 3].isEmpty() && g[i + 4].isEmpty()) return null
        val min = g[i + 4].replace(',', '.').toDoubleOrNull() ?: 0.0
        val sec = g[i + 5].replace(',', '.').toDoubleOrNull() ?: 0.0
        if (min >= 60 || sec >= 60) return null
        val v = deg.toDouble() + min / 60 + sec / 3600
        return if (g[i + 1] == "-" || hem == "S" || hem == "W") -v else v
    }
}
