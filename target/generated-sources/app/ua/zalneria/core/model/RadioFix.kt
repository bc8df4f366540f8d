package ua.zalneria.core.model

import ua.zalneria.core.geo.LatLon
import ua.zalneria.core.radio.WifiBracket

/**
 * Position fix from a radio source.
 *
 * @property sigmaM 1σ position uncertainty, metres.
 * @property source kind of radio source that produced the fix.
 * @property emittersUsed number of emitters used for the fix.
 * @property provenance ids of the contributing sources, if any.
 */
data class RadioFix(
    override val t: Long,
    val pos: LatLon,
    val sigmaM: Double,
    val source: RadioKind,
    val emittersUsed: Int,
    val provenance: Set<String>? = null,
    val wifiBracket: WifiBracket? = null,
    val ownEmitters: Int? = null,
) : Measurement
