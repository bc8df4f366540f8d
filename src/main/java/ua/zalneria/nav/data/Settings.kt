/*
 * Holds user preferences as an immutable data class with defaults, and derives the motion mode,
 * vehicle kind and an optional truck profile from the stored fields. The derived values are
 * getters, so they are recomputed on each access and follow any copy().
 */
package ua.zalneria.nav.data

import ua.zalneria.core.motion.MotionPreference
import ua.zalneria.core.route.TruckProfile
import ua.zalneria.core.route.Vehicle

/**
 * Every field has a default, so Settings() gives a full default set and copy() changes single
 * fields.
 */
data class Settings(
    val motion: MotionPreference = MotionPreference.AUTO,
    val heightCm: Int = 172,
    val learnRadio: Boolean = true,
    val powerSave: Boolean = false,
    val recordRaw: Boolean = false,
    val recordMagRaw: Boolean = false,
    val followMe: Boolean = true,
    val stepLengthM: Double = 0.0,
    val stepCalibrations: Int = 0,
    val lang: String = "system",
    val alerts: Boolean = false,
    val groupEnabled: Boolean = false,
    val groupCode: String = "",
    val mapTheme: String = "auto",
    val keepScreenOn: Boolean = true,
    val shareToApps: Boolean = false,
    val walkEnabled: Boolean = false,
    val autoSleep: Boolean = true,
    val shareWifi: Boolean = true,
    val shareCells: Boolean = true,
    val view3d: Boolean = true,
    val bumpAlerts: Boolean = true,
    val voiceOn: Boolean = true,
    val cameraAlerts: Boolean = true,
    val overspeedAlerts: Boolean = true,
    val updateCheck: Boolean = true,
    val countryOverMobile: Boolean = false,
    val vehicle: String = "car",
    val truckHeightM: Double = 4.0,
    val truckWeightT: Double = 40.0,
    val truckAxleT: Double = 11.5,
    val truckWidthM: Double = 2.55,
    val truckLengthM: Double = 16.5,
) {
    // Without walking enabled only vehicle motion applies; with it, a stored VEHICLE choice falls back to AUTO.
    val effectiveMotion: MotionPreference get() = when {
        // This check comes first, so with walking off even a stored non-VEHICLE choice yields
        // VEHICLE.
        !walkEnabled -> MotionPreference.VEHICLE
        motion == MotionPreference.VEHICLE -> MotionPreference.AUTO
        else -> motion
    }

    val vehicleKind: Vehicle get() = Vehicle.of(vehicle)

    val truck: Boolean get() = vehicleKind == Vehicle.TRUCK

    /**
     * Null for any non-truck vehicle; otherwise a new profile is built on each access from the
     * five truck fields, passed as height, weight, axle, width, length.
     */
    val truckProfile: TruckProfile? get() = if (truck)
        TruckProfile(truckHeightM, truckWeightT, truckAxleT, truckWidthM, truckLengthM)
    else null
}
