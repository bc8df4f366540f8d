package ua.zalneria.core.route

/**
 * Действующее для данного ребра скоростное ограничение в км/ч и происхождение.
 */
data class SpeedLimit(
    val kmh: Int,
    val explicit: Boolean, // false — значение по умолчанию для класса дороги
)
