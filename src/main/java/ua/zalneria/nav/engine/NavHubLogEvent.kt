package ua.zalneria.nav.engine

import ua.zalneria.nav.data.EventEntity

/**
 * Записує подію в БД, після чого обрізає журнал.
 */

internal suspend fun logEventToDb(text: String) {
    // Trims after inserting so the bound still holds with the new row.
    NavHub.db.events().insert(EventEntity(wallTime = System.currentTimeMillis(), text = text))
    NavHub.db.events().trim()
}

/** Repeated warnings are written at most once a minute. */
internal fun logThrottle(last: Long, now: Long): Boolean = now - last >= 60_000L
