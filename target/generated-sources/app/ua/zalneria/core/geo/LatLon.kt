package ua.zalneria.core.geo

/**
 * Degrees, since Geo and LocalFrame convert with Math.toRadians.
 */
data class LatLon(val lat: Double, val lon: Double)
