/*
 * Implements EventDao over the events table. It can insert one event, stream the newest rows, read
 * every row in id order, and delete old rows. Each query prepares a statement on a connection from
 * the database and binds any argument. It then steps through the result, mapping columns found by
 * name into EventEntity objects. The statement is closed in a finally block, so it is released
 * even when reading a row throws.
 */
package ua.zalneria.nav.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress(
    "KotlinRedundantDiagnosticSuppress",
    "LocalVariableName",
    "MayBeConstant",
    "RedundantVisibilityModifier",
    "RemoveRedundantBackticks",
    "SimpleRedundantLet",
    "SimplifyStringTemplate",
    "UNCHECKED_CAST",
    "UnnecessaryOptInAnnotation",
)
public class EventDao_Impl(
    __db: RoomDatabase,
) : EventDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfEventEntity: EntityInsertAdapter<EventEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfEventEntity = object : EntityInsertAdapter<EventEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `events` (`id`,`wall_time`,`text`) VALUES (nullif(?, 0),?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: EventEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.wallTime)
        statement.bindText(3, entity.text)
      }
    }
  }

  /**
   * Runs as a write inside a transaction on the database's connection.
   */
  public override suspend fun insert(event: EventEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfEventEntity.insert(_connection, event)
  }

  /**
   * Emits a new list each time the events table changes, newest id first, with at most limit rows.
   * A limit of 0 yields an empty list, and in SQLite a negative limit means no cap.
   */
  public override fun recent(limit: Int): Flow<List<EventEntity>> {
    val _sql: String = "SELECT * FROM events ORDER BY id DESC LIMIT ?"
    return createFlow(__db, false, arrayOf("events")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        // Positions are resolved by name, since SELECT * fixes no order in the query. A missing
        // column throws here, before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfWallTime: Int = getColumnIndexOrThrow(_stmt, "wall_time")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _result: MutableList<EventEntity> = mutableListOf()
        // step returns true once per result row and false when the rows run out.
        while (_stmt.step()) {
          val _item: EventEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpWallTime: Long
          _tmpWallTime = _stmt.getLong(_columnIndexOfWallTime)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          _item = EventEntity(_tmpId,_tmpWallTime,_tmpText)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun all(): List<EventEntity> {
    val _sql: String = "SELECT * FROM events ORDER BY id"
    // Runs read-only and outside a transaction. It loads the whole table, oldest id first, so its
    // cost grows until trim removes rows.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfWallTime: Int = getColumnIndexOrThrow(_stmt, "wall_time")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _result: MutableList<EventEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: EventEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpWallTime: Long
          _tmpWallTime = _stmt.getLong(_columnIndexOfWallTime)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          _item = EventEntity(_tmpId,_tmpWallTime,_tmpText)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun trim() {
    // Keeps rows whose id is within 5000 of the largest id. For example, with a maximum of 12000,
    // ids below 7000 are deleted, leaving at most 5001 rows. On an empty table MAX gives NULL, the
    // comparison is never true, and nothing is deleted.
    val _sql: String = "DELETE FROM events WHERE id < (SELECT MAX(id) FROM events) - 5000"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // One step runs the delete, and no result rows come back.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No type converters are needed because every column maps directly to Long or String.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
