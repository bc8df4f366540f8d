package ua.zalneria.core.model

import ua.zalneria.core.geo.LatLon

/**
 * Position fix shared by a peer.
 *
 * @property sigmaM 1σ position uncertainty, metres.
 */
data class PeerFix(override val t: Long, val pos: LatLon, val sigmaM: Double) : Measurement
