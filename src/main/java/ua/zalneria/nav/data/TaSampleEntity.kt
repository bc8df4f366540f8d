package ua.zalneria.nav.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A single Timing-Advance observation: while camped on [cell], the TA gave a
 * range of [rangeM] metres, observed at the position ([lat],[lon]) at time [t].
 */
@Entity(tableName = "ta_samples")
data class TaSampleEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val cell: String,
    val lat: Double,
    val lon: Double,
    val rangeM: Double,
    val t: Long,
)
