package ua.zalneria.nav.ui

/** A note given as a typed kind with string arguments, not as text. */
internal data class HouseNote(val kind: HouseNoteKind, val args: List<String>)
