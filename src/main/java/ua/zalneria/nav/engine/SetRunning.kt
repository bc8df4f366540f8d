package ua.zalneria.nav.engine

/** Drops the Wi-Fi fixes collected so far. */
internal fun clearWifiFixes() {
    // Takes no flag; every call empties the list.
    NavHub.wifiFixes.clear()
}
