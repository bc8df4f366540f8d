package ua.zalneria.nav.ui

/**
 * Highway mode with hysteresis: enter when speed has stayed at or above 70 km/h for 30 s AND the
 * distance is > 5 km; exit after 30 s below 50 km/h OR within 2 km. The 70/50 split plus the
 * 30 s dwell prevents flapping.
 */
internal class HighwayMode {
    private var on = false
    private var fastSince: Long? = null
    private var slowSince: Long? = null
    /** Explicit driver choice; null = automatic. */
    var manual: Boolean? = null

    fun reset() {
        on = false; fastSince = null; slowSince = null; manual = null
    }

    fun update(distM: Double?, speedMps: Double?, now: Long, sigmaM: Double = 0.0): Boolean {
        // Position uncertainty guard: highway mode pauses while σ > MAX_SIGMA_M, and the
        // distance is reduced by 2σ.
        val sigma = sigmaM.takeIf { it.isFinite() }?.coerceAtLeast(0.0) ?: Double.MAX_VALUE
        // A non-finite σ has become MAX_VALUE, so it always pauses here, and slowSince is kept.
        if (sigma > MAX_SIGMA_M) {
            on = false; fastSince = null
            return false
        }
        // A null distance counts as unbounded. Example: 6000 m at σ 400 gives 5200, still above
        // ENTER_M.
        val dist = (distM ?: Double.MAX_VALUE) - 2 * sigma
        // A null speed counts as 0, which clears the fast timer and starts the slow one.
        fastSince = if ((speedMps ?: 0.0) >= ENTER_MPS) (fastSince ?: now) else null
        slowSince = if ((speedMps ?: 0.0) < EXIT_MPS) (slowSince ?: now) else null
        on = when {
            // Closer than EXIT_M forces the mode off, even against a manual choice.
            dist < EXIT_M -> false
            manual != null -> manual!!
            !on -> dist > ENTER_M && fastSince?.let { now - it >= HOLD_MS } == true
            else -> slowSince?.let { now - it < HOLD_MS } != false
        }
        return on
    }

    companion object {
        const val ENTER_M = 5000.0
        const val EXIT_M = 2000.0
        const val ENTER_MPS = 19.444444444444443  // 70 km/h
        const val EXIT_MPS = 13.88888888888889    // 50 km/h
        const val HOLD_MS = 30_000L        // «тримається стабільно» — 30 с
        const val MAX_SIGMA_M = 500.0
    }
}
