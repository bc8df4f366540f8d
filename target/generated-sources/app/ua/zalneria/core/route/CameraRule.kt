package ua.zalneria.core.route

import kotlin.math.max

/**
 * Правило предупреждения о камерах впереди: окно по скорости, запас по точности и выбор ближайшей камеры.
 */
object CameraRule {
  const val WARN_SECONDS = 20.0
  const val MIN_WARN_M = 500.0
  const val MAX_MARGIN_M = 1500.0
  const val SILENT_SIGMA_M = 1000.0
  const val NEAR_SIGMA_M = 300.0
  const val NEAR_SIGMA_HYST_M = 50.0
  const val MARGIN_SIGMAS = 2.0
  const val AROUND_MIN_SPEED_MPS = 2.0

  /**
   * Two sigmas, capped at 1500 m; a negative sigma counts as 0 and a NaN or infinite one gets the
   * full cap. Example: sigma 400 gives 800; sigma 900 gives 1500, not 1800.
   */
  private fun margin(sigma: Double): Double =
    if (sigma.isFinite()) (sigma.coerceAtLeast(0.0) * MARGIN_SIGMAS).coerceAtMost(MAX_MARGIN_M) else MAX_MARGIN_M

  fun warnM(speed: Double): Double {
    val s = if (speed.isFinite()) speed.coerceAtLeast(0.0) else 0.0
    // A negative or non-finite speed counts as 0. Example: 10 m/s gives 200 m, raised to 500; 30
    // m/s gives 600 m.
    return max(MIN_WARN_M, s * WARN_SECONDS)
  }

  /** Окно запроса вперёд: радиус предупреждения плюс тот же запас по точности, что и при отсеве. */
  fun lookAheadM(speed: Double, sigma: Double): Double = warnM(speed) + margin(sigma)
  fun lookBehindM(sigma: Double): Double = margin(sigma)

  /** Точное положение при малой сигме; порог с гистерезисом по прошлому состоянию. */
  fun exactAt(sigma: Double, exactFlag: Boolean?): Boolean {
    if (!sigma.isFinite()) return false
    // Hysteresis: an exact state holds until sigma exceeds 350, an inexact one needs sigma of 250
    // or less, and with no history the limit is 300.
    val limit = when (exactFlag) {
      true -> NEAR_SIGMA_M + NEAR_SIGMA_HYST_M
      false -> NEAR_SIGMA_M - NEAR_SIGMA_HYST_M
      null -> NEAR_SIGMA_M
    }
    return sigma <= limit
  }

  /**
   * Ближайшая камера впереди в окне; если впереди нет — самая дальняя из оставшихся позади в пределах запаса.
   * Уже предупреждённая камера удерживается и за пределами окна.
   */
  fun decide(ahead: List<CameraAhead>, speed: Double, sigma: Double, previous: CameraAlert? = null): CameraAlert? {
    val back = margin(sigma)
    val warn = warnM(speed)
    // A camera passes if it is behind by at most the margin, or ahead by at most warn plus margin.
    // The previously warned camera is kept at any forward distance.
    fun includeOpening(a: CameraAhead) = a.distM >= -back &&
      (a.distM - back <= warn ||
       (previous != null && a.id == previous.id))
    val opening = ahead.filter(::includeOpening)
    val chosen = opening.filter { it.distM >= 0 }.minByOrNull { it.distM }
      ?: opening.maxByOrNull { it.distM }
      ?: return null
    // Only a camera ahead can be exact. Past state counts only for the same camera at a positive
    // distance; otherwise the neutral 300 m limit applies.
    val exact = chosen.distM >= 0 && exactAt(sigma, previous?.takeIf { it.id == chosen.id && it.distM > 0 }?.exact)
    return CameraAlert(chosen.id, exact, max(chosen.distM, 0.0), chosen.limitKmh, chosen.confirmed)
  }
}
