package ua.zalneria.core.route

import ua.zalneria.core.geo.LatLon

/** Камера контролю швидкості. */
data class Camera(
    val id: Int,
    val pos: LatLon,
    /** Обмеження швидкості, км/год. */
    val limitKmh: Int?,
    /** Напрямок контролю, градуси. */
    val bearingDeg: Int?,
    val confirmed: Boolean,
    /** Контролює обидва напрямки. */
    val bothWays: Boolean = false,
)
