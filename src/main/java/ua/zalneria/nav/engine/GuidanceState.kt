package ua.zalneria.nav.engine

import ua.zalneria.core.fusion.NavState
import ua.zalneria.core.geo.LatLon
import ua.zalneria.core.radio.WifiPosition

/**
 * Wi-Fi evidence time takes precedence even when an Android position is also present; null only if
 * neither exists.
 */
data class GuidanceState(
    val position: NavState,
    val android: AndroidMapPosition?,
    val phoneBearingRad: Double?,
    val androidDecision: AndroidDecision,
    val roadPosition: LatLon? = null,
    val wifi: WifiPosition? = null,
    val speedFromSystem: Double? = null,
    val speedFromSystemEstimated: Boolean = false,
) {
    /** Time of the Wi-Fi evidence, else of the Android measurement. */
    val externalMeasurementAt: Long?
        get() = wifi?.evidenceAt ?: android?.measuredAt
}
