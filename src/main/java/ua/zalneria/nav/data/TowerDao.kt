package ua.zalneria.nav.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Upsert

/** Timing-advance samples and the towers learned from them; Room's code for it is TowerDao_Impl. */
@Dao
interface TowerDao {
    @Insert
    suspend fun addSample(s: TaSampleEntity)

    @Query("SELECT * FROM ta_samples WHERE cell = :cell ORDER BY id DESC LIMIT 200")
    suspend fun samples(cell: String): List<TaSampleEntity>

    @Query("SELECT COUNT(*) FROM ta_samples WHERE cell = :cell")
    suspend fun sampleCount(cell: String): Int

    @Query("DELETE FROM ta_samples WHERE t BETWEEN :fromTs AND :toTs")
    suspend fun deleteSamplesBetween(fromTs: Long, toTs: Long): Int

    @Query("SELECT DISTINCT cell FROM ta_samples WHERE t BETWEEN :fromTs AND :toTs")
    suspend fun cellsLearnedBetween(fromTs: Long, toTs: Long): List<String>

    @Upsert
    suspend fun putTower(t: TowerEntity)

    @Query("DELETE FROM towers WHERE cell = :cell")
    suspend fun deleteTower(cell: String)

    @Query("SELECT * FROM towers WHERE cell = :cell")
    suspend fun tower(cell: String): TowerEntity?

    @Query("SELECT COUNT(*) FROM towers")
    suspend fun towerCount(): Int
}
