package ua.zalneria.core.model

/** Speed (m/s) with its uncertainty σ (m/s). */
data class SpeedObs(override val t: Long, val speedMps: Double, val sigmaMps: Double) : Measurement
