package ua.zalneria.core.model

import ua.zalneria.core.geo.LatLon

/**
 * Range observation against an [anchor] with known position.
 *
 * @property rangeM measured range, metres.
 * @property sigmaM 1σ range uncertainty, metres.
 */
data class RangeObs(
    override val t: Long,
    val anchor: LatLon,
    val rangeM: Double,
    val sigmaM: Double,
) : Measurement
