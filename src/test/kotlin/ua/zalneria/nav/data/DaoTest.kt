/*
 * The emitter, tower and event DAOs run against an in-memory AppDb that each test instance builds
 * and the @After hook closes. Emitters are upserted, then counted and deleted by origin: c1, the
 * only row given a range, is the one importedCount sees, and the mobile m1 is left out of the
 * learned counts. The tower test keeps samples per cell in a time window and replaces tower rows
 * by cell key. The event test pins down how trim picks which rows to drop.
 */
package ua.zalneria.nav.data

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DaoTest {
    private val db = Room.inMemoryDatabaseBuilder(
        ApplicationProvider.getApplicationContext<Application>(), AppDb::class.java).build()

    @After fun close() = db.close()

    /**
     * Every emitter gets the same position and first and last times, so rows differ only in key,
     * kind, n, range and the mobile flag.
     */
    private fun emitter(key: String, kind: Int, n: Int, range: Double? = null, mobile: Boolean = false) =
        EmitterEntity(key, kind, n, 1.0, 50.45, 30.52, 0.0, 10, 20, range, mobile = mobile)

    @Test fun emittersUpsertCountAndDeleteByOrigin() = runBlocking {
        val dao = db.emitters()
        dao.upsert(listOf(emitter("w1", 1, 4), emitter("w2", 1, 2), emitter("c1", 2, 0, 800.0),
            emitter("m1", 1, 5, mobile = true)))
        // Upserting an existing key replaces the row, so w2's n goes from 2 to 9. byKeys skips the
        // unknown key x, which is why single() holds.
        dao.upsert(listOf(emitter("w2", 1, 9)))
        assertEquals(9, dao.byKeys(listOf("w2", "x")).single().n)
        // Kind 1 has three rows but counts as two, because the mobile m1 is left out. c1, of kind
        // 2, adds no entry.
        assertEquals(setOf(KindCount(1, 2)), dao.learnedCounts().toSet())
        assertEquals(1, dao.importedCount())
        dao.deleteImported()
        assertEquals(0, dao.importedCount())
        // After both deletes none of the four keys is left, including the mobile row.
        dao.deleteLearned()
        assertEquals(emptyList<EmitterEntity>(), dao.byKeys(listOf("w1", "w2", "c1", "m1")))
    }

    @Test fun towersKeepSamplesAndUpsertTowers() = runBlocking {
        val dao = db.towers()
        dao.addSample(TaSampleEntity(cell = "LTE:1", lat = 50.0, lon = 30.0, rangeM = 550.0, t = 100))
        dao.addSample(TaSampleEntity(cell = "LTE:1", lat = 50.1, lon = 30.1, rangeM = 600.0, t = 200))
        dao.addSample(TaSampleEntity(cell = "LTE:2", lat = 50.2, lon = 30.2, rangeM = 700.0, t = 900))
        // Samples come back newest first by t. LTE:2, at t = 900, lies outside the 50..300 window
        // used below.
        assertEquals(listOf(200L, 100L), dao.samples("LTE:1").map { it.t })
        assertEquals(listOf("LTE:1"), dao.cellsLearnedBetween(50, 300))
        // Deleting the window removes both LTE:1 samples and returns that count, 2.
        assertEquals(2, dao.deleteSamplesBetween(50, 300))
        assertEquals(0, dao.sampleCount("LTE:1"))
        dao.putTower(TowerEntity("LTE:1", 50.0, 30.0, 120.0, 2))
        // A second put for the same cell replaces the first, so one tower remains, with samples =
        // 3.
        dao.putTower(TowerEntity("LTE:1", 50.1, 30.1, 80.0, 3))
        assertEquals(3, dao.tower("LTE:1")!!.samples)
        assertEquals(1, dao.towerCount())
        dao.deleteTower("LTE:1")
        assertNull(dao.tower("LTE:1"))
    }

    @Test fun eventsInsertListAndTrimToTheNewest5000() = runBlocking {
        val dao = db.events()
        // trim works on the id range, not on the row count. With only three rows it still drops id
        // 1, which is more than 5000 below the newest id (6002 − 5000 = 1002), and keeps 1500.
        for (id in listOf(1L, 1500L, 6002L)) dao.insert(EventEntity(id, wallTime = id * 10, text = "e$id"))
        assertEquals(listOf("e1", "e1500", "e6002"), dao.all().map { it.text })
        dao.trim()
        assertEquals(listOf(1500L, 6002L), dao.all().map { it.id })
    }
}
