package ua.zalneria.nav.ui

// What the result card should say about a search — and how.
data class SearchNote(val kind: SearchNoteKind, val arg: String = "")
