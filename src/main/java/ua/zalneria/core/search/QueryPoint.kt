package ua.zalneria.core.search

import ua.zalneria.core.geo.LatLon

/** Direct entry by coordinates or Plus Code. */
object QueryPoint {

    @JvmStatic
    fun findCoordinates(text: String): LatLon? = SearchExtras.findCoordinates(text)

    @JvmStatic
    fun parseCoordinates(text: String): LatLon? = SearchExtras.parseCoordinates(text)

    /** @param ref a locality for resolving a short Plus Code. */
    @JvmStatic
    fun parsePlusCode(text: String, ref: LatLon? = null): LatLon? {
        // Text with no Plus Code gives null.
        val (full, short) = SearchExtras.findPlusCode(text) ?: return null
        return when {
            // A full part of eight characters is a full code and needs no reference.
            full.length == 8 -> SearchExtras.decodePlusCode(full, short)
            // A short code is resolved near ref; with no ref the result is null.
            ref != null -> SearchExtras.decodeShortPlusCode(full, short, ref)
            else -> null
        }
    }
}
