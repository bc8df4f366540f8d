package ua.zalneria.nav.ui

import ua.zalneria.core.search.QueryPoint
import java.net.URLDecoder
import java.util.regex.Pattern

// Turning shared text and map links into a point, a search or a link still to be followed.

private val URL_RE = Regex("""https?://[^\s<>"']+""", RegexOption.IGNORE_CASE)

/** One coordinate number, as a capturing group. */
private val NUM = """(-?\d{1,3}(?:\.\d+)?)"""

/**
 * Two coordinate numbers around a comma, such as "50.45, 30.52"; a query that is only this is
 * dropped, so the link is read as a point instead.
 */
private val PAIR_RE = Regex("""$NUM\s*,\s*$NUM""")

/**
 * Only these suffixes after "google." count as Google Maps, so a host like google.com.au is not
 * accepted.
 */
private val GOOGLE_ZONES = setOf(
    "com", "com.ua", "ua", "pl", "de", "fr", "it", "es", "co.uk", "ca", "com.tr", "ro",
    "md", "cz", "sk", "hu", "lt", "lv", "ee", "ge", "kz", "at", "ch", "nl", "be", "pt",
    "se", "no", "fi", "dk", "ie", "co.il", "us",
)

/** Lower-cased host of an http(s) URL, or null if it isn't one. */
internal fun host(url: String): String? =
    Pattern.compile("""^https?://([^/?#:]+)""", Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE).matcher(url)
        .run { if (find()) group(1)!!.lowercase() else null }

/** Path of an http(s) URL, or "" when it has none. */
private fun path(url: String): String =
    Pattern.compile("""^https?://[^/?#]+(/[^?#]*)?""", Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE).matcher(url)
        .run { if (find()) group(1) else null } ?: ""

/** An https link to Google Maps in one of the known national domains, a Google short-link
 *  host, or Waze. */
internal fun isMapHost(url: String): Boolean {
    if (!url.startsWith("https://", ignoreCase = true)) return false
    val h = host(url) ?: return false
    if (h == "maps.app.goo.gl" || h == "goo.gl" || h == "waze.com" || h.endsWith(".waze.com")) return true
    val tld = Pattern.compile("""^(?:www\.|maps\.)?google\.(.+)$""").matcher(h)
        .run { if (find()) group(1) else null }
    return tld in GOOGLE_ZONES
}

/** Short map links (maps.app.goo.gl, goo.gl/maps): only the server knows where they
 *  point, so they have to be followed. */
internal fun isShortMapLink(url: String): Boolean {
    val h = host(url) ?: return false
    // Any goo.gl path counts as a map host, but only /maps paths are short map links.
    return h == "maps.app.goo.gl" ||
        h == "goo.gl" && path(url).startsWith("/maps")
}

/** The text asked about inside a map link, or null when it carries none or only a
 *  coordinate pair. */
internal fun mapUrlQuery(url: String): String? {
    if (!isMapHost(url)) return null
    // Query parameters are tried before path segments; for /dir/ the segment after the origin, the
    // destination, is taken.
    val raw =
        Pattern.compile("""[?&](?:q|query|destination|daddr)=([^&#]+)""")
            .matcher(url).run { if (find()) group(1) else null }
            ?: Pattern.compile("""/(?:search|place|dir/[^/]*)/([^/@?]+)""")
                .matcher(url).run { if (find()) group(1) else null }
            ?: return null
    // The value is decoded once it is cut out: '+' is a space, %2B a plus (as in plus codes).
    val u = runCatching { URLDecoder.decode(raw, "UTF-8") }.getOrElse { raw.replace('+', ' ') }
    return MainActivity.cleanLabel(u)
        ?.takeUnless { it.isBlank() || PAIR_RE.matchEntire(it) != null }
}

/** Coordinates carried by a map link, with the place name from /place/<name> if any:
 *  the place marker first, then a point given as a query parameter, and the map center
 *  only when the link names no place. */
internal fun mapUrlPoint(url: String): Triple<Double, Double, String?>? {
    if (!isMapHost(url)) return null
    val u = runCatching { URLDecoder.decode(url.replace("+", "%2B"), "UTF-8") }.getOrElse { url }
    val name = Pattern.compile("""/place/([^/@?]+)""").matcher(u)
        .run { if (find()) group(1)?.replace('+', ' ')?.let { MainActivity.cleanLabel(it) }?.takeUnless { it.isBlank() } else null }
    fun findCoord(pattern: String): Pair<Double, Double>? {
        val m = Pattern.compile(pattern).matcher(u)
        if (!m.find()) return null
        // NUM allows up to three integer digits, so values like 999 can match and are rejected by
        // the range check below.
        val lat = m.group(1)!!.toDouble(); val lon = m.group(2)!!.toDouble()
        // Exactly 0,0 is treated as no point.
        return if (lat in -90.0..90.0 && lon in -180.0..180.0 && (lat != 0.0 || lon != 0.0))
            lat to lon else null
    }
    // The place marker.
    findCoord("""!3d$NUM!4d$NUM""")?.let { (lat, lon) -> return Triple(lat, lon, name) }
    // A point given as ?q=/query=/ll=/destination=/daddr=/center= lat,lng.
    findCoord("""[?&](?:q|query|ll|destination|daddr|center)=$NUM\s*,\s*$NUM""")
        ?.let { (lat, lon) -> return Triple(lat, lon, name) }
    // The map center, only for a link without a place name.
    return if (name != null) null
        else findCoord("""@$NUM,$NUM""")?.let { (lat, lon) -> Triple(lat, lon, null) }
}

internal fun parseShared(subject: String?): Shared? {
    val text = subject?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    val mapUrl = URL_RE.find(text)?.value?.let { it.trimEnd('.', ',', ')', ']') }
    // The text around the link; its first non-blank line is the label.
    val rest = if (mapUrl != null) text.replace(mapUrl, " ") else text
    val label = rest.lines().firstNotNullOfOrNull { MainActivity.cleanLabel(it)?.takeIf(String::isNotBlank) }
    if (mapUrl != null) {
        // Text shared around the link wins over the link's own place name.
        mapUrlPoint(mapUrl)?.let { (lat, lon, name) -> return Shared.Point(lat, lon, label ?: name) }
        // A short link without readable coordinates is followed rather than searched.
        if (isShortMapLink(mapUrl)) return Shared.Resolve(mapUrl, label)
        mapUrlQuery(mapUrl)?.let { return Shared.Search(it) }
    }
    // geo: URIs, e.g. "geo:50.45,30.52" or "geo:0,0?q=Kyiv".
    Regex("""geo:[^\s?]+(?:\?[^\n]*)?""", RegexOption.IGNORE_CASE).find(text)?.let { geo ->
        val geoLabel = text.replace(geo.value, " ").lines()
            .firstNotNullOfOrNull { MainActivity.cleanLabel(it)?.takeIf(String::isNotBlank) }
        val shared = sharedFromGeo(geo.value.substringAfter(':'))
        if (shared != null) {
            // A label inside the geo URI itself wins over the text around it.
            if (shared is Shared.Point && shared.label == null) return shared.copy(label = geoLabel)
            return shared
        }
    }
    // Coordinates in the text: the whole text or one of its lines, else anywhere in it.
    run {
        // The whole trimmed text is tried first, then each line; empty strings are skipped.
        val lines = listOf(rest.trim()).plus(rest.lines().map(String::trim))
        val coord = lines.firstNotNullOfOrNull {
            it.takeUnless(String::isEmpty)?.let(QueryPoint::parseCoordinates)
        } ?: QueryPoint.findCoordinates(rest)
        if (coord != null) {
            // The first line that isn't itself a coordinate becomes the label.
            val pointLabel = rest.lines().firstNotNullOfOrNull { w ->
                MainActivity.cleanLabel(w)?.takeIf { it.isNotBlank() && QueryPoint.parseCoordinates(it.trim()) == null &&
                    QueryPoint.findCoordinates(it) == null }
            }
            return Shared.Point(coord.lat, coord.lon, pointLabel)
        }
    }
    // A plus code; the label is dropped when it is the code itself.
    plusCode(rest)?.let { (lat, lon) -> return Shared.Point(lat, lon, label?.takeUnless { l -> '+' in l }) }
    // Null when nothing was found and no label remains, e.g. for an unreadable link alone.
    return label?.let(Shared::Search)
}

/** Coordinates of a plus code in the text, or null. */
fun plusCode(text: String): Pair<Double, Double>? =
    QueryPoint.parsePlusCode(text)?.let { it.lat to it.lon }

/** What the part of a geo: URI after the colon points at. */
internal fun sharedFromGeo(spec: String): Shared? =
    when (val link = MainActivity.parseGeo(spec.trim())) {
        is MainActivity.GeoLink.Point -> Shared.Point(link.lat, link.lon, link.label)
        is MainActivity.GeoLink.Search -> Shared.Search(link.text)
        null -> null
    }
