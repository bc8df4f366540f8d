/*
 * Stores and queries emitter rows in the `emitters` table of a Room database, implementing
 * EmitterDao over one RoomDatabase held for the object's life. Each method goes through
 * performSuspending, read-only for the SELECTs and inside a write transaction for upserts and
 * deletes. Within that call it prepares SQL, binds parameters by 1-based index, steps and closes
 * the statement. Rows are matched by `key`. A non-null importedRangeM marks a row as imported and
 * n > 0 marks it as learned; the delete and count queries split the table along these two tests,
 * and one row can pass both.
 */
package ua.zalneria.nav.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName")
class EmitterDao_Impl(
  __db: RoomDatabase,
) : EmitterDao {
  /**
   * Database every query runs against; set once in init and never replaced.
   */
  private val __db: RoomDatabase

  /**
   * Used by upsert: it tries the INSERT adapter first and, when that hits a uniqueness conflict,
   * runs the UPDATE adapter for the same entity.
   */
  private val __upsertAdapterOfEmitterEntity: EntityUpsertAdapter<EmitterEntity>

  init {
    this.__db = __db
    this.__upsertAdapterOfEmitterEntity = EntityUpsertAdapter<EmitterEntity>(object :
        EntityInsertAdapter<EmitterEntity>() {
      // Plain INSERT with no conflict clause, so a duplicate key fails here and the row is handed
      // to the update adapter below.
      public override fun createQuery(): String =
          "INSERT INTO `emitters` (`key`,`kind`,`n`,`sumW`,`meanLat`,`meanLon`,`m2`,`firstSeen`,`lastSeen`,`importedRangeM`,`visits`,`seenWall`,`parked`,`sharedN`,`mobile`,`movingN`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Binds the 16 fields in the exact column order of the INSERT; shifting one index would
      // write a value into the wrong column.
      public override fun bind(statement: SQLiteStatement, entity: EmitterEntity) {
        statement.bindText(1, entity.key)
        statement.bindLong(2, entity.kind.toLong())
        statement.bindLong(3, entity.n.toLong())
        statement.bindDouble(4, entity.sumW)
        statement.bindDouble(5, entity.meanLat)
        statement.bindDouble(6, entity.meanLon)
        statement.bindDouble(7, entity.m2)
        statement.bindLong(8, entity.firstSeen)
        statement.bindLong(9, entity.lastSeen)
        // Null stays SQL NULL rather than a number, because the IS NULL / IS NOT NULL tests in the
        // deletes and importedCount use it to tell learned rows from imported ones.
        val _tmpImportedRangeM: Double? = entity.importedRangeM
        if (_tmpImportedRangeM == null) {
          statement.bindNull(10)
        } else {
          statement.bindDouble(10, _tmpImportedRangeM)
        }
        statement.bindLong(11, entity.visits.toLong())
        statement.bindLong(12, entity.seenWall)
        // Booleans are stored as 1 or 0; mobileCount and learnedCounts compare mobile against
        // these exact values.
        val _tmp: Int = if (entity.parked) 1 else 0
        statement.bindLong(13, _tmp.toLong())
        statement.bindLong(14, entity.sharedN.toLong())
        val _tmp_1: Int = if (entity.mobile) 1 else 0
        statement.bindLong(15, _tmp_1.toLong())
        statement.bindLong(16, entity.movingN.toLong())
      }
    }, object : EntityDeleteOrUpdateAdapter<EmitterEntity>() {
      // Rewrites every column of the row whose key matches; the key appears both in SET and in
      // WHERE.
      public override fun createQuery(): String =
          "UPDATE `emitters` SET `key` = ?,`kind` = ?,`n` = ?,`sumW` = ?,`meanLat` = ?,`meanLon` = ?,`m2` = ?,`firstSeen` = ?,`lastSeen` = ?,`importedRangeM` = ?,`visits` = ?,`seenWall` = ?,`parked` = ?,`sharedN` = ?,`mobile` = ?,`movingN` = ? WHERE `key` = ?"

      public override fun bind(statement: SQLiteStatement, entity: EmitterEntity) {
        statement.bindText(1, entity.key)
        statement.bindLong(2, entity.kind.toLong())
        statement.bindLong(3, entity.n.toLong())
        statement.bindDouble(4, entity.sumW)
        statement.bindDouble(5, entity.meanLat)
        statement.bindDouble(6, entity.meanLon)
        statement.bindDouble(7, entity.m2)
        statement.bindLong(8, entity.firstSeen)
        statement.bindLong(9, entity.lastSeen)
        val _tmpImportedRangeM: Double? = entity.importedRangeM
        if (_tmpImportedRangeM == null) {
          statement.bindNull(10)
        } else {
          statement.bindDouble(10, _tmpImportedRangeM)
        }
        statement.bindLong(11, entity.visits.toLong())
        statement.bindLong(12, entity.seenWall)
        val _tmp: Int = if (entity.parked) 1 else 0
        statement.bindLong(13, _tmp.toLong())
        statement.bindLong(14, entity.sharedN.toLong())
        val _tmp_1: Int = if (entity.mobile) 1 else 0
        statement.bindLong(15, _tmp_1.toLong())
        statement.bindLong(16, entity.movingN.toLong())
        // Parameter 17 is the WHERE key, the same value as parameter 1, so the update lands on the
        // row whose insert just conflicted.
        statement.bindText(17, entity.key)
      }
    })
  }

  /**
   * Runs in one write transaction, so a failure on any row rolls back the rows written before it;
   * an empty list writes nothing.
   */
  public override suspend fun upsert(rows: List<EmitterEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfEmitterEntity.upsert(_connection, rows)
  }

  /**
   * Keys with no row are simply absent, a key listed twice still yields one row, and with no ORDER
   * BY the result order need not follow the input: keys [b, a, b, z] with rows a and b stored give
   * two entities in whatever order SQLite returns them.
   */
  public override suspend fun byKeys(keys: List<String>): List<EmitterEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM emitters WHERE `key` IN (")
    val _inputSize: Int = keys.size
    // One ? per key; an empty list leaves `IN ()`, which SQLite accepts and matches nothing. Very
    // long lists can exceed SQLite's limit on bound parameters.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binds keys in list order to placeholders 1..n, matching the ones appended above.
        for (_item: String in keys) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // Columns are found by name, so their order in SELECT * does not matter; a missing column
        // throws before any row is read.
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfN: Int = getColumnIndexOrThrow(_stmt, "n")
        val _columnIndexOfSumW: Int = getColumnIndexOrThrow(_stmt, "sumW")
        val _columnIndexOfMeanLat: Int = getColumnIndexOrThrow(_stmt, "meanLat")
        val _columnIndexOfMeanLon: Int = getColumnIndexOrThrow(_stmt, "meanLon")
        val _columnIndexOfM2: Int = getColumnIndexOrThrow(_stmt, "m2")
        val _columnIndexOfFirstSeen: Int = getColumnIndexOrThrow(_stmt, "firstSeen")
        val _columnIndexOfLastSeen: Int = getColumnIndexOrThrow(_stmt, "lastSeen")
        val _columnIndexOfImportedRangeM: Int = getColumnIndexOrThrow(_stmt, "importedRangeM")
        val _columnIndexOfVisits: Int = getColumnIndexOrThrow(_stmt, "visits")
        val _columnIndexOfSeenWall: Int = getColumnIndexOrThrow(_stmt, "seenWall")
        val _columnIndexOfParked: Int = getColumnIndexOrThrow(_stmt, "parked")
        val _columnIndexOfSharedN: Int = getColumnIndexOrThrow(_stmt, "sharedN")
        val _columnIndexOfMobile: Int = getColumnIndexOrThrow(_stmt, "mobile")
        val _columnIndexOfMovingN: Int = getColumnIndexOrThrow(_stmt, "movingN")
        val _result: MutableList<EmitterEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: EmitterEntity
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpKind: Int
          // Integer columns come back as Long and are narrowed with toInt, which keeps only the
          // low 32 bits of an out-of-range value.
          _tmpKind = _stmt.getLong(_columnIndexOfKind).toInt()
          val _tmpN: Int
          _tmpN = _stmt.getLong(_columnIndexOfN).toInt()
          val _tmpSumW: Double
          _tmpSumW = _stmt.getDouble(_columnIndexOfSumW)
          val _tmpMeanLat: Double
          _tmpMeanLat = _stmt.getDouble(_columnIndexOfMeanLat)
          val _tmpMeanLon: Double
          _tmpMeanLon = _stmt.getDouble(_columnIndexOfMeanLon)
          val _tmpM2: Double
          _tmpM2 = _stmt.getDouble(_columnIndexOfM2)
          val _tmpFirstSeen: Long
          _tmpFirstSeen = _stmt.getLong(_columnIndexOfFirstSeen)
          val _tmpLastSeen: Long
          _tmpLastSeen = _stmt.getLong(_columnIndexOfLastSeen)
          val _tmpImportedRangeM: Double?
          if (_stmt.isNull(_columnIndexOfImportedRangeM)) {
            _tmpImportedRangeM = null
          } else {
            _tmpImportedRangeM = _stmt.getDouble(_columnIndexOfImportedRangeM)
          }
          val _tmpVisits: Int
          _tmpVisits = _stmt.getLong(_columnIndexOfVisits).toInt()
          val _tmpSeenWall: Long
          _tmpSeenWall = _stmt.getLong(_columnIndexOfSeenWall)
          val _tmpParked: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfParked).toInt()
          // Any nonzero stored value reads as true, not only 1.
          _tmpParked = _tmp != 0
          val _tmpSharedN: Int
          _tmpSharedN = _stmt.getLong(_columnIndexOfSharedN).toInt()
          val _tmpMobile: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfMobile).toInt()
          _tmpMobile = _tmp_1 != 0
          val _tmpMovingN: Int
          _tmpMovingN = _stmt.getLong(_columnIndexOfMovingN).toInt()
          _item_1 = EmitterEntity(_tmpKey,_tmpKind,_tmpN,_tmpSumW,_tmpMeanLat,_tmpMeanLon,_tmpM2,_tmpFirstSeen,_tmpLastSeen,_tmpImportedRangeM,_tmpVisits,_tmpSeenWall,_tmpParked,_tmpSharedN,_tmpMobile,_tmpMovingN)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes imported rows never learned locally (n = 0); imported rows with n > 0 stay, as do all
   * rows with null importedRangeM.
   */
  public override suspend fun deleteImported(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM emitters WHERE importedRangeM IS NOT NULL AND n = 0"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Removes every row without importedRangeM, whatever its n; imported rows survive even if they
   * have also gained learned samples.
   */
  public override suspend fun deleteLearned(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM emitters WHERE importedRangeM IS NULL"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Same placeholder scheme as byKeys, run as one DELETE in a write transaction; keys not in the
   * table are ignored.
   */
  public override suspend fun deleteKeys(keys: List<String>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM emitters WHERE `key` IN (")
    val _inputSize: Int = keys.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    performSuspending(__db, false, true) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        for (_item: String in keys) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      }
    }
  }

  /**
   * Counts every row carrying importedRangeM, including those that later gained n > 0, so it can
   * exceed what deleteImported would remove.
   */
  public override suspend fun importedCount(): Int = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT COUNT(*) FROM emitters WHERE importedRangeM IS NOT NULL"
    _connection.prepare(_sql).use { _stmt ->
      if (_stmt.step()) {
        val _tmp: Int
        _tmp = _stmt.getLong(0).toInt()
        _tmp
      } else  {
        0
      }
    }
  }

  // Returns the number of rows removed.
  public override suspend fun deleteLearnedOutside(
    minLat: Double,
    maxLat: Double,
    minLon: Double,
    maxLon: Double,
  ): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM emitters WHERE n > 0 AND (meanLat NOT BETWEEN ? AND ? OR meanLon NOT BETWEEN ? AND ?)"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindDouble(_argIndex, minLat)
      _argIndex++
      _stmt.bindDouble(_argIndex, maxLat)
      _argIndex++
      _stmt.bindDouble(_argIndex, minLon)
      _argIndex++
      _stmt.bindDouble(_argIndex, maxLon)
      _stmt.step()
      // Read on the same connection right after the step, so it reports the rows this DELETE
      // removed.
      getTotalChangedRows(_connection)
    }
  }

  /**
   * Returns learned rows in key order, skipping offset rows and returning at most limit: limit 100
   * with offset 200 gives the 201st to 300th keys. Rows added or deleted between calls shift the
   * later pages.
   */
  public override suspend fun learnedPage(limit: Int, offset: Int): List<EmitterEntity> {
    val _sql: String = "SELECT * FROM emitters WHERE n > 0 ORDER BY `key` LIMIT ? OFFSET ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // limit and offset fill the two ? in order; in SQLite a negative limit means no limit.
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, offset.toLong())
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfN: Int = getColumnIndexOrThrow(_stmt, "n")
        val _columnIndexOfSumW: Int = getColumnIndexOrThrow(_stmt, "sumW")
        val _columnIndexOfMeanLat: Int = getColumnIndexOrThrow(_stmt, "meanLat")
        val _columnIndexOfMeanLon: Int = getColumnIndexOrThrow(_stmt, "meanLon")
        val _columnIndexOfM2: Int = getColumnIndexOrThrow(_stmt, "m2")
        val _columnIndexOfFirstSeen: Int = getColumnIndexOrThrow(_stmt, "firstSeen")
        val _columnIndexOfLastSeen: Int = getColumnIndexOrThrow(_stmt, "lastSeen")
        val _columnIndexOfImportedRangeM: Int = getColumnIndexOrThrow(_stmt, "importedRangeM")
        val _columnIndexOfVisits: Int = getColumnIndexOrThrow(_stmt, "visits")
        val _columnIndexOfSeenWall: Int = getColumnIndexOrThrow(_stmt, "seenWall")
        val _columnIndexOfParked: Int = getColumnIndexOrThrow(_stmt, "parked")
        val _columnIndexOfSharedN: Int = getColumnIndexOrThrow(_stmt, "sharedN")
        val _columnIndexOfMobile: Int = getColumnIndexOrThrow(_stmt, "mobile")
        val _columnIndexOfMovingN: Int = getColumnIndexOrThrow(_stmt, "movingN")
        val _result: MutableList<EmitterEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: EmitterEntity
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpKind: Int
          _tmpKind = _stmt.getLong(_columnIndexOfKind).toInt()
          val _tmpN: Int
          _tmpN = _stmt.getLong(_columnIndexOfN).toInt()
          val _tmpSumW: Double
          _tmpSumW = _stmt.getDouble(_columnIndexOfSumW)
          val _tmpMeanLat: Double
          _tmpMeanLat = _stmt.getDouble(_columnIndexOfMeanLat)
          val _tmpMeanLon: Double
          _tmpMeanLon = _stmt.getDouble(_columnIndexOfMeanLon)
          val _tmpM2: Double
          _tmpM2 = _stmt.getDouble(_columnIndexOfM2)
          val _tmpFirstSeen: Long
          _tmpFirstSeen = _stmt.getLong(_columnIndexOfFirstSeen)
          val _tmpLastSeen: Long
          _tmpLastSeen = _stmt.getLong(_columnIndexOfLastSeen)
          val _tmpImportedRangeM: Double?
          if (_stmt.isNull(_columnIndexOfImportedRangeM)) {
            _tmpImportedRangeM = null
          } else {
            _tmpImportedRangeM = _stmt.getDouble(_columnIndexOfImportedRangeM)
          }
          val _tmpVisits: Int
          _tmpVisits = _stmt.getLong(_columnIndexOfVisits).toInt()
          val _tmpSeenWall: Long
          _tmpSeenWall = _stmt.getLong(_columnIndexOfSeenWall)
          val _tmpParked: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfParked).toInt()
          _tmpParked = _tmp != 0
          val _tmpSharedN: Int
          _tmpSharedN = _stmt.getLong(_columnIndexOfSharedN).toInt()
          val _tmpMobile: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfMobile).toInt()
          _tmpMobile = _tmp_1 != 0
          val _tmpMovingN: Int
          _tmpMovingN = _stmt.getLong(_columnIndexOfMovingN).toInt()
          _item = EmitterEntity(_tmpKey,_tmpKind,_tmpN,_tmpSumW,_tmpMeanLat,_tmpMeanLon,_tmpM2,_tmpFirstSeen,_tmpLastSeen,_tmpImportedRangeM,_tmpVisits,_tmpSeenWall,_tmpParked,_tmpSharedN,_tmpMobile,_tmpMovingN)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts rows flagged mobile, whether learned or imported.
   */
  public override suspend fun mobileCount(): Int = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT COUNT(*) FROM emitters WHERE mobile = 1"
    _connection.prepare(_sql).use { _stmt ->
      if (_stmt.step()) {
        val _tmp: Int
        _tmp = _stmt.getLong(0).toInt()
        _tmp
      } else  {
        0
      }
    }
  }

  public override suspend fun learnedCounts(): List<KindCount> {
    // Only learned, non-mobile rows are counted per kind; a kind with no such rows is left out of
    // the list rather than given a count of 0.
    val _sql: String = "SELECT kind, COUNT(*) AS cnt FROM emitters WHERE n > 0 AND mobile = 0 GROUP BY kind"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<KindCount> = mutableListOf()
        while (_stmt.step()) {
          val _item: KindCount
          val _tmpKind: Int
          // Read by position: 0 is kind and 1 is cnt, matching the SELECT list.
          _tmpKind = _stmt.getLong(0).toInt()
          val _tmpCnt: Int
          _tmpCnt = _stmt.getLong(1).toInt()
          _item = KindCount(_tmpKind,_tmpCnt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because every column maps directly to a String, number or Boolean, so no type
     * converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
