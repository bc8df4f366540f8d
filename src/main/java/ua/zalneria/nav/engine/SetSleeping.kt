package ua.zalneria.nav.engine

/** Puts the engine to sleep or wakes it up. */
internal fun setSleeping(on: Boolean, now: Long) {
    // Both branches get the same now timestamp.
    if (on) NavHub.engine.onSleep(now) else NavHub.engine.onWake(now)
}
