package ua.zalneria.nav.engine

/** Enables/disables the alert mode of the engine's integrity monitor. */
internal fun setAlertMode(on: Boolean) {
    // Only this flag changes; nothing else in the engine is touched.
    NavHub.engine.integrity.alertMode = on
}
