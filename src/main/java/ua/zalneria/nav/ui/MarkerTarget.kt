/*
 * Target state for the marker: position, navigation mode, optional bearing and measurement time.
 */
package ua.zalneria.nav.ui

import ua.zalneria.core.fusion.NavMode
import ua.zalneria.core.geo.LatLon

internal data class MarkerTarget(
    val pos: LatLon,
    val mode: NavMode,
    val bearing: Double?,
    val measuredAt: Long,
    val manualEpoch: Int?,
)
