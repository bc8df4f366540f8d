package ua.zalneria.core.radio

import ua.zalneria.core.geo.LatLon

data class TowerEstimate(
    val pos: LatLon,
    val sigmaM: Double,   // formal 1-sigma position uncertainty
    val samples: Int,
    val rmsM: Double,     // range fit residual, metres
)
