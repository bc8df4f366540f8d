package ua.zalneria.nav.engine

/** Состояние живой тревоги: регион, активность, время изменения и ошибка опроса. */
data class AlertState(
    val region: String? = null, val active: Boolean = false,
    val since: String? = null, val error: String? = null
)
