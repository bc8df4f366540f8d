/*
 * Pairs an observed position and its measurement time with a flag for being outside the region.
 */
package ua.zalneria.nav.engine

import ua.zalneria.core.geo.LatLon

data class AndroidObservation(
    val pos: LatLon,
    val measuredAt: Long,
    val outsideRegion: Boolean
)
