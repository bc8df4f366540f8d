package ua.zalneria.core.sky

/** Положение светила: [azimuthRad] и [elevationRad] в радианах,
 * [illumination] — освещённая доля диска (по умолчанию 1.0). */
data class SkyPos(
    val azimuthRad: Double,
    val elevationRad: Double,
    val illumination: Double = 1.0,
)
