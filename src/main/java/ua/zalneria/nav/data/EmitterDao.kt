package ua.zalneria.nav.data

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

/** Learned and imported radio emitters; Room's code for it is EmitterDao_Impl. */
@Dao
interface EmitterDao {
    @Upsert
    suspend fun upsert(rows: List<EmitterEntity>)

    @Query("SELECT * FROM emitters WHERE `key` IN (:keys)")
    suspend fun byKeys(keys: List<String>): List<EmitterEntity>

    @Query("DELETE FROM emitters WHERE importedRangeM IS NOT NULL AND n = 0")
    suspend fun deleteImported()

    @Query("DELETE FROM emitters WHERE importedRangeM IS NULL")
    suspend fun deleteLearned()

    @Query("DELETE FROM emitters WHERE `key` IN (:keys)")
    suspend fun deleteKeys(keys: List<String>)

    @Query("SELECT COUNT(*) FROM emitters WHERE importedRangeM IS NOT NULL")
    suspend fun importedCount(): Int

    @Query("DELETE FROM emitters WHERE n > 0 AND (meanLat NOT BETWEEN :minLat AND :maxLat OR meanLon NOT BETWEEN :minLon AND :maxLon)")
    suspend fun deleteLearnedOutside(minLat: Double, maxLat: Double, minLon: Double, maxLon: Double): Int

    @Query("SELECT * FROM emitters WHERE n > 0 ORDER BY `key` LIMIT :limit OFFSET :offset")
    suspend fun learnedPage(limit: Int, offset: Int): List<EmitterEntity>

    @Query("SELECT COUNT(*) FROM emitters WHERE mobile = 1")
    suspend fun mobileCount(): Int

    @Query("SELECT kind, COUNT(*) AS cnt FROM emitters WHERE n > 0 AND mobile = 0 GROUP BY kind")
    suspend fun learnedCounts(): List<KindCount>
}
