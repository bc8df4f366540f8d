package ua.zalneria.nav.engine

/**
 * Opportunistic background sync. It never waits for the lock: if another
 * sync already holds it, this round is skipped.
 */
internal suspend fun syncIfDue() {
    if (!WifiShare.lock.tryLock()) return
    // finally releases the lock even if sync throws or is cancelled.
    try { WifiShare.sync() } finally { WifiShare.lock.unlock() }
}
