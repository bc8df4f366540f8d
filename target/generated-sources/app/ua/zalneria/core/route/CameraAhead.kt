package ua.zalneria.core.route

/** Камера попереду на маршруті; [distM] — відстань до неї. */
data class CameraAhead(
    val id: Int,
    val distM: Double,
    val limitKmh: Int?,
    val confirmed: Boolean,
)
