package ua.zalneria.core.radio

import ua.zalneria.core.geo.LatLon

/** One fix and its measured distance to the cell tower. */
data class TaSample(val pos: LatLon, val rangeM: Double)
