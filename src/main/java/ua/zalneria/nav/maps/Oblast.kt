package ua.zalneria.nav.maps

/** A named region with its bounding box. */
data class Oblast(val name: String, val west: Double, val south: Double, val east: Double, val north: Double)
