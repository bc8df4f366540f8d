/*
 * Room's database class for four tables: emitters, events, ta_samples and towers. It builds each
 * DAO lazily, creates or drops the tables, and checks an existing file's schema against the one
 * declared here. Room calls createOpenDelegate when it opens the database. The delegate runs
 * createAllTables on a fresh file and onValidateSchema otherwise, and onOpen connects the
 * invalidation tracker. The four table names are repeated in the tracker, clearAllTables,
 * createAllTables, dropAllTables and onValidateSchema, so any table added or renamed must change
 * in all five places.
 */
package ua.zalneria.nav.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

public class AppDb_Impl : AppDb() {
  /**
   * Kotlin's default lazy is synchronized, so the DAO is built on first use and concurrent first
   * callers share one instance bound to this database.
   */
  private val _emitterDao: Lazy<EmitterDao> = lazy {
    EmitterDao_Impl(this)
  }

  private val _eventDao: Lazy<EventDao> = lazy {
    EventDao_Impl(this)
  }

  private val _towerDao: Lazy<TowerDao> = lazy {
    TowerDao_Impl(this)
  }

  /**
   * Observers of these four tables are told when writes touch them; the two empty maps mean there
   * are no shadow tables and no views to track.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker = InvalidationTracker(this, mutableMapOf(),
      mutableMapOf(), "emitters", "events", "ta_samples", "towers")

  /**
   * The false flag says no foreign keys need handling, which matches the empty foreign-key sets
   * checked in onValidateSchema; rows are deleted but the tables remain.
   */
  public override fun clearAllTables(): Unit = performClear(false, "emitters", "events",
      "ta_samples", "towers")

  /**
   * Maps each DAO interface to the converter classes its implementation reports needing, so the
   * required converters can be looked up per DAO.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap[EmitterDao::class] = EmitterDao_Impl.getRequiredConverters()
    _typeConvertersMap[EventDao::class] = EventDao_Impl.getRequiredConverters()
    _typeConvertersMap[TowerDao::class] = TowerDao_Impl.getRequiredConverters()
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs are declared, so this set is always empty.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns an empty list, so this class supplies no automatic migrations between schema versions.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each accessor returns the cached lazy instance, so repeated calls on one database give the
   * same DAO.
   */
  public override fun emitters(): EmitterDao = _emitterDao.value

  public override fun events(): EventDao = _eventDao.value

  public override fun towers(): TowerDao = _towerDao.value

  /**
   * The delegate gets the schema version 7 and two hash strings; the first is the one written into
   * room_master_table below, so the two must stay equal.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(7,
        "019fb638d5f2cc0a1e50f433c2bb0da3", "a1ac4beaa1f55ae7b8947fb25e49ccb2") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // importedRangeM is the only nullable column in the whole schema. The columns with DEFAULT
        // clauses take those values when an insert leaves them out.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `emitters` (`key` TEXT NOT NULL, `kind` INTEGER NOT NULL, `n` INTEGER NOT NULL, `sumW` REAL NOT NULL, `meanLat` REAL NOT NULL, `meanLon` REAL NOT NULL, `m2` REAL NOT NULL, `firstSeen` INTEGER NOT NULL, `lastSeen` INTEGER NOT NULL, `importedRangeM` REAL, `visits` INTEGER NOT NULL DEFAULT 1, `seenWall` INTEGER NOT NULL DEFAULT 0, `parked` INTEGER NOT NULL DEFAULT 0, `sharedN` INTEGER NOT NULL DEFAULT 0, `mobile` INTEGER NOT NULL DEFAULT 0, `movingN` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`key`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_emitters_kind` ON `emitters` (`kind`)")
        // AUTOINCREMENT makes SQLite never reuse an id, even after the rows with the highest ids
        // are deleted.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `events` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `wall_time` INTEGER NOT NULL, `text` TEXT NOT NULL)")
        // The cell column is indexed for lookups by cell, but there is no foreign key to towers,
        // so samples can name cells that have no tower row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `ta_samples` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `cell` TEXT NOT NULL, `lat` REAL NOT NULL, `lon` REAL NOT NULL, `rangeM` REAL NOT NULL, `t` INTEGER NOT NULL)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_ta_samples_cell` ON `ta_samples` (`cell`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `towers` (`cell` TEXT NOT NULL, `lat` REAL NOT NULL, `lon` REAL NOT NULL, `sigmaM` REAL NOT NULL, `samples` INTEGER NOT NULL, PRIMARY KEY(`cell`))")
        // This table keeps the schema identity so a later open can tell whether the stored schema
        // matches this code.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on the fixed id keeps a single row, so running this again overwrites
        // the hash instead of adding a row.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '019fb638d5f2cc0a1e50f433c2bb0da3')")
      }

      // Dropping a table also drops its indices in SQLite. room_master_table is not dropped here.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `emitters`")
        connection.execSQL("DROP TABLE IF EXISTS `events`")
        connection.execSQL("DROP TABLE IF EXISTS `ta_samples`")
        connection.execSQL("DROP TABLE IF EXISTS `towers`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Without this step, writes made through this connection would not reach observers
        // registered with the invalidation tracker.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Clears FTS sync triggers before a migration runs; none of the tables created here is an
        // FTS table.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // For each table, a TableInfo is built from the expected definition and compared with
      // TableInfo.read on the live connection. The tables are checked in the order emitters,
      // events, ta_samples, towers, and the first mismatch returns at once with both dumps in its
      // message. A success result comes only when all four match.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsEmitters: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The arguments are name, SQLite type, not-null flag, primary-key position (1 marks the
        // key column, 0 any other), and the default value as SQL text.
        _columnsEmitters["key"] = TableInfo.Column("key", "TEXT", true, 1, null,
            1)
        _columnsEmitters["kind"] = TableInfo.Column("kind", "INTEGER", true, 0, null,
            1)
        _columnsEmitters["n"] = TableInfo.Column("n", "INTEGER", true, 0, null,
            1)
        _columnsEmitters["sumW"] = TableInfo.Column("sumW", "REAL", true, 0, null,
            1)
        _columnsEmitters["meanLat"] = TableInfo.Column("meanLat", "REAL", true, 0,
            null, 1)
        _columnsEmitters["meanLon"] = TableInfo.Column("meanLon", "REAL", true, 0,
            null, 1)
        _columnsEmitters["m2"] = TableInfo.Column("m2", "REAL", true, 0, null, 1)
        _columnsEmitters["firstSeen"] = TableInfo.Column("firstSeen", "INTEGER", true, 0,
            null, 1)
        _columnsEmitters["lastSeen"] = TableInfo.Column("lastSeen", "INTEGER", true, 0,
            null, 1)
        // The false flag matches the column's lack of NOT NULL in the CREATE statement.
        _columnsEmitters["importedRangeM"] = TableInfo.Column("importedRangeM", "REAL", false, 0,
            null, 1)
        // Defaults such as "1" here must stay in step with the DEFAULT clauses in createAllTables,
        // or a freshly created file fails its own check.
        _columnsEmitters["visits"] = TableInfo.Column("visits", "INTEGER", true, 0, "1",
            1)
        _columnsEmitters["seenWall"] = TableInfo.Column("seenWall", "INTEGER", true, 0, "0",
            1)
        _columnsEmitters["parked"] = TableInfo.Column("parked", "INTEGER", true, 0, "0",
            1)
        _columnsEmitters["sharedN"] = TableInfo.Column("sharedN", "INTEGER", true, 0, "0",
            1)
        _columnsEmitters["mobile"] = TableInfo.Column("mobile", "INTEGER", true, 0, "0",
            1)
        _columnsEmitters["movingN"] = TableInfo.Column("movingN", "INTEGER", true, 0, "0",
            1)
        val _foreignKeysEmitters: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesEmitters: MutableSet<TableInfo.Index> = mutableSetOf()
        // The expected index is non-unique and ascending on kind. Indices are part of the
        // comparison, so a file missing index_emitters_kind fails validation.
        _indicesEmitters.add(TableInfo.Index("index_emitters_kind", false,
            listOf("kind"), listOf("ASC")))
        val _infoEmitters: TableInfo = TableInfo("emitters", _columnsEmitters,
            _foreignKeysEmitters, _indicesEmitters)
        val _existingEmitters: TableInfo = TableInfo.read(connection, "emitters")
        // Example: a file whose emitters table lacks movingN reads back 15 columns against 16
        // expected, equals is false, and a failed result carries both descriptions.
        if (!_infoEmitters.equals(_existingEmitters)) {
          return RoomOpenDelegate.ValidationResult(false, "emitters(ua.zalneria.nav.data.EmitterEntity).\n Expected:\n${_infoEmitters}\n Found:\n${_existingEmitters}")
        }
        val _columnsEvents: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsEvents["id"] = TableInfo.Column("id", "INTEGER", true, 1, null,
            1)
        _columnsEvents["wall_time"] = TableInfo.Column("wall_time", "INTEGER", true, 0,
            null, 1)
        _columnsEvents["text"] = TableInfo.Column("text", "TEXT", true, 0, null,
            1)
        val _foreignKeysEvents: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesEvents: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoEvents: TableInfo = TableInfo("events", _columnsEvents,
            _foreignKeysEvents, _indicesEvents)
        // The events table has no indices, so only its three columns have to match.
        val _existingEvents: TableInfo = TableInfo.read(connection, "events")
        if (!_infoEvents.equals(_existingEvents)) {
          return RoomOpenDelegate.ValidationResult(false, "events(ua.zalneria.nav.data.EventEntity).\n Expected:\n${_infoEvents}\n Found:\n${_existingEvents}")
        }
        val _columnsTaSamples: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTaSamples["id"] = TableInfo.Column("id", "INTEGER", true, 1, null,
            1)
        _columnsTaSamples["cell"] = TableInfo.Column("cell", "TEXT", true, 0, null,
            1)
        _columnsTaSamples["lat"] = TableInfo.Column("lat", "REAL", true, 0, null,
            1)
        _columnsTaSamples["lon"] = TableInfo.Column("lon", "REAL", true, 0, null,
            1)
        _columnsTaSamples["rangeM"] = TableInfo.Column("rangeM", "REAL", true, 0, null,
            1)
        _columnsTaSamples["t"] = TableInfo.Column("t", "INTEGER", true, 0, null,
            1)
        val _foreignKeysTaSamples: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTaSamples: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesTaSamples.add(TableInfo.Index("index_ta_samples_cell", false,
            listOf("cell"), listOf("ASC")))
        val _infoTaSamples: TableInfo = TableInfo("ta_samples",
            _columnsTaSamples, _foreignKeysTaSamples, _indicesTaSamples)
        // Both the six columns and index_ta_samples_cell must match the file.
        val _existingTaSamples: TableInfo = TableInfo.read(connection, "ta_samples")
        if (!_infoTaSamples.equals(_existingTaSamples)) {
          return RoomOpenDelegate.ValidationResult(false, "ta_samples(ua.zalneria.nav.data.TaSampleEntity).\n Expected:\n${_infoTaSamples}\n Found:\n${_existingTaSamples}")
        }
        val _columnsTowers: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTowers["cell"] = TableInfo.Column("cell", "TEXT", true, 1, null,
            1)
        _columnsTowers["lat"] = TableInfo.Column("lat", "REAL", true, 0, null, 1)
        _columnsTowers["lon"] = TableInfo.Column("lon", "REAL", true, 0, null, 1)
        _columnsTowers["sigmaM"] = TableInfo.Column("sigmaM", "REAL", true, 0, null,
            1)
        _columnsTowers["samples"] = TableInfo.Column("samples", "INTEGER", true, 0, null,
            1)
        val _foreignKeysTowers: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTowers: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoTowers: TableInfo = TableInfo("towers", _columnsTowers,
            _foreignKeysTowers, _indicesTowers)
        // Towers is the last table checked; passing here means every table matched.
        val _existingTowers: TableInfo = TableInfo.read(connection, "towers")
        if (!_infoTowers.equals(_existingTowers)) {
          return RoomOpenDelegate.ValidationResult(false, "towers(ua.zalneria.nav.data.TowerEntity).\n Expected:\n${_infoTowers}\n Found:\n${_existingTowers}")
        }
        // Success carries no message, so the null is expected.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }
}
