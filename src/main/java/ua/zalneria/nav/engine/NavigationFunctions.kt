package ua.zalneria.nav.engine

import ua.zalneria.core.geo.Geo
import ua.zalneria.core.geo.LatLon
import ua.zalneria.core.route.RoadGraph
import ua.zalneria.core.route.Route
import java.util.WeakHashMap

const val AHEAD_S = 7.0
const val ALT_MAX_RATIO = 1.15
const val ALT_SEARCH_MS = 5000L
const val FWD_SEARCH_MS = 1000L
private val bearingCache = WeakHashMap<Route, Pair<Array<Double?>, Array<Double?>>>()

fun alongOffsetLine(along: Double, from: Double?, to: Double?, offset: Double?): Boolean = ua.zalneria.core.route.alongOffsetLine(along, from, to, offset)
fun beforeAheadStart(aloneS: Double, v: Double, accuracyM: Double, maneuverApproachSpeedMps: Double): Boolean = aloneS < 1.0 && v <= accuracyM + maneuverApproachSpeedMps

fun expectedAheadM(speedMps: Double?, accuracyM: Double): Double {
    var speed = 0.0
    // abs <= MAX_VALUE rejects NaN and infinities, which count as 0.
    if(speedMps != null && Math.abs(speedMps) <= Double.MAX_VALUE && speedMps > 0.0) {
        speed = speedMps
    }
    var accMin = accuracyM
    if(Math.abs(accuracyM) <= Double.MAX_VALUE) {
        if(accuracyM < 0.0) {
            accMin = 0.0
        }
    } else {
        accMin = 0.0
    }
    // E.g. 10 m/s with 8 m accuracy gives 20 + 15 + 8 = 43 m.
    return speed * 2.0 + 15.0 + accMin
}

fun forwardWins(backCount: Int, baseTimeS: Double, forwardTimeS: Double): Boolean =
    backCount > 0 && forwardTimeS <= baseTimeS * if(backCount >= 2) 1.5 else 1.25

fun fwdFailFresh(sinceMs: Long, distM: Double): Boolean = sinceMs < 120000L && distM < 1000.0
fun graphBrokenAfterOpen(wasAvailable: Boolean, isAvailable: Boolean, isSwitching: Boolean): Boolean =
    wasAvailable && !isAvailable && !isSwitching

/**
 * Needs an exact zero speed; e.g. accuracy 60 allows distanceM up to speedKmh + 180.
 */
fun holdStill(speedKmh: Double, distanceM: Double, speedMps: Double?, accuracyM: Double): Boolean =
    speedMps != null && (speedMps == 0.0 && !(distanceM <= speedKmh) && distanceM - speedKmh <= Math.max(150.0, 3 * (if(Math.abs(accuracyM) <= Double.MAX_VALUE) {
        if(accuracyM < 0.0) {
            0.0
        } else {
            accuracyM
        }
    } else {
        0.0
    })))

/** Route bearings 20 m before and after each maneuver, cached per route. */
fun maneuverBearings(route: Route): Pair<Array<Double?>, Array<Double?>> {
    // WeakHashMap is not thread-safe, so every read and put holds its lock; weak keys let dropped
    // routes leave the cache.
    synchronized(bearingCache) {
        var bearings = bearingCache.get(route)
        if(bearings == null) {
            // Offsets before the start or past the end are clamped in routeBearingAtPoint.
            bearings = Pair(Array(route.maneuvers.size) { routeBearingAt(route, route.maneuvers[it].atM - 20.0, route.maneuvers[it].atM) }, Array(route.maneuvers.size) { routeBearingAt(route, route.maneuvers[it].atM, route.maneuvers[it].atM + 20.0) })
            bearingCache.put(route, bearings)
        }
        return bearings
    }
}

fun maneuverPassed(nextDistM: Double, sigmaM: Double, speedMps: Double, bearingRad: Double?, arrivedBearingRad: Double?, departingBearingRad: Double?): Boolean {
    var clampedSpeedMps = 0.0
    if(Math.abs(speedMps) <= Double.MAX_VALUE) {
        if(speedMps < 0.0) {
            clampedSpeedMps = 0.0
        } else {
            clampedSpeedMps = speedMps
        }
    }
    // E.g. speedMps 30, sigmaM 5: passed once nextDistM exceeds 35.
    if(nextDistM > Math.max(15.0, Math.min(clampedSpeedMps, 60.0)) + sigmaM) {
        return true
    }
    var result = false
    if(bearingRad != null && arrivedBearingRad != null && departingBearingRad != null && nextDistM > sigmaM - Math.min(clampedSpeedMps, 80.0)) {
        // Heading within 40° of the departing bearing and over 30° off the arriving one.
        if(maneuverPassedDiff(bearingRad, departingBearingRad) <= Math.toRadians(40.0) && maneuverPassedDiff(bearingRad, arrivedBearingRad) > Math.toRadians(30.0)) {
            result = true
        }
    }
    return result
}

private fun maneuverPassedDiff(bearingRad: Double, refBearingRad: Double): Double = Math.abs(Geo.wrapPi(bearingRad - refBearingRad))

/**
 * Speeds of 5 m/s or less never count; e.g. speedMps 10 flags gaps under 60.
 */
fun maneuverTooClose(gapM: Double, speedMps: Double): Boolean = speedMps > 5.0 && gapM < speedMps * 6.0

/** Маршрутні поворти йдуть уздовж шляху монотонно: знайдений "наступний" не може лежати трохи позаду уже пройденого. */
fun monotoneNextIdx(lastIdx: Int, nextIdx: Int, nearDistM: Double, posAccuracyM: Double, maneuverApproachSpeedMps: Double): Int =
    if (lastIdx >= 0 && nextIdx < lastIdx && nearDistM - posAccuracyM < 2 * (if(Math.abs(maneuverApproachSpeedMps) <= Double.MAX_VALUE) {
        if(maneuverApproachSpeedMps < 0.0) {
            0.0
        } else {
            maneuverApproachSpeedMps
        }
    } else {
        0.0
    }) + 30.0) lastIdx else nextIdx

/**
 * Compass heading when it is certain and the device moves faster than 2 m/s (a zero reading above 5 m/s
 * is ignored); otherwise the fallback heading above 2 m/s, else null.
 */
fun motionHeadingRad(freshCompassRad: Double?, compassUncertaintyRad: Double?, speedMps: Double?, fallbackHeadingRad: Double?): Double? {
    val raw = speedMps ?: 0.0
    var result = false
    if(freshCompassRad != null) {
        // Missing uncertainty is treated as π, which fails the 30° test.
        if((compassUncertaintyRad ?: Math.PI) < Math.toRadians(30.0) && raw > 2.0) {
            if(freshCompassRad != 0.0 || raw <= 5.0) {
                result = true
            }
        }
    }
    if(result) {
        return freshCompassRad
    }
    if(fallbackHeadingRad == null || raw <= 2.0) {
        return null
    }
    return fallbackHeadingRad
}

fun nextIgnoredBack(ignoredBack: Int, sameBranch: Boolean): Int { if (sameBranch) return ignoredBack + 1; return 0 }

fun offRouteConfirmed(streak: Long, stale: Boolean): Boolean = ua.zalneria.core.route.offRouteConfirmed(streak, stale)

/** Total edge length per trimmed way ref along the route. */
fun refLengths(g: RoadGraph, r: Route): Map<String, Double> {
    val out = HashMap<String,Double>()
    for(arc in r.arcs) {
        val ref = g.wayRef(g.edgeWay(arc.edge)).trim()
        // Refs blank after trimming are not counted.
        if(ref.length == 0) {
            continue
        }
        out.put(ref, (out.get(ref) ?: 0.0) + g.edgeLengthM(arc.edge))
    }
    return out
}

/** Bearing between two distances along the route, or null when the points are too close to tell. */
fun routeBearingAt(route: Route, offsetA: Double, offsetB: Double): Double? {
    val from = routeBearingAtPoint(route, offsetA) ?: return null
    val to = routeBearingAtPoint(route, offsetB) ?: return null
    if(Geo.distance(from, to) < 1.0) {
        return null
    }
    return Geo.bearing(from, to)
}

private fun routeBearingAtPoint(route: Route, sOffset: Double): LatLon? {
    val cum = route.cumM
    val pts = route.points.size
    if(pts < 2) {
        return null
    }
    val s = sOffset.coerceIn(0.0, cum[pts - 1])
    var i = 0
    var j = pts - 1
    // Binary search for the last index i with cum[i] <= s, assuming cum ascends.
    while(true) {
        if(j - i <= 1) {
            break
        }
        val m = (i + j) / 2
        if(cum[m] <= s) {
            i = m
        } else {
            j = m
        }
    }
    var seg = i
    if(seg > pts - 2) {
        seg = pts - 2
    }
    val segLenM = cum[seg + 1] - cum[seg]
    // Zero-length segments use frac 0, avoiding division by zero.
    val frac = if(segLenM > 0.0) {
        (s - cum[seg]) / segLenM
    } else {
        0.0
    }
    return LatLon(route.points[seg].lat + (route.points[seg + 1].lat - route.points[seg].lat) * frac, route.points[seg].lon + (route.points[seg + 1].lon - route.points[seg].lon) * frac)
}

/**
 * Whether the route heads away from the given heading in degrees, judged by the point 3 km along
 * (or the last point); null without a heading or with fewer than two points.
 */
fun routeGoesBack(points: List<LatLon>, cumM: DoubleArray, headingDeg: Double?): Boolean? {
    if(headingDeg != null && points.size >= 2) {
        // -1 when the route is shorter than 3 km; the last point is used then.
        val idx = cumM.indexOfFirst { it >= 3000.0 }
        val referenceAt = points[if(idx >= 0) {
            idx
        } else {
            points.lastIndex
        }]
        // A reference point under 200 m from the start counts as going back.
        if(Geo.distance(points[0], referenceAt) < 200.0) {
            return true
        }
        // Adding 540 keeps the % operand positive, so the difference lands in [-180, 180); e.g.
        // bearing 10°, heading 350° gives 20, which is not back.
        return Math.abs((Math.toDegrees(Geo.bearing(points[0], referenceAt)) - headingDeg + 540.0) % 360.0 - 180.0) > 120.0
    }
    return null
}

/** true, якщо route вже не серед серій маршрутів */
fun routeStale(route: Any?, vararg current: Any?): Boolean {
    var s: Boolean
    if(route != null) {
        var stale = true
        for(o in current) {
            // Identity comparison: an equal but different Route object still counts as stale.
            if(o === route) {
                stale = false
            }
        }
        s = stale
    } else {
        s = false
    }
    return s
}

/** The search index is stale when it is not loaded or was built for another build. */
fun searchIndexStale(loaded: Boolean, loadedRootStr: String?, currentBuild: String): Boolean =
    !loaded || (if(loadedRootStr != null) {
        loadedRootStr.trim()
    } else {
        null
    }) != currentBuild

fun unreachableManeuver(gapM: Double, speedMps: Double): Boolean = speedMps > 5.0 && gapM < speedMps * 4.0

/** For each route, its longest ref of at least 3 km that every other route uses less than a third as much; empty if none. */
fun viaLabels(refs: List<Map<String,Double>>): List<String> = List(refs.size) { i ->
    val mine = refs.get(i)
    (mine.entries.filter {
        val ref = it.key
        // E.g. a 9000 m ref qualifies only if every other route has under 3000 m of it.
        it.value >= 3000.0 && refs.withIndex().all { (j, other) -> j == i || (other.get(ref) ?: 0.0) < it.value / 3 }
    }.maxByOrNull { it.value })?.key ?: ""
}

/**
 * Brings x into [-π, π] by whole turns; e.g. 4 becomes about -2.28.
 */
internal fun wrapPi(x: Double): Double { var x2 = x; while(x2 > Math.PI) x2 -= 2 * Math.PI; while(x2 < -Math.PI) x2 += 2 * Math.PI; return x2 }
