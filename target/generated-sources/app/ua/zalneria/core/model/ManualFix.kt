package ua.zalneria.core.model

import ua.zalneria.core.geo.LatLon

/**
 * Position fix placed manually by the user.
 *
 * @property sigmaM 1σ position uncertainty, metres.
 */
data class ManualFix(
    override val t: Long,
    val pos: LatLon,
    val sigmaM: Double,
) : Measurement
