/*
 * Polls the telephony modem on a coroutine loop and turns each batch of cell info into radio
 * observations keyed by emitter identity. Answers arrive on a single-thread executor, where handle
 * converts the cells with toObs. It also derives a slant range from the serving cell's timing
 * advance. It then pushes the observations, the range, a log line, diagnostics and a source status
 * into NavHub. stop cancels only the polling job.
 */
package ua.zalneria.nav.sensing

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.telephony.CellIdentityNr
import android.telephony.CellInfo
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoNr
import android.telephony.CellInfoWcdma
import android.telephony.CellSignalStrengthNr
import android.telephony.TelephonyManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ua.zalneria.core.model.RadioKind
import ua.zalneria.core.radio.EmitterKeys
import ua.zalneria.core.radio.RadioObservation
import ua.zalneria.core.radio.TowerSolver
import ua.zalneria.nav.R
import ua.zalneria.nav.engine.Diagnostics
import ua.zalneria.nav.engine.NavHub
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Соты сотовой сети: наблюдения уровня сигнала по каждой соте и
 * Timing Advance обслуживающей соты (LTE, либо NR на API 34+).
 */
class CellSource(private val ctx: Context, private val scope: CoroutineScope) {

    /**
     * Callbacks from requestCellInfoUpdate run on this one thread, so handle calls never overlap.
     */
    private val exec: ExecutorService = Executors.newSingleThreadExecutor()
    private val tm = ctx.getSystemService(TelephonyManager::class.java)
    private var job: Job? = null

    @SuppressLint("MissingPermission")
    fun start(periodMs: () -> Long) {
        // Without a TelephonyManager, the method reports no modem and launches no loop.
        if (tm == null) {
            NavHub.source(
                NavHub.str(R.string.name_cells),
                NavHub.str(R.string.s_no_modem), false
            )
            return
        }
        // periodMs is read on every pass, so a changed period applies from the next wait. The loop
        // does not wait for the callback before delaying.
        job = scope.launch {
            while (isActive) {
                // Catches only exceptions thrown by the request call itself. These are reported as
                // an access error, and polling continues.
                runCatching {
                    tm.requestCellInfoUpdate(exec, object : TelephonyManager.CellInfoCallback() {
                        override fun onCellInfo(cells: MutableList<CellInfo>) = handle(cells)
                        override fun onError(errorCode: Int, detail: Throwable?) {
                            NavHub.source(
                                NavHub.str(R.string.name_cells),
                                NavHub.str(R.string.s_req_error, errorCode), false
                            )
                        }
                    })
                }.onFailure {
                    NavHub.source(
                        NavHub.str(R.string.name_cells),
                        NavHub.str(R.string.s_no_access, it.message), false
                    )
                }
                delay(periodMs())
            }
        }
    }

    fun stop() {
        job?.cancel()
    }

    /**
     * Stamps the whole batch with one elapsedRealtime value, so the observations, the timing
     * advance and the log line share one timestamp.
     */
    private fun handle(cells: List<CellInfo>) {
        val now = SystemClock.elapsedRealtime()
        val radioObs = ArrayList<RadioObservation>()
        var topDbg: String? = null
        cells.forEach { c ->
            val obs = toObs(c) ?: return@forEach
            radioObs.add(obs)
            // Only the first registered cell that toObs accepted supplies the debug text, and only
            // LTE adds a TA figure to it.
            if (c.isRegistered && topDbg == null) {
                val ta = ((c as? CellInfoLte)?.cellSignalStrength?.timingAdvance)
                    ?.takeIf { it != Int.MAX_VALUE }
                topDbg = "${obs.key} ${obs.rssiDbm} dBm" +
                    (ta?.let { " TA=${it} (~${it * 78} м)" } ?: "")
            }
        }
        // Timing Advance обслуживающей соты переводится в дальность, м.
        cells.firstOrNull { c -> c.isRegistered }?.let { servingCell ->
            toObs(servingCell)?.let { serving ->
                val key = serving.key
                if (key != null) {
                    // Stays null for GSM or WCDMA, for NR below API 34, and for unavailable or
                    // out-of-range values. NavHub then gets no timing advance, and the log line
                    // records "-". For example, an NR timingAdvanceMicros of 4 gives 4 × 150.0 =
                    // 600 m.
                    var slantM: Double? = null
                    when (val c = servingCell) {
                        is CellInfoLte -> c.cellSignalStrength.timingAdvance
                            .takeIf { it != Int.MAX_VALUE && it in 0..1282 }
                            ?.let { slantM = it * TowerSolver.LTE_STEP_M }
                        is CellInfoNr -> if (Build.VERSION.SDK_INT >= 34) {
                            (c.cellSignalStrength as CellSignalStrengthNr).timingAdvanceMicros
                                .takeIf { it != Int.MAX_VALUE && it >= 0 }
                                ?.let { slantM = it * 150.0 }
                        }
                        else -> {}
                    }
                    slantM?.let { NavHub.onTimingAdvance(key, it, now) }
                    // Written as "T|time|key|metres", with the range rounded to whole metres using
                    // US formatting.
                    NavHub.recordLine(
                        "T|${now}|$key|${
                            if (slantM != null) "%.0f".format(
                                Locale.US, slantM) else "-"
                        }"
                    )
                }
            }
        }
        // cellsSeen counts every reported cell, including those toObs rejected.
        NavHub.updateDiag { it.copy(cellsSeen = cells.size, servingCell = topDbg) }
        // The status counts as healthy only when at least one cell converted. For example, 5
        // reported cells with 3 usable are shown as 5 and 3.
        NavHub.source(
            NavHub.str(R.string.name_cells),
            if (cells.isEmpty()) NavHub.str(R.string.s_no_cells) else
                NavHub.str(R.string.s_cells_val, cells.size, radioObs.size),
            radioObs.isNotEmpty()
        )
        // Called even with an empty list, so each poll still reaches the consumer.
        NavHub.onRadioScan(RadioKind.CELL, now, radioObs)
    }

    /**
     * Returns null for any other cell type, and for cells with an unavailable identity or no MCC.
     * Accepted cells become a CELL observation carrying the signal level in dBm.
     */
    private fun toObs(c: CellInfo): RadioObservation? = when (c) {
        is CellInfoLte -> c.cellIdentity.let { id ->
            if (id.ci == CellInfo.UNAVAILABLE ||
                id.ci == Int.MAX_VALUE || id.mccString == null
            ) {
                null
            } else {
                RadioObservation(
                    EmitterKeys.lte(id.mccString!!, id.mncString!!, id.tac, id.ci.toLong()),
                    RadioKind.CELL, c.cellSignalStrength.dbm
                )
            }
        }
        is CellInfoNr -> c.cellIdentity.let { id ->
            id as CellIdentityNr
            // NR cell identities are 64-bit, so they are checked against the long unavailable
            // marker.
            if (id.nci == CellInfo.UNAVAILABLE_LONG || id.mccString == null) {
                null
            } else {
                RadioObservation(
                    EmitterKeys.nr(id.mccString!!, id.mncString!!, id.tac, id.nci),
                    RadioKind.CELL, c.cellSignalStrength.dbm
                )
            }
        }
        is CellInfoGsm -> c.cellIdentity.let { id ->
            if (id.cid == CellInfo.UNAVAILABLE ||
                id.mccString == null
            ) {
                null
            } else {
                RadioObservation(
                    EmitterKeys.gsm(id.mccString!!, id.mncString!!, id.lac, id.cid),
                    RadioKind.CELL, c.cellSignalStrength.dbm
                )
            }
        }
        is CellInfoWcdma -> c.cellIdentity.let { id ->
            if (id.cid == CellInfo.UNAVAILABLE ||
                id.mccString == null
            ) {
                null
            } else {
                RadioObservation(
                    EmitterKeys.wcdma(id.mccString!!, id.mncString!!, id.lac, id.cid),
                    RadioKind.CELL, c.cellSignalStrength.dbm
                )
            }
        }
        else -> null
    }
}
