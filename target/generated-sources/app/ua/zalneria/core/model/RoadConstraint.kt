package ua.zalneria.core.model

import ua.zalneria.core.geo.LatLon

/**
 * Constraint that the position lies on a road through [point] running along [bearingRad].
 *
 * @property bearingRad road bearing, radians.
 * @property crossSigmaM 1σ uncertainty across the road, metres.
 * @property headingSigmaRad 1σ heading uncertainty, radians.
 */
data class RoadConstraint(
    override val t: Long,
    val point: LatLon,
    val bearingRad: Double,
    val crossSigmaM: Double,
    val headingSigmaRad: Double,
) : Measurement
