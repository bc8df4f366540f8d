package ua.zalneria.nav.ui

// Returns null for every item.
internal val SearchOverlayNoKey: (Any?) -> Nothing? = { null }
