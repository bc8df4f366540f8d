package ua.zalneria.core.model

/**
 * Качество GNSS-сигнала и количество видимых/использованных НКА.
 *
 * @param cn0Top4     — C/N0 по четырём лучшим НКА.
 * @param cn0Std      — σ C/N0.
 * @param agcDb       — AGC, дБ.
 */
data class GnssSignal(
    override val t: Long,
    val satsVisible: Int,
    val satsUsed: Int,
    val cn0Top4: Double?,
    val cn0Std: Double?,
    val agcDb: Double? = null,
) : Measurement
