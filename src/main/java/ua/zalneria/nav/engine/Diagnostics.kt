package ua.zalneria.nav.engine

import ua.zalneria.core.model.RadioFix
import ua.zalneria.core.model.RadioKind

/** Diagnostic + feedback-loop readout. */
data class Diagnostics(
    val sources: Map<String, SourceStatus> = emptyMap(),
    val gnssSatsVisible: Int = 0,
    val gnssSatsUsed: Int = 0,
    val gnssCn0: Double? = null,           // C/N0 of GNSS satellites
    val agcShiftDb: Double? = null,        // AGC deviation (dB)
    val gnssAgc: Double? = null,           // GNSS AGC level
    val gnssLastFixT: Long? = null,        // t of last GNSS fix
    val phoneTurnRate: Pair<Long, Double>? = null,     // phone turn rate
    val gnssLastAcc: Double? = null,       // GNSS accuracy at last fix
    val cellsSeen: Int = 0,
    val cellsKnown: Int = 0,
    val servingCell: String? = null,
    val wifiSeen: Int = 0,
    val wifiUsable: Int = 0,
    val wifiKnown: Int = 0,
    val wifiLastScanT: Long? = null,
    val bleDevices: Int = 0,
    val bleBeacons: Int = 0,
    val bleKnown: Int = 0,
    val magQuality: Double? = null,
    val magFieldUt: Double? = null,        // |B| µT
    val pressureHpa: Double? = null,
    val lastRadioFix: Map<RadioKind, RadioFix> = emptyMap(),
    // feedback loop
    val learnedCounts: Map<RadioKind, Int> = emptyMap(),
    val mobileWifi: Int = 0,
    val importedCells: Int = 0,
    val recordingFile: String? = null,
    // tower db (alongside cellsKnown)
    val towersKnown: Int = 0,
    // timing advance, last observed
    val lastTa: Double? = null,
    // synthetic test mode
    val testMode: Boolean = false,
    val testDevM: Double? = null,
    val testRadiusM: Double? = null,
    // filter intake drops: late fixes and fixes dropped at the inbox
    val lateDropped: Int = 0,
    val inboxDropped: Int = 0,
)
