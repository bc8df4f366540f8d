package ua.zalneria.core.radio

import ua.zalneria.core.model.RadioKind

/**
 * Розбір рядка CSV OpenCellID у [EmitterStats] з ключем від [EmitterKeys].
 */
object OpenCellIdCsv {
    fun parse(
        line: String,
        mccFilter: String? = "255",
    ): EmitterStats? {
        val f = line.split(',')
        // Short rows and the header row are skipped.
        if (f.size < 10 || f[0] == "radio") return null
        val mcc = f[1]
        // A null filter accepts every MCC.
        if (mccFilter != null && mcc != mccFilter) return null
        // Padding makes "1" and "01" produce the same key.
        val mnc = f[2].padStart(2, '0')
        val area = f[3].toIntOrNull() ?: return null
        val cell = f[4].toLongOrNull() ?: return null
        val lon = f[6].toDoubleOrNull() ?: return null
        val lat = f[7].toDoubleOrNull() ?: return null
        // A row with no range is dropped. Other ranges are clamped, so 50 becomes 100 and 50000
        // becomes 20000.
        val rangeM = (f[8].toDoubleOrNull() ?: return null).coerceIn(100.0, 20_000.0)
        val samples = f[9].toIntOrNull() ?: 0
        val key =
            when (f[0]) {
                "LTE" -> EmitterKeys.lte(mcc, mnc, area, cell)
                "UMTS" -> EmitterKeys.wcdma(mcc, mnc, area, cell.toInt())
                "GSM" -> EmitterKeys.gsm(mcc, mnc, area, cell.toInt())
                "NR" -> EmitterKeys.nr(mcc, mnc, area, cell)
                else -> return null
            }
        // A missing sample count counts as 0, so such rows are rejected.
        if (samples < 2) return null

        // імпорт: лише центр і радіус (m2=0); розкид береться з importedRangeM
        return EmitterStats(
            key = key,
            kind = RadioKind.CELL,
            n = 0,
            sumW = 0.0,
            meanLat = lat,
            meanLon = lon,
            m2 = 0.0,
            firstSeen = 0L,
            lastSeen = 0L,
            importedRangeM = rangeM,
        )
    }
}
