package ua.zalneria.nav.ui

import android.content.Context
import ua.zalneria.core.route.CameraAlert
import ua.zalneria.nav.R

/** Within this distance (m) a confirmed camera's limit counts for overspeed. */
const val CAMERA_LIMIT_NEAR_M = 150.0

/** Camera banner text: confirmed ones state the distance, blind ones hedge. */
internal fun cameraLabel(ctx: Context, a: CameraAlert): String {
    // A limit of zero or below is shown as no limit.
    val limit = a.limitKmh?.takeIf { it > 0 }
    return when {
        !a.exact && limit != null ->
            ctx.getString(R.string.map_camera_near, limit)
        !a.exact -> ctx.getString(R.string.map_camera_near_nolimit)
        // A negative distance, as once the camera is passed, shows as zero.
        limit != null -> ctx.getString(R.string.map_camera, limit, fmtDist(a.distM.coerceAtLeast(0.0)))
        else -> ctx.getString(R.string.map_camera_nolimit, fmtDist(a.distM.coerceAtLeast(0.0)))
    }
}

/** True while speeding: the sign limit sets the basis, else a confirmed camera within
 * CAMERA_LIMIT_NEAR_M. Tolerance 5 km/h. */
internal fun overspeed(speedKmh: Double?, signLimitKmh: Int?, alert: CameraAlert?): Boolean {
    speedKmh ?: return false
    val cameraLimit = alert?.takeIf { it.exact && it.distM <= CAMERA_LIMIT_NEAR_M }?.limitKmh
    // The sign limit outranks the camera and a non-positive limit falls through. With 50, 55 km/h
    // is false and 55.1 is true.
    val basis = signLimitKmh?.takeIf { it > 0 } ?: cameraLimit?.takeIf { it > 0 } ?: return false
    return speedKmh > basis + 5
}

/** Which cockpit slot wins: a confirmed camera, unless a hump comes before it. */
internal fun pickHazard(alert: CameraAlert?, distM: Double?): Hazard = when {
    alert == null && distM == null -> Hazard.NONE
    alert == null -> Hazard.BUMP
    // With no hump ahead, only a confirmed camera takes the slot.
    distM == null -> if (alert.exact) Hazard.CAMERA else Hazard.NONE
    !alert.exact -> Hazard.BUMP // blind camera: a hedge, never the cockpit slot
    // On equal distances the camera wins.
    distM < alert.distM -> Hazard.BUMP // hump before the camera wins the slot
    else -> Hazard.CAMERA
}
