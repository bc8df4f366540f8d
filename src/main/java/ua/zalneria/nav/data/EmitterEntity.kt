/*
 * Stores one emitter's accumulated statistics as a row of the emitters table and converts it to
 * and from EmitterStats. The conversion works field by field in both directions. of flattens a
 * stats object into a row, and toStats rebuilds the object. The radio kind is stored as its enum
 * ordinal.
 */
package ua.zalneria.nav.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import ua.zalneria.core.model.RadioKind
import ua.zalneria.core.radio.EmitterStats

/**
 * The key column is the primary key and also has its own index. Columns that declare a
 * defaultValue get that value in SQL when a row is written without them, so visits reads 1 and the
 * flags and counters read 0.
 */
@Entity(tableName = "emitters", indices = [Index("key")])
data class EmitterEntity(
    @PrimaryKey val key: String,
    val kind: Int,
    val n: Int,
    val sumW: Double,
    val meanLat: Double,
    val meanLon: Double,
    val m2: Double,
    val firstSeen: Long,
    val lastSeen: Long,
    val importedRangeM: Double?,
    @ColumnInfo(defaultValue = "1") val visits: Int = 1,
    @ColumnInfo(name = "seen_wall", defaultValue = "0") val seenWall: Long = 0,
    @ColumnInfo(defaultValue = "0") val parked: Boolean = false,
    @ColumnInfo(name = "shared_n", defaultValue = "0") val sharedN: Int = 0,
    @ColumnInfo(defaultValue = "0") val mobile: Boolean = false,
    @ColumnInfo(name = "moving_n", defaultValue = "0") val movingN: Int = 0,
) {
    /**
     * kind is looked up by position in RadioKind.entries. A stored value outside 0 until
     * entries.size throws. Reordering the enum silently changes what existing rows mean.
     */
    fun toStats() = EmitterStats(
        key, RadioKind.entries[kind], n, sumW, meanLat, meanLon, m2, firstSeen, lastSeen,
        importedRangeM, visits, seenWall, parked, sharedN, mobile, movingN,
    )

    companion object {
        // Every argument is passed by position, so its order must match the constructor. kind is
        // saved as the ordinal that toStats indexes with.
        fun of(s: EmitterStats) = EmitterEntity(
            s.key,
            s.kind.ordinal,
            s.n,
            s.sumW,
            s.meanLat,
            s.meanLon,
            s.m2,
            s.firstSeen,
            s.lastSeen,
            s.importedRangeM,
            s.visits,
            s.seenWall,
            s.parked,
            s.sharedN,
            s.mobile,
            s.movingN,
        )
    }
}
