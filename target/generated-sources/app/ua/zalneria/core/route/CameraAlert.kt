package ua.zalneria.core.route

/** Сповіщення про камеру; [distM] — відстань до неї. */
data class CameraAlert(
    val id: Int,
    val exact: Boolean,
    val distM: Double,
    val limitKmh: Int?,
    val confirmed: Boolean,
)
