package ua.zalneria.core.route

/** Truck dimensions and weights checked against [TruckLimits]. */
data class TruckProfile(
    val heightM: Double? = null,
    val weightT: Double? = null,
    val axleT: Double? = null,
    val widthM: Double? = null,
    val lengthM: Double? = null,
)
