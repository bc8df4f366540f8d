/*
 * AppDb.create is expected to open the on-disk database at schema version 7 with its four tables,
 * both for a new file and for a version-1 file whose emitters and events tables are written by
 * hand and must go through every migration. Each test stores the database in db so that the @After
 * hook can close it.
 */
package ua.zalneria.nav.data

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppDbTest {
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Nullable so that close() does nothing when a test fails before AppDb.create has run.
     */
    private var db: AppDb? = null

    @After fun close() { db?.close() }

    /**
     * Reads the table names from sqlite_master through Room's open helper. It dereferences db, so
     * call it only after AppDb.create.
     */
    private fun tables(): Set<String> = db!!.openHelper.readableDatabase
        .query("SELECT name FROM sqlite_master WHERE type = 'table'").use { c ->
            buildSet { while (c.moveToNext()) add(c.getString(0)) }
        }

    @Test fun opensZalneriaDbAtVersion7WithItsTables() = runBlocking {
        db = AppDb.create(ctx)
        // Room opens a database on first use, so this query creates the file and sets its version
        // before the path and version checks below.
        assertEquals(emptyList<EventEntity>(), db!!.events().all())
        assertTrue(ctx.getDatabasePath("zalneria.db").exists())
        assertEquals(7, db!!.openHelper.readableDatabase.version)
        assertTrue(tables().containsAll(listOf("emitters", "events", "ta_samples", "towers")))
    }

    @Test fun upgradesVersion1ThroughEveryMigrationAndValidates() = runBlocking {
        ctx.getDatabasePath("zalneria.db").parentFile!!.mkdirs()
        // Plain SQLite builds the version-1 schema before Room sees the file, so create has to
        // migrate the file rather than build it afresh.
        SQLiteDatabase.openOrCreateDatabase(ctx.getDatabasePath("zalneria.db"), null).apply {
            execSQL("CREATE TABLE `emitters` (`key` TEXT NOT NULL, `kind` INTEGER NOT NULL, `n` INTEGER NOT NULL, `sumW` REAL NOT NULL, `meanLat` REAL NOT NULL, `meanLon` REAL NOT NULL, `m2` REAL NOT NULL, `firstSeen` INTEGER NOT NULL, `lastSeen` INTEGER NOT NULL, `importedRangeM` REAL, PRIMARY KEY(`key`))")
            execSQL("CREATE INDEX `index_emitters_kind` ON `emitters` (`kind`)")
            execSQL("CREATE TABLE `events` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `wall_time` INTEGER NOT NULL, `text` TEXT NOT NULL)")
            // Row a has n = 3 and no imported range, and row b has n = 0 and a range of 900. After
            // the migrations, a is expected to be parked with one visit and b not parked.
            execSQL("INSERT INTO emitters VALUES ('a', 0, 3, 1.0, 50.4, 30.5, 0.0, 1, 2, NULL), ('b', 0, 0, 1.0, 50.4, 30.5, 0.0, 1, 2, 900.0)")
            // With the user version set to 1, Room runs every migration from 1 up to 7 when it
            // opens the file.
            version = 1
            close()
        }
        db = AppDb.create(ctx)
        val rows = db!!.emitters().byKeys(listOf("a", "b")).associateBy { it.key }
        assertTrue(rows.getValue("a").parked)
        assertEquals(false, rows.getValue("b").parked)
        assertEquals(1, rows.getValue("a").visits)
        assertEquals(7, db!!.openHelper.readableDatabase.version)
        assertTrue(tables().containsAll(listOf("ta_samples", "towers")))
    }
}
