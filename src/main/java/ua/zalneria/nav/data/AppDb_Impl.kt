package ua.zalneria.nav.data

import a6.f_2
import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.t0_2
import c5.g_2
import c5.i_2
import c5.j_2
import f8.d_2
import kotlin.reflect.KClass

public class AppDb_Impl : AppDb() {
  /**
   * lazy's default synchronized mode builds one DAO per database on first use, even when callers
   * race.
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
   * This list and the one in clearAllTables must name every table built in createAllTables. A
   * table left out is neither tracked for changes nor cleared.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker = InvalidationTracker(this, mutableMapOf(),
      mutableMapOf(), "emitters", "events", "ta_samples", "towers")

  public override fun clearAllTables(): Unit = performClear(false, "emitters", "events",
      "ta_samples", "towers")

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap[EmitterDao::class] = EmitterDao_Impl.getRequiredConverters()
    _typeConvertersMap[EventDao::class] = EventDao_Impl.getRequiredConverters()
    _typeConvertersMap[TowerDao::class] = TowerDao_Impl.getRequiredConverters()
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<*>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<*>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<*>, Any?>):
      List<a5.a_2> {
    val _autoMigrations: MutableList<a5.a_2> = mutableListOf()
    return _autoMigrations
  }

  public override fun emitters(): EmitterDao = _emitterDao.value

  public override fun events(): EventDao = _eventDao.value

  public override fun towers(): TowerDao = _towerDao.value

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // 7 is the schema version. A schema change means changing it together with both hashes and
    // with the hash written into room_master_table.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(7,
        "019fb638d5f2cc0a1e50f433c2bb0da3", "a14d5b737ee5581cf162b5eb645697fc") {
      public override fun createAllTables(connection: g5.a_2) {
        // The DEFAULT clauses on visits through movingN must stay identical to the default strings
        // given for those columns in onValidateSchema. importedRangeM is the only column that may
        // be null.
        f_2.m("CREATE TABLE IF NOT EXISTS `emitters` (`key` TEXT NOT NULL, `kind` INTEGER NOT NULL, `n` INTEGER NOT NULL, `sumW` REAL NOT NULL, `meanLat` REAL NOT NULL, `meanLon` REAL NOT NULL, `m2` REAL NOT NULL, `firstSeen` INTEGER NOT NULL, `lastSeen` INTEGER NOT NULL, `importedRangeM` REAL, `visits` INTEGER NOT NULL DEFAULT 1, `seenWall` INTEGER NOT NULL DEFAULT 0, `parked` INTEGER NOT NULL DEFAULT 0, `sharedN` INTEGER NOT NULL DEFAULT 0, `mobile` INTEGER NOT NULL DEFAULT 0, `movingN` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`key`))",
            connection)
        f_2.m("CREATE INDEX IF NOT EXISTS `index_emitters_kind` ON `emitters` (`kind`)",
            connection)
        // AUTOINCREMENT stops SQLite from reusing the ids of deleted rows.
        f_2.m("CREATE TABLE IF NOT EXISTS `events` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `wall_time` INTEGER NOT NULL, `text` TEXT NOT NULL)",
            connection)
        f_2.m("CREATE TABLE IF NOT EXISTS `ta_samples` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `cell` TEXT NOT NULL, `lat` REAL NOT NULL, `lon` REAL NOT NULL, `rangeM` REAL NOT NULL, `t` INTEGER NOT NULL)",
            connection)
        f_2.m("CREATE INDEX IF NOT EXISTS `index_ta_samples_cell` ON `ta_samples` (`cell`)",
            connection)
        f_2.m("CREATE TABLE IF NOT EXISTS `towers` (`cell` TEXT NOT NULL, `lat` REAL NOT NULL, `lon` REAL NOT NULL, `sigmaM` REAL NOT NULL, `samples` INTEGER NOT NULL, PRIMARY KEY(`cell`))",
            connection)
        f_2.m("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)",
            connection)
        // This hash must equal the first hash passed to the delegate above. INSERT OR REPLACE on
        // the fixed id 42 keeps room_master_table at one row, even when this runs again.
        f_2.m("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '019fb638d5f2cc0a1e50f433c2bb0da3')",
            connection)
      }

      // Only the four entity tables are dropped. room_master_table stays, and createAllTables
      // overwrites its single row.
      public override fun dropAllTables(connection: g5.a_2) {
        f_2.m("DROP TABLE IF EXISTS `emitters`", connection)
        f_2.m("DROP TABLE IF EXISTS `events`", connection)
        f_2.m("DROP TABLE IF EXISTS `ta_samples`", connection)
        f_2.m("DROP TABLE IF EXISTS `towers`", connection)
      }

      public override fun onCreate(connection: g5.a_2) {
      }

      public override fun onOpen(connection: g5.a_2) {
        // This runs on every open, so the invalidation tracker is set up for each new connection.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: g5.a_2) {
        m8.b_2.t(connection)
      }

      public override fun onPostMigrate(connection: g5.a_2) {
      }

      // Tables are checked in a fixed order. The first table whose expected shape differs from the
      // one found returns at once with false and a message holding both shapes, so the later
      // tables go unchecked.
      public override fun onValidateSchema(connection: g5.a_2): t0_2 {
        val _columnsEmitters: MutableMap<String, g_2> = mutableMapOf()
        _columnsEmitters["key"] = g_2("key", "TEXT", true, 1, null,
            1)
        _columnsEmitters["kind"] = g_2("kind", "INTEGER", true, 0, null,
            1)
        _columnsEmitters["n"] = g_2("n", "INTEGER", true, 0, null,
            1)
        _columnsEmitters["sumW"] = g_2("sumW", "REAL", true, 0, null,
            1)
        _columnsEmitters["meanLat"] = g_2("meanLat", "REAL", true, 0,
            null, 1)
        _columnsEmitters["meanLon"] = g_2("meanLon", "REAL", true, 0,
            null, 1)
        _columnsEmitters["m2"] = g_2("m2", "REAL", true, 0, null, 1)
        _columnsEmitters["firstSeen"] = g_2("firstSeen", "INTEGER", true, 0,
            null, 1)
        _columnsEmitters["lastSeen"] = g_2("lastSeen", "INTEGER", true, 0,
            null, 1)
        // This is false because importedRangeM is declared REAL without NOT NULL.
        _columnsEmitters["importedRangeM"] = g_2("importedRangeM", "REAL", false, 0,
            null, 1)
        // This "1" and the "0" strings below mirror the DEFAULT clauses in CREATE TABLE emitters.
        // Change both together.
        _columnsEmitters["visits"] = g_2("visits", "INTEGER", true, 0, "1",
            1)
        _columnsEmitters["seenWall"] = g_2("seenWall", "INTEGER", true, 0, "0",
            1)
        _columnsEmitters["parked"] = g_2("parked", "INTEGER", true, 0, "0",
            1)
        _columnsEmitters["sharedN"] = g_2("sharedN", "INTEGER", true, 0, "0",
            1)
        _columnsEmitters["mobile"] = g_2("mobile", "INTEGER", true, 0, "0",
            1)
        _columnsEmitters["movingN"] = g_2("movingN", "INTEGER", true, 0, "0",
            1)
        val _foreignKeysEmitters: MutableSet<i_2> = mutableSetOf()
        val _indicesEmitters: MutableSet<i_2> = mutableSetOf()
        // The name, the false flag and the column list must match the CREATE INDEX on emitters.
        _indicesEmitters.add(i_2("index_emitters_kind", false,
            listOf("kind"), listOf("ASC")))
        val _infoEmitters: j_2 = j_2("emitters", _columnsEmitters,
            _foreignKeysEmitters, _indicesEmitters)
        val _existingEmitters: j_2 = d_2.B("emitters",
            connection)
        if (!_infoEmitters.equals(_existingEmitters)) {
          return t0_2("emitters(ua.zalneria.nav.data.EmitterEntity).\n Expected:\n${_infoEmitters}\n Found:\n${_existingEmitters}",
              false)
        }
        val _columnsEvents: MutableMap<String, g_2> = mutableMapOf()
        _columnsEvents["id"] = g_2("id", "INTEGER", true, 1, null,
            1)
        _columnsEvents["wall_time"] = g_2("wall_time", "INTEGER", true, 0,
            null, 1)
        _columnsEvents["text"] = g_2("text", "TEXT", true, 0, null,
            1)
        val _foreignKeysEvents: MutableSet<i_2> = mutableSetOf()
        val _indicesEvents: MutableSet<i_2> = mutableSetOf()
        val _infoEvents: j_2 = j_2("events", _columnsEvents,
            _foreignKeysEvents, _indicesEvents)
        val _existingEvents: j_2 = d_2.B("events", connection)
        if (!_infoEvents.equals(_existingEvents)) {
          return t0_2("events(ua.zalneria.nav.data.EventEntity).\n Expected:\n${_infoEvents}\n Found:\n${_existingEvents}",
              false)
        }
        val _columnsTaSamples: MutableMap<String, g_2> = mutableMapOf()
        _columnsTaSamples["id"] = g_2("id", "INTEGER", true, 1, null,
            1)
        _columnsTaSamples["cell"] = g_2("cell", "TEXT", true, 0, null,
            1)
        _columnsTaSamples["lat"] = g_2("lat", "REAL", true, 0, null,
            1)
        _columnsTaSamples["lon"] = g_2("lon", "REAL", true, 0, null,
            1)
        _columnsTaSamples["rangeM"] = g_2("rangeM", "REAL", true, 0, null,
            1)
        _columnsTaSamples["t"] = g_2("t", "INTEGER", true, 0, null,
            1)
        val _foreignKeysTaSamples: MutableSet<i_2> = mutableSetOf()
        val _indicesTaSamples: MutableSet<i_2> = mutableSetOf()
        _indicesTaSamples.add(i_2("index_ta_samples_cell", false,
            listOf("cell"), listOf("ASC")))
        val _infoTaSamples: j_2 = j_2("ta_samples",
            _columnsTaSamples, _foreignKeysTaSamples, _indicesTaSamples)
        val _existingTaSamples: j_2 = d_2.B("ta_samples",
            connection)
        if (!_infoTaSamples.equals(_existingTaSamples)) {
          return t0_2("ta_samples(ua.zalneria.nav.data.TaSampleEntity).\n Expected:\n${_infoTaSamples}\n Found:\n${_existingTaSamples}",
              false)
        }
        val _columnsTowers: MutableMap<String, g_2> = mutableMapOf()
        _columnsTowers["cell"] = g_2("cell", "TEXT", true, 1, null,
            1)
        _columnsTowers["lat"] = g_2("lat", "REAL", true, 0, null, 1)
        _columnsTowers["lon"] = g_2("lon", "REAL", true, 0, null, 1)
        _columnsTowers["sigmaM"] = g_2("sigmaM", "REAL", true, 0, null,
            1)
        _columnsTowers["samples"] = g_2("samples", "INTEGER", true, 0, null,
            1)
        val _foreignKeysTowers: MutableSet<i_2> = mutableSetOf()
        val _indicesTowers: MutableSet<i_2> = mutableSetOf()
        val _infoTowers: j_2 = j_2("towers", _columnsTowers,
            _foreignKeysTowers, _indicesTowers)
        val _existingTowers: j_2 = d_2.B("towers", connection)
        if (!_infoTowers.equals(_existingTowers)) {
          return t0_2("towers(ua.zalneria.nav.data.TowerEntity).\n Expected:\n${_infoTowers}\n Found:\n${_existingTowers}",
              false)
        }
        // This is reached only when all four tables match.
        return t0_2(null, true)
      }
    }
    return _openDelegate
  }
}
