/*
 * Deletes learned emitter rows, then refreshes NavHub's database counts.
 */
package ua.zalneria.nav.ui

import ua.zalneria.nav.data.EmitterDao
import ua.zalneria.nav.engine.NavHub

// Удалить только самообучение.
internal suspend fun deleteLearnedEmitters() {
    val dao: EmitterDao = NavHub.db.emitters()
    dao.deleteLearned()
    // Runs after the delete, so the counts include it.
    NavHub.refreshDbCounts()
}
