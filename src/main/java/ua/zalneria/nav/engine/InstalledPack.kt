package ua.zalneria.nav.engine

/** An installed pack: its id, its own and outer bounds, and whether it is the main one. */
internal data class InstalledPack(
    val id: String,
    val own: DoubleArray,
    val outer: DoubleArray,
    val main: Boolean = false
)
