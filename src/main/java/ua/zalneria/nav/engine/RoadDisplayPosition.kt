/*
 * Road-snapped display point with its time, anchor epoch and source flag.
 */
package ua.zalneria.nav.engine

import ua.zalneria.core.geo.LatLon

data class RoadDisplayPosition(
    val point: LatLon,
    val t: Long,
    val anchorEpoch: Int,
    val android: Boolean,
)
