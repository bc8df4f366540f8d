/*
 * Turns guidance fixes into a road-snapped position, or null when no snap is justified. Each
 * update first rejects fixes that are not vehicle fixes, lack a position or measurement time, or
 * have too wide a radius. It then compares the fix with the previous sample to decide whether the
 * MapMatcher track continues or restarts, and steps the matcher. For Wi-Fi fixes the snap needs a
 * candidate that agrees with the previous Wi-Fi road; for other fixes it needs a confident best
 * match near the fix. Passing a different graph builds a new matcher and clears all state.
 */
package ua.zalneria.nav.engine

import ua.zalneria.core.geo.Geo
import ua.zalneria.core.geo.LatLon
import ua.zalneria.core.motion.MotionMode
import ua.zalneria.core.route.MapMatcher
import ua.zalneria.core.route.MatchResult
import ua.zalneria.core.route.RoadCandidate
import ua.zalneria.core.route.RoadGraph

class AndroidRoadTracker {
  private var graph: RoadGraph? = null
  private var matcher: MapMatcher? = null
  private var previous: Sample? = null
  private var previousWifiRoad: RoadCandidate? = null
  private var snapped: LatLon? = null

  fun update(graph: RoadGraph?, guidance: GuidanceState): LatLon? {
    if (this.graph !== graph) {
      this.graph = graph
      matcher = graph?.let(::MapMatcher)
      reset()
    }
    val fix = guidance.position
    val pos = fix.pos ?: return reset()
    val measureT = guidance.externalMeasurementAt ?: return reset()
    // The radius is 2.45 sigma: a sigma of 40 m gives 98 m and is kept, while a sigma of 62 m
    // gives 151.9 m and resets.
    val radius = 2.45 * fix.sigmaM
    if (fix.motion != MotionMode.VEHICLE || radius > 150.0) return reset()
    val matcher = matcher ?: return null
    val graph = graph ?: return null
    val wifi = guidance.wifi
    val sample = Sample(measureT, pos, radius, wifi != null)
    val last = previous
    if (last != null) {
      val dt = sample.t - last.t
      // A repeat with the same time and source returns the earlier snap without stepping the
      // matcher twice.
      if (sample.wifi == last.wifi && dt == 0L) return snapped
      val maxDt = if (sample.wifi) WIFI_GAP_MS else CELL_GAP_MS
      // A change of source, a time that does not move forward, or a gap above 30 s for Wi-Fi (8 s
      // otherwise) starts a new track.
      if (sample.wifi != last.wifi || dt !in 1..maxDt) {
        reset()
      } else {
        // Farther apart than 60 m/s plus both radii allow: not one continuous track.
        if (Geo.distance(last.pos, sample.pos) > dt * 60.0 / 1_000 + last.radius + sample.radius) {
          // For example, with dt = 2000 ms the limit is 120 m plus both radii.
          reset()
        }
      }
    }
    previous = sample
    snapped = null
    matcher.step(fix.copy(sample.t), false, true)
    val result = matcher.last ?: return null
    if (wifi != null) {
      val spot = wifiRoadCandidate(result, wifi.fix.wifiBracket, sample.radius)
      val oldSpot = previousWifiRoad
      previousWifiRoad = spot
      snapped = if (spot == null) {
        null
      } else {
        // Snap only when the previous Wi-Fi road is the same way or the same road line.
        spot
          .takeIf {
            oldSpot != null &&
              (graph.edgeWay(oldSpot.edge) == graph.edgeWay(it.edge) || sameRoadLine(oldSpot, it))
          }
          ?.point
      }
    } else {
      snapped = result
        .takeIf(MatchResult::confident)
        ?.best
        ?.takeIf {
          it.distM <= minOf(25.0, sample.radius / 2.0)
        }
        ?.point
    }
    return snapped
  }

  private fun reset(): LatLon? {
    // The matcher is reset only when a track was in progress.
    if (previous != null) matcher?.reset()
    previous = null
    previousWifiRoad = null
    snapped = null
    return null
  }

  data class Sample(
    val t: Long,
    val pos: LatLon,
    val radius: Double,
    val wifi: Boolean,
  )

  private companion object {
    const val CELL_GAP_MS = 8_000L
    const val WIFI_GAP_MS = 30_000L
  }
}
