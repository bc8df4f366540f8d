package ua.zalneria.core.route

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max

/**
 * Region ids needed around the origin, nearest box centre first, at most
 * [limit]. A shortfall over half of [searchKm] takes every box within twice
 * the shortfall (none, flagged, when that is more than [limit] or nothing);
 * otherwise the first box containing the origin, plus the other boxes within
 * [searchKm] when its edge is closer than [searchKm]; with no containing box,
 * the boxes within [searchKm] (flagged when there are none).
 */
fun pickRegions(
    regions: List<RegionBox>,
    originLat: Double,
    originLon: Double,
    shortfallM: Double = 0.0,
    searchKm: Double = 40.0,
    limit: Int = 3,
): RegionPick {
    // A degree of longitude shrinks with cos(lat): at 50° it is about 111.32 × 0.643 ≈ 71.6 km.
    val kmPerLon = 111.32 * cos(Math.toRadians(originLat))
    val near = regions.sortedBy { centreKm(originLat, 111.32, originLon, it) }
    val shortfall = abs(shortfallM)
    // A NaN or infinite shortfall fails this test and wants every box, while a negative one counts
    // as 0. Example: 30000 m gives 30 km, above the default 20 km, so boxes within 60 km are
    // taken.
    val wantKm = if (shortfall <= Double.MAX_VALUE) max(shortfallM, 0.0) / 1000.0 else Double.MAX_VALUE
    if (wantKm > searchKm / 2) {
        val within = near
            .filter { gapKm(originLat, 111.32, originLon, kmPerLon, it) <= 2 * wantKm }
            .map { it.id }
        if (within.size > limit || within.isEmpty()) return RegionPick(emptyList(), true)
        return RegionPick(within, false)
    }
    // A gap of 0 means the origin lies inside the box or on its border.
    val containing = near.filter { gapKm(originLat, 111.32, originLon, kmPerLon, it) == 0.0 }
    if (containing.isEmpty()) {
        val reach = near
            .filter { gapKm(originLat, 111.32, originLon, kmPerLon, it) <= searchKm }
            .map { it.id }
        return RegionPick(reach.take(limit), reach.isEmpty())
    }
    val ranked = containing.first()
    val ids = mutableListOf(ranked.id)
    // Neighbours are added only when the origin is near a border of its box.
    if (edgeKm(originLat, 111.32, originLon, kmPerLon, ranked) < searchKm) {
        for (candidate in near) {
            if (candidate.id == ranked.id) continue
            if (gapKm(originLat, 111.32, originLon, kmPerLon, candidate) <= searchKm) {
                if (!ids.contains(candidate.id)) ids.add(candidate.id)
            }
        }
    }
    return RegionPick(ids.take(limit), false)
}

private fun edgeKm(lat: Double, latKm: Double, lon: Double, lonKm: Double, r: RegionBox): Double {
    val c = doubleArrayOf(
        (lat - r.south) * latKm,
        (r.north - lat) * latKm,
        (lon - r.west) * lonKm,
        (r.east - lon) * lonKm,
    )
    // The array always has four entries, so the result is never null.
    return c.minOrNull()!!
}

private fun gapKm(lat: Double, latKm: Double, lon: Double, lonKm: Double, r: RegionBox): Double {
    val dLat = max(max(r.south - lat, 0.0), lat - r.north) * latKm
    val dLon = max(max(r.west - lon, 0.0), lon - r.east) * lonKm
    return hypot(dLat, dLon)
}

private fun centreKm(lat: Double, latKm: Double, lon: Double, r: RegionBox): Double {
    val dLat = (r.south + r.north) / 2.0 - lat
    val dLon = ((r.west + r.east) / 2.0 - lon) * 111.32
    return hypot(dLat * latKm, cos(Math.toRadians((lat + (r.south + r.north) / 2.0) / 2.0)) * dLon)
}
