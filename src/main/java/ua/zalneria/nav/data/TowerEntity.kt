package ua.zalneria.nav.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A learned tower position for [cell], persisted with its residual sigma
 * [sigmaM] and the number of [samples] behind it.
 */
@Entity(tableName = "towers")
data class TowerEntity(
    @PrimaryKey val cell: String,
    val lat: Double,
    val lon: Double,
    val sigmaM: Double,
    val samples: Int
)
