package ua.zalneria.core.model

/** Yaw change (rad) over the time interval dtS (s). */
data class YawDelta(override val t: Long, val dYawRad: Double, val dtS: Double) : Measurement
