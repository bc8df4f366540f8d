package ua.zalneria.core.route

/** One region: id + its geographic box (degrees). */
data class RegionBox(
    val id: String,
    val south: Double,
    val west: Double,
    val north: Double,
    val east: Double,
)
