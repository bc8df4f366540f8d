/*
 * Deletes imported emitter rows, then refreshes NavHub's database counts.
 */
package ua.zalneria.nav.ui

import ua.zalneria.nav.data.EmitterDao
import ua.zalneria.nav.engine.NavHub

// Удалить только импортированные данные.
internal suspend fun deleteImportedEmitters() {
    val dao: EmitterDao = NavHub.db.emitters()
    dao.deleteImported()
    // Runs after the delete, so the counts include it.
    NavHub.refreshDbCounts()
}
