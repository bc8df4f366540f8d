/*
 * Declares the Room database over four entity tables and upgrades older on-disk schemas to version
 * 7 through a chain of one-step migrations. create opens the file named zalneria.db with all six
 * migrations registered. Room runs them in order from the stored version, so a version 3 database
 * passes through 3→4, 4→5, 5→6 and 6→7. Each step after the first adds a NOT NULL column with a
 * default, which fills every row already present.
 */
package ua.zalneria.nav.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
  entities = [EmitterEntity::class, EventEntity::class,
    TaSampleEntity::class, TowerEntity::class],
  version = 7, exportSchema = false)
abstract class AppDb : RoomDatabase() {
  abstract fun emitters(): EmitterDao
  abstract fun events(): EventDao
  abstract fun towers(): TowerDao

  companion object {
    private val M1_2 = object : Migration(1, 2) {
      override fun migrate(db: SupportSQLiteDatabase) {
        // IF NOT EXISTS lets these statements run without failing when a table or index of that
        // name is already there.
        db.execSQL("CREATE TABLE IF NOT EXISTS `ta_samples` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `cell` TEXT NOT NULL, `lat` REAL NOT NULL, `lon` REAL NOT NULL, `rangeM` REAL NOT NULL, `t` INTEGER NOT NULL)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_ta_samples_cell` ON `ta_samples` (`cell`)")
        db.execSQL("CREATE TABLE IF NOT EXISTS `towers` (`cell` TEXT NOT NULL, `lat` REAL NOT NULL, `lon` REAL NOT NULL, `sigmaM` REAL NOT NULL, `samples` INTEGER NOT NULL, PRIMARY KEY(`cell`))")
      }
    }
    private val M2_3 = object : Migration(2, 3) {
      override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE `emitters` ADD COLUMN `visits` INTEGER NOT NULL DEFAULT 1")
        db.execSQL("ALTER TABLE `emitters` ADD COLUMN `seenWall` INTEGER NOT NULL DEFAULT 0")
      }
    }
    // wiersze z n > 0 od razu oznaczone jako zaparkowane
    private val M3_4 = object : Migration(3, 4) {
      override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE `emitters` ADD COLUMN `parked` INTEGER NOT NULL DEFAULT 0")
        // Backfill for the new column: every existing row first gets 0 from the default, and then
        // rows with n above 0 are set to 1.
        db.execSQL("UPDATE `emitters` SET `parked` = 1 WHERE n > 0")
      }
    }
    private val M4_5 = object : Migration(4, 5) {
      override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE `emitters` ADD COLUMN `sharedN` INTEGER NOT NULL DEFAULT 0")
      }
    }
    internal val M5_6 = object : Migration(5, 6) {
      override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE `emitters` ADD COLUMN `mobile` INTEGER NOT NULL DEFAULT 0")
      }
    }
    internal val M6_7 = object : Migration(6, 7) {
      override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE `emitters` ADD COLUMN `movingN` INTEGER NOT NULL DEFAULT 0")
      }
    }
    fun create(ctx: Context): AppDb =
      Room.databaseBuilder(ctx, AppDb::class.java, "zalneria.db")
        .addMigrations(M1_2, M2_3, M3_4, M4_5, M5_6, M6_7).build()
  }
}
