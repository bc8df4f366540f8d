package ua.zalneria.nav.maps

/** Per-oblast download state, surfaced to the UI. */
data class RegionState(
    val name: String,
    val downloading: Boolean,
    val completed: Long,
    val required: Long,
    val bytes: Long,
    val complete: Boolean,
    val error: String? = null,
)
