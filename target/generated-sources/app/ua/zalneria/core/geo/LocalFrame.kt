package ua.zalneria.core.geo

import kotlin.math.cos

/** Local ENU (East-North) planar approximation around an origin. */
class LocalFrame(val origin: LatLon) {
    /**
     * Computed once, so the east scale stays fixed at the origin latitude.
     */
    private val cosLat = cos(Math.toRadians(origin.lat))
    fun toEnu(p: LatLon): DoubleArray {
        // For example, 1e-5° of longitude at 50° latitude gives about 0.715 m east.
        val e = Math.toRadians(p.lon - origin.lon) * Geo.EARTH_R * cosLat
        val n = Math.toRadians(p.lat - origin.lat) * Geo.EARTH_R
        return doubleArrayOf(e, n)
    }
    fun fromEnu(east: Double, north: Double): LatLon {
        val lat = origin.lat + Math.toDegrees(north / Geo.EARTH_R)
        val lon = origin.lon + Math.toDegrees(east / (cosLat * Geo.EARTH_R))
        return LatLon(lat, lon)
    }
}
