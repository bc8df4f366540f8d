package ua.zalneria.core.radio

import ua.zalneria.core.geo.LatLon
import ua.zalneria.core.model.RadioKind
import kotlin.math.sqrt

/**
 * Imported cells arrive with n = 0 and sumW = 0, so their spread comes only from importedRangeM.
 */
data class EmitterStats(
    val key: String,
    val kind: RadioKind,
    val n: Int,
    /** Σw_i */
    val sumW: Double,
    val meanLat: Double,
    val meanLon: Double,
    /** Σ w_i |s_i − μ|² навколо поточного центру */
    val m2: Double,
    val firstSeen: Long,
    val lastSeen: Long,
    /** радіус з імпорту (OpenCellID), м */
    val importedRangeM: Double? = null,
    val visits: Int = 1,
    val seenWall: Long = 0L,
    val parked: Boolean = false,
    val sharedN: Int = 0,
    val mobile: Boolean = false,
    val movingN: Int = 0,
) {
    val center: LatLon
        get() = LatLon(meanLat, meanLon)

    /** n − sharedN, не менше нуля */
    val ownN: Int
        get() = (n - sharedN).coerceAtLeast(0)

    /** розкид емітера, м; за малої кількості спостережень — половина радіуса імпорту */
    val spreadM: Double
        get() =
            if (importedRangeM != null && n < 3) {
                // An imported 2000 m range gives a 1000 m spread until the third observation.
                importedRangeM / 2.0
            } else {
                // Weighted RMS distance from the centre, for example m2 = 2500 and sumW = 1 give
                // 50 m. A zero weight yields 0 instead of NaN.
                if (sumW > 0) sqrt(m2 / sumW) else 0.0
            }
}
