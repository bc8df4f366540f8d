package ua.zalneria.core.search

import ua.zalneria.core.geo.LatLon

/** One search hit. */
data class SearchHit(
    val kind: EntryKind,
    val name: String,
    val context: String,
    val house: String,
    val pos: LatLon,
    val category: String,
    val distanceM: Double?,
    val houseApprox: Boolean = false,  // a near house number, not the one asked
    val altName: String = "",
    val houseMatch: HouseMatch = HouseMatch.NONE,
    val houseAsked: String = "",  // the house number that was asked for
    val houseLo: String = "",  // lower bound of the house range
    val houseHi: String = "",  // upper bound of the house range
    val nearCity: String = "",
    val formerName: String = "",
    val nameEn: String = "",
    val unnamed: Boolean = false,  // building without a name of its own
    val nearStreet: String = ""
)
