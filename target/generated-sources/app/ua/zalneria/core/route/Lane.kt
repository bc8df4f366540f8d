package ua.zalneria.core.route

/** Смуга на під'їзді до перехрестя:
 *  arrows — напрямки, куди веде смуга; valid — чи можна рухатись цією смугою. */
data class Lane(val arrows: List<String>, val valid: Boolean)
