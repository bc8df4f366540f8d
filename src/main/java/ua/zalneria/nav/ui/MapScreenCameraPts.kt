/*
 * Queries speed cameras for a box around the current position and passes the untyped result
 * straight back.
 */
package ua.zalneria.nav.ui

import kotlin.math.cos
import ua.zalneria.core.geo.LatLon
import ua.zalneria.core.route.SpeedCameras

/** Камери у квадраті ±0.045° навколо позиції (довготу розширюємо за широтою);
 *  помилка → порожній список. */
internal fun mapScreenCameraPts(here: LatLon, cameras: SpeedCameras): Any? {
    val lookahead = 0.045
    // The 0.2 cosine floor caps the widening at five times; at latitude 60° the longitude span is
    // 0.09°.
    val lookaheadLon = lookahead / maxOf(0.2, cos(Math.toRadians(here.lat)))
    return try {
        cameras.camerasIn(
            here.lat - lookahead,
            here.lon - lookaheadLon,
            here.lat + lookahead,
            here.lon + lookaheadLon,
        )
    } catch (e: Throwable) {
        emptyList<Any>()
    }
}
