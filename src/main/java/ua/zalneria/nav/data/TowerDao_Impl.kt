package ua.zalneria.nav.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION"])
public class TowerDao_Impl(
  __db: RoomDatabase,
) : TowerDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfTaSampleEntity: EntityInsertAdapter<TaSampleEntity>

  private val __upsertAdapterOfTowerEntity: EntityUpsertAdapter<TowerEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfTaSampleEntity = object : EntityInsertAdapter<TaSampleEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `ta_samples` (`id`,`cell`,`lat`,`lon`,`rangeM`,`t`) VALUES (nullif(?, 0),?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: TaSampleEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.cell)
        statement.bindDouble(3, entity.lat)
        statement.bindDouble(4, entity.lon)
        statement.bindDouble(5, entity.rangeM)
        statement.bindLong(6, entity.t)
      }
    }
    this.__upsertAdapterOfTowerEntity = EntityUpsertAdapter<TowerEntity>(object :
        EntityInsertAdapter<TowerEntity>() {
      protected override fun createQuery(): String =
          "INSERT INTO `towers` (`cell`,`lat`,`lon`,`sigmaM`,`samples`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: TowerEntity) {
        statement.bindText(1, entity.cell)
        statement.bindDouble(2, entity.lat)
        statement.bindDouble(3, entity.lon)
        statement.bindDouble(4, entity.sigmaM)
        statement.bindLong(5, entity.samples.toLong())
      }
    }, object : EntityDeleteOrUpdateAdapter<TowerEntity>() {
      protected override fun createQuery(): String =
          "UPDATE `towers` SET `cell` = ?,`lat` = ?,`lon` = ?,`sigmaM` = ?,`samples` = ? WHERE `cell` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: TowerEntity) {
        statement.bindText(1, entity.cell)
        statement.bindDouble(2, entity.lat)
        statement.bindDouble(3, entity.lon)
        statement.bindDouble(4, entity.sigmaM)
        statement.bindLong(5, entity.samples.toLong())
        statement.bindText(6, entity.cell)
      }
    })
  }

  public override suspend fun addSample(s: TaSampleEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfTaSampleEntity.insert(_connection, s)
  }

  public override suspend fun samples(cell: String): List<TaSampleEntity> {
    val _sql: String = "SELECT * FROM ta_samples WHERE cell = ? ORDER BY id DESC LIMIT 200"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, cell)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCell: Int = getColumnIndexOrThrow(_stmt, "cell")
        val _columnIndexOfLat: Int = getColumnIndexOrThrow(_stmt, "lat")
        val _columnIndexOfLon: Int = getColumnIndexOrThrow(_stmt, "lon")
        val _columnIndexOfRangeM: Int = getColumnIndexOrThrow(_stmt, "rangeM")
        val _columnIndexOfT: Int = getColumnIndexOrThrow(_stmt, "t")
        val _result: MutableList<TaSampleEntity> = mutableListOf<TaSampleEntity>()
        while (_stmt.step()) {
          val _item: TaSampleEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCell: String
          _tmpCell = _stmt.getText(_columnIndexOfCell)
          val _tmpLat: Double
          _tmpLat = _stmt.getDouble(_columnIndexOfLat)
          val _tmpLon: Double
          _tmpLon = _stmt.getDouble(_columnIndexOfLon)
          val _tmpRangeM: Double
          _tmpRangeM = _stmt.getDouble(_columnIndexOfRangeM)
          val _tmpT: Long
          _tmpT = _stmt.getLong(_columnIndexOfT)
          _item = TaSampleEntity(_tmpId,_tmpCell,_tmpLat,_tmpLon,_tmpRangeM,_tmpT)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun sampleCount(cell: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM ta_samples WHERE cell = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, cell)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Long
          _tmp = _stmt.getLong(0)
          _result = _tmp.toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteSamplesBetween(fromTs: Long, toTs: Long): Int {
    val _sql: String = "DELETE FROM ta_samples WHERE t BETWEEN ? AND ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, fromTs)
        _argIndex = 2
        _stmt.bindLong(_argIndex, toTs)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun cellsLearnedBetween(fromTs: Long, toTs: Long): List<String> {
    val _sql: String = "SELECT DISTINCT cell FROM ta_samples WHERE t BETWEEN ? AND ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, fromTs)
        _argIndex = 2
        _stmt.bindLong(_argIndex, toTs)
        val _result: MutableList<String> = mutableListOf<String>()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun putTower(t: TowerEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __upsertAdapterOfTowerEntity.upsert(_connection, t)
  }

  public override suspend fun deleteTower(cell: String) {
    val _sql: String = "DELETE FROM towers WHERE cell = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, cell)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun tower(cell: String): TowerEntity? {
    val _sql: String = "SELECT * FROM towers WHERE cell = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, cell)
        val _columnIndexOfCell: Int = getColumnIndexOrThrow(_stmt, "cell")
        val _columnIndexOfLat: Int = getColumnIndexOrThrow(_stmt, "lat")
        val _columnIndexOfLon: Int = getColumnIndexOrThrow(_stmt, "lon")
        val _columnIndexOfSigmaM: Int = getColumnIndexOrThrow(_stmt, "sigmaM")
        val _columnIndexOfSamples: Int = getColumnIndexOrThrow(_stmt, "samples")
        val _result: TowerEntity?
        if (_stmt.step()) {
          val _tmpCell: String
          _tmpCell = _stmt.getText(_columnIndexOfCell)
          val _tmpLat: Double
          _tmpLat = _stmt.getDouble(_columnIndexOfLat)
          val _tmpLon: Double
          _tmpLon = _stmt.getDouble(_columnIndexOfLon)
          val _tmpSigmaM: Double
          _tmpSigmaM = _stmt.getDouble(_columnIndexOfSigmaM)
          val _tmpSamples: Int
          val _tmp: Long
          _tmp = _stmt.getLong(_columnIndexOfSamples)
          _tmpSamples = _tmp.toInt()
          _result = TowerEntity(_tmpCell,_tmpLat,_tmpLon,_tmpSigmaM,_tmpSamples)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun towerCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM towers"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Long
          _tmp = _stmt.getLong(0)
          _result = _tmp.toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
