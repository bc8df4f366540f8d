package ua.zalneria.nav.engine

/**
 * Something that is needed, of a given [kind]. [region] pins down which area it belongs to, if any.
 */
data class Need(val kind: NeedKind, val region: Region? = null)
