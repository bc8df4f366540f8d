/*
 * Decides whether two road candidates lie on one road line, and picks the candidate a Wi-Fi fix
 * should snap to.
 */
@file:JvmName("AndroidRoadTrackerKt")

package ua.zalneria.nav.engine

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import ua.zalneria.core.geo.Geo
import ua.zalneria.core.geo.LocalFrame
import ua.zalneria.core.radio.WifiBracket
import ua.zalneria.core.route.MatchResult
import ua.zalneria.core.route.RoadCandidate

/**
 * True when [b] runs within 25° of [a]'s direction (either way) and lies
 * less than 8 m across [a]'s line.
 */
internal fun sameRoadLine(a: RoadCandidate, b: RoadCandidate): Boolean {
  val headings = abs(Geo.wrapPi(a.bearingRad - b.bearingRad))
  if (minOf(headings, PI - headings) > Math.toRadians(25.0)) return false
  val offset = LocalFrame(a.point).toEnu(b.point)
  val acrossTrack =
    offset[0] * cos(a.bearingRad) - offset[1] * sin(a.bearingRad)
  return abs(acrossTrack) < 8.0
}

internal fun wifiRoadCandidate(
  match: MatchResult,
  bracket: WifiBracket?,
  k95Radius: Double,
): RoadCandidate? {
  // A candidate must lie within 32 m and within half the 95% radius.
  val nearby = match.candidates.filter {
    it.distM <= minOf(32.0, k95Radius / 2.0)
  }
  if (bracket != null) {
    val crossing = nearby
      .filter { bracket.crosses(it.point, it.bearingRad) }
    val center = crossing.firstOrNull() ?: return null
    // The first crossing candidate is kept only if every crossing candidate shares its line.
    return center.takeIf { crossing.all { sameRoadLine(center, it) } }
  }
  if (match.confident) return match.best?.takeIf(nearby::contains)
  // The candidate itself counts toward its 0.78 probability total.
  return nearby.firstOrNull { center ->
    nearby.sumOf { if (sameRoadLine(center, it)) it.prob else 0.0 } >= 0.78
  }
}
