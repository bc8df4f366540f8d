package ua.zalneria.nav.ui

// A speed limit to show, in km/h, and whether it was given explicitly.
internal data class ShownLimit(val kmh: Int, val explicit: Boolean)
