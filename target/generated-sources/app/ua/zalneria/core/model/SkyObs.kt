package ua.zalneria.core.model

/** Sky observation: relative azimuth and elevation (rad) at a UTC time in milliseconds. */
data class SkyObs(override val t: Long, val utcMs: Long, val relAzRad: Double, val elevRad: Double) : Measurement
