package ua.zalneria.nav.engine

import android.content.Context
import kotlinx.coroutines.sync.withLock

/** Removes one or more emitter rows from the local store.
 *  The keys are appended to the block list first (skipping keys that are
 *  already blocked), then their rows are deleted, all while holding the
 *  share lock. */
internal suspend fun forget(ctx: Context, keys: Collection<String>) = WifiShare.lock.withLock {
    val blockFile = WifiShare.blockFile(ctx)
    // A missing file means nothing is blocked yet. add() also rejects repeats within keys, so each
    // new key is appended once.
    val blocked = if (blockFile.exists()) blockFile.readLines().toHashSet() else hashSetOf()
    // Only append keys that are not blocked yet.
    val toAdd = keys.filter { blocked.add(it) }
    if (toAdd.isNotEmpty()) {
        WifiShare.blockFile(ctx).appendText(toAdd.joinToString("\n", "", "\n"))
    }
    // Rows are deleted for every key, including ones that were already blocked.
    NavHub.db.emitters().deleteKeys(keys.toList())
}
