package ua.zalneria.nav.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/** The event log; Room's code for it is EventDao_Impl. */
@Dao
interface EventDao {
    @Insert
    suspend fun insert(event: EventEntity)

    @Query("SELECT * FROM events ORDER BY id DESC LIMIT :limit")
    fun recent(limit: Int): Flow<List<EventEntity>>

    @Query("SELECT * FROM events ORDER BY id")
    suspend fun all(): List<EventEntity>

    @Query("DELETE FROM events WHERE id < (SELECT MAX(id) FROM events) - 5000")
    suspend fun trim()
}
