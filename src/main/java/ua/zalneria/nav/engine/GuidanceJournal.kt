/*
 * Writes field-journal lines on where the displayed position comes from and how far the GNSS fix
 * lies from Android's fused fix. update runs once per tick with advancing position time; between
 * calls it keeps the last reported source, a pending source with its start time and the source
 * changes from the last 10 s. Turning GPS control off returns nothing and clears the reported
 * source and comparison time.
 */
package ua.zalneria.nav.engine

import kotlin.math.abs
import kotlin.math.roundToInt
import ua.zalneria.core.fusion.FixSource
import ua.zalneria.core.geo.Geo
import ua.zalneria.core.model.GnssFix

/** RU: Диагностика источников/качества для реального полевого журнала причин. UA: Діагностика джерел/якості для реального польового журналу причин. */
class GuidanceJournal {
    /**
     * Source label and decision last written to the journal; null makes the next tick report
     * afresh.
     */
    private var previous: Pair<String, AndroidDecision>? = null
    private var pending: Pair<String, AndroidDecision>? = null
    private var pendingSince = 0L
    private val recent = ArrayDeque<Pair<Long, String>>()
    private var lastComparisonAt: Long? = null
    private var unstableLogged = false

    fun update(
        guidance: GuidanceState,
        gps: GnssFix?,
        android: AndroidObservation?,
        gpsControl: Boolean,
    ): List<String> {
        if (!gpsControl) {
            previous = null
            lastComparisonAt = null
            return emptyList()
        }
        val short = when {
            guidance.android != null -> "Android FUSED"
            guidance.wifi != null -> "Wi-Fi ZalneRia"
            guidance.position.pos == null -> "немає позиції"
            guidance.androidDecision == AndroidDecision.SUSPECT_GNSS -> "розрахунок ZalneRia"
            guidance.position.lastCorrectionSource != FixSource.GNSS -> "розрахунок ZalneRia"
            else -> {
                val correctionAt = guidance.position.lastCorrectionT
                // A GNSS correction counts only while at most 6 s old; position at 20 000 with
                // correction at 13 000 gives 7 000, so the estimate label is used.
                if (correctionAt != null && guidance.position.t - correctionAt in 0L..6_000L) "супутникова поправка"
                else "розрахунок ZalneRia"
            }
        }
        val current = short to guidance.androidDecision
        if (current != pending) {
            pending = current
            pendingSince = guidance.position.t
            // recent gets one entry each time the pending source changes, not on every tick.
            recent.addLast(guidance.position.t to short)
        }
        // Only changes from the last 10 s stay, so three entries mean the source changed three
        // times within that window.
        while (recent.isNotEmpty() && guidance.position.t - recent.first().first > SOURCE_STABLE_MS) recent.removeFirst()
        // A new source is reported at once when the decision changes, otherwise only after it has held long enough
        val sourceChanged = current != previous && previous?.let {
            guidance.androidDecision != it.second || guidance.position.t - pendingSince >= SOURCE_STABLE_MS
        } ?: true
        if (sourceChanged) {
            // A changed decision makes a new GPS–FUSED comparison due at once.
            if (guidance.androidDecision != previous?.second) lastComparisonAt = null
            previous = current
        }
        val lines = mutableListOf<String>()
        if (sourceChanged) {
            lines += "Джерело позиції: $short (${guidance.androidDecision.description})"
            unstableLogged = false
        } else if (!unstableLogged && recent.size >= 3) {
            lines += "Джерело позиції нестійке: ${recent.map { it.second }.distinct().joinToString(" ↔ ")}"
            unstableLogged = true
        }
        // Because && binds tighter than ||, the 30 s repeat applies only under SUSPECT_GNSS.
        val comparisonDue = sourceChanged || lastComparisonAt == null ||
            guidance.androidDecision == AndroidDecision.SUSPECT_GNSS &&
            guidance.position.t - lastComparisonAt!! >= 30_000L
        // lastComparisonAt moves only when a line is written, so a skipped comparison stays due on
        // later ticks.
        if (comparisonDue && gps != null && android != null &&
            guidance.position.t - gps.t in 0L..6_000L &&
            guidance.position.t - android.measuredAt in 0L..6_000L &&
            abs(gps.t - android.measuredAt) <= 5_000L
        ) {
            val distance = Geo.distance(gps.pos, android.pos)
            if (distance.isFinite()) {
                val outside = if (android.outsideRegion) "; FUSED поза робочим районом" else ""
                lines += "GPS ↔ Android FUSED: розбіжність ${distance.roundToInt()} м$outside"
                lastComparisonAt = guidance.position.t
            }
        }
        return lines
    }

    companion object {
        const val SOURCE_STABLE_MS = 10_000L
    }
}
