package ua.zalneria.core.route

import kotlin.math.pow
import kotlin.math.sqrt
import ua.zalneria.core.model.AlongTrackFix

/**
 * Висота рельєфу з барометра, прив'язана до GPS-висоти через зміщення.
 */
class BaroTerrain {
    private var altSmooth: Double? = null
    private var altT = 0L
    private var bias: Double? = null
    private var biasT = 0L
    private var nCal = 0

    /** Чи вже є зміщення баро-висоти відносно GPS. */
    val calibrated: Boolean get() = bias != null

    /** Згладжена баро-висота і її зміщення відносно GPS. */
    val altitude: Double? get() = altSmooth
    val biasM: Double? get() = bias

    /**
     * Оновлює зміщення баро-висоти відносно GPS-висоти [gpsAltM]: спершу швидко, після
     * 10 калібрувань повільно; зміщення старше години замінюється новим.
     */
    fun calibrate(fixT: Long, gpsAltM: Double) {
        val alt = altSmooth ?: return
        // Within an hour the bias moves 30% toward the new difference for the first 10
        // calibrations, then 5%. For example, bias 10 and difference 20 give 13.
        val fresh = (alt - gpsAltM).let { d -> bias?.let { if (fixT - biasT <= 60 * 60_000L) (d - it) * (if (nCal < 10) 0.30 else 0.05) + it else d } ?: d }
        bias = fresh; biasT = fixT; nCal++
    }

    /** Поправка вздовж дороги за висотою рельєфу; null без каліброваної баро-висоти. */
    fun fix(fixT: Long, elev: RoadElevation, c: RoadCandidate): AlongTrackFix? {
        val (alt, sigma) = terrainAltitude(fixT) ?: return null
        return elev.alongTrack(fixT, c.edge, c.dir, c.point, c.bearingRad, alt, sigma)
    }

    /** Висота за барометричною формулою стандартної атмосфери, зі згладжуванням. */
    fun onPressure(fixT: Long, pHpa: Double) {
        val h = 44330.0 * (1.0 - (pHpa / 1013.25).pow(1.0 / 5.255))
        // After a gap of more than 5 s the smoothing restarts from the raw height.
        altSmooth = altSmooth?.let { p ->
            if (fixT - altT <= 5_000L) p + (h - p) * 0.15 else h
        } ?: h
        altT = fixT
    }

    /**
     * Висота рельєфу і її похибка, що росте з віком калібрування.
     * null — немає даних, калібрування старше 3 год або тиск старший 5 с.
     */
    fun terrainAltitude(fixT: Long): Pair<Double, Double>? {
        val alt = altSmooth ?: return null
        val offset = bias ?: return null
        val ageMin = (fixT - biasT) / 60_000.0
        if (ageMin > 180.0 || fixT - altT > 5_000L) return null
        // Drift grows 2 m per 30 min. At 0 min sigma is about 4.27 m, and at 90 min about 7.37 m.
        val drift = ageMin * 2.0 / 30
        // The bias is baro minus GPS, so subtracting it gives a GPS-referenced height.
        return Pair(alt - offset, sqrt(drift * drift + 18.25))
    }
}
