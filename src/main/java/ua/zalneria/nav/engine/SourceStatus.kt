package ua.zalneria.nav.engine

/** Status of a single named source. */
data class SourceStatus(val name: String, val state: String, val ok: Boolean?)
