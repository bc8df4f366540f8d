/*
 * Immutable value holding a peer's position, sigmaM, trust flag, rssi and seenT.
 */
package ua.zalneria.nav.sensing

import ua.zalneria.core.geo.LatLon

data class Peer(
    val pos: LatLon,
    val sigmaM: Double,
    val trusted: Boolean,
    val rssi: Int,
    val seenT: Long,
)
