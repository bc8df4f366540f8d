/*
 * Estimates ground speed from a sliding 20 s window of timed position samples. Each update
 * restarts the window when a time gap or an implausible jump breaks continuity. It then measures
 * from the oldest sample through the mid-window sample to the new fix, in a local metric frame.
 * Nearly straight paths use the direct distance, and bent paths sum both legs after checking that
 * each leg exceeds its uncertainty.
 */
package ua.zalneria.nav.engine

import kotlin.math.hypot
import ua.zalneria.core.geo.Geo
import ua.zalneria.core.geo.LatLon
import ua.zalneria.core.geo.LocalFrame

class AndroidSpeedEstimator {
  private val samples = ArrayDeque<Sample>()

  fun reset() {
    samples.clear()
  }

  /**
   * Speed in m/s from the oldest sample, the sample nearest the window's middle
   * and the new fix, or null when they give no consistent estimate.
   */
  fun update(pos: LatLon, t: Long, radius: Double): Double? {
    val last = samples.lastOrNull()
    if (last != null) {
      // Timestamps that are out of order or repeated are ignored and leave the window unchanged.
      if (t <= last.t) return null
      if (t - last.t > MAX_GAP_MS || Geo.distance(last.pos, pos) >
        60.0 * (t - last.t) / 1_000.0 + radius + last.radius
      ) {
        reset()
      }
    }
    samples.addLast(Sample(pos, t, radius))
    // The new sample always survives the trimming, so first() cannot fail.
    while (samples.first().t < t - WINDOW_MS) samples.removeFirst()

    val head = samples.first()
    if (t - head.t < MIN_WINDOW_MS || samples.size < 3) return null
    // This picks the sample closest to the time midpoint. When two are equally close, minBy keeps
    // the earlier one.
    val middle = samples.minBy { kotlin.math.abs(it.t - (head.t + (t - head.t) / 2)) }
    if (middle === head || middle.t == t) return null

    val frame = LocalFrame(head.pos)
    val ab = frame.toEnu(middle.pos)
    val bc = frame.toEnu(pos)
    val ac = doubleArrayOf(bc[0] - ab[0], bc[1] - ab[1])
    val remainder = hypot(bc[0], bc[1])
    val bend = maxOf(MIN_BEND_RADIUS, head.radius, radius, middle.radius)
    if (remainder <= bend) return null
    val ab1 = hypot(ab[0], ab[1])
    val bc1 = hypot(ac[0], ac[1])
    if (ab1 == 0.0 || bc1 == 0.0) return null
    val firstMps = ab1 * 1_000.0 / (middle.t - head.t)
    val secondMps = bc1 * 1_000.0 / (t - middle.t)
    // This is the cosine between the legs. A value below -0.2 means the track doubled back.
    val alignment = (ab[0] * ac[0] + ab[1] * ac[1]) / (ab1 * bc1)
    if (alignment < -0.20) return null
    val bendRatio = secondMps / firstMps
    // For example, a first leg at 10 m/s and a second at 30 m/s give a ratio of 3.0, which is
    // rejected.
    if (bendRatio !in 0.4..2.5) return null
    val movedDistance = if (alignment < 0.85) {
      val firstBend = maxOf(head.radius, middle.radius)
      val thirdBend = maxOf(middle.radius, radius)
      if (ab1 <= firstBend || bc1 <= thirdBend) {
        return null
      }
      ab1 + bc1
    } else {
      remainder
    }
    // For example, 200 m over 10 s gives 20 m/s. Values above 55 m/s return null.
    val value = movedDistance * 1_000.0 / (t - head.t)
    return value.takeIf { it <= MAX_MPS }
  }

  data class Sample(
    val pos: LatLon,
    val t: Long,
    val radius: Double,
  )

  private companion object {
    const val MIN_WINDOW_MS = 4_000L
    const val WINDOW_MS = 20_000L
    const val MAX_GAP_MS = 8_000L
    const val MAX_MPS = 55.0
    const val MIN_BEND_RADIUS = 15.0
  }
}
