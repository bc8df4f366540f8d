/*
 * Reads emitter and tower counts from the database and copies them into the diagnostics state;
 * only the mobile Wi-Fi count falls back to zero on failure.
 */
package ua.zalneria.nav.engine

import kotlinx.coroutines.flow.update
import ua.zalneria.core.model.RadioKind

/**
 * Перераховує лічильники БД і записує підсумки в діагностику.
 */
internal class RefreshDbCountsTask {
    suspend fun run() {
        val emDao = NavHub.db.emitters()
        // Each row's kind is used as an ordinal index into RadioKind.entries.
        val learned = emDao.learnedCounts()
          .associate { RadioKind.entries[it.kind] to it.cnt }
        val imported = emDao.importedCount()
        val towers = NavHub.db.towers().towerCount()
        // Якщо запит не вдався — рахуємо 0.
        val mobiles = runCatching { emDao.mobileCount() }.getOrDefault(0)
        // update applies copy to the current value, so diagnostic fields other than these four
        // keep their values.
        NavHub._diag.update {
            it.copy(learnedCounts = learned, mobileWifi = mobiles, importedCells = imported, towersKnown = towers)
        }
    }
}
