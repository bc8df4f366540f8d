package ua.zalneria.nav.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.SensorManager
import android.net.Uri
import android.os.SystemClock
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay
import ua.zalneria.core.fusion.NavState
import ua.zalneria.core.geo.Geo
import ua.zalneria.nav.R
import ua.zalneria.nav.engine.Diagnostics
import ua.zalneria.nav.engine.GuidanceState
import ua.zalneria.nav.engine.NavHub
import ua.zalneria.nav.sensing.GroupLink

/** Rows of the event log that the screen lists, newest first. */
private const val LOG_ROWS = 200

/** The diagnostics tab: radio, the position estimate, sensors, GNSS and the event log. */
@Composable
fun DiagnosticsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val diag by NavHub.diag.collectAsState()
    val state by NavHub.state.collectAsState()
    val guidance by NavHub.guidance.collectAsState()
    val events by remember { NavHub.db.events().recent(LOG_ROWS) }.collectAsState(emptyList())
    // Ages are counted against a clock that is read once a second.
    var now by remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    LaunchedEffect(Unit) {
        while (true) {
            delay(1_000)
            now = SystemClock.elapsedRealtime()
        }
    }
    LazyColumn(
        Modifier.fillMaxSize().background(Aj.bg).statusBarsPadding().navigationBarsPadding(),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 40.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item { AjScreenHeader(stringResource(R.string.tab_diag), stringResource(R.string.tab_map), onBack) }
        item { Section(stringResource(R.string.d_radio)) }
        item { AjGroup { CellGroup(context, diag, now) } }
        item { Section(stringResource(R.string.d_estimate)) }
        item { AjGroup { NavStateGroup(context, state, guidance, now) } }
        item {
            // The flag lives while this item is composed; the dialog closes with it.
            var showReport by remember { mutableStateOf(false) }
            AjButton(stringResource(R.string.rep_title), { showReport = true }, Modifier.padding(vertical = 6.dp), false)
            if (showReport) ReportDialog { showReport = false }
        }
        item { Section(stringResource(R.string.d_sensors)) }
        item { AjGroup { SensorsGroup(context, diag, state) } }
        // A literal, so this heading is the same in every language.
        item { Section("GNSS") }
        item { AjGroup { GnssGroup(context, diag, now) } }
        item { Section(stringResource(R.string.d_log)) }
        items(events, key = { it.id }) { e ->
            Text("${NavHub.formatTime(e.wallTime)}  ${e.text}", color = Aj.label2, fontSize = 13.sp)
        }
    }
}

/** Cells, Wi-Fi, BLE, the database behind them, the last radio fixes, the group and the recording. */
@Composable
private fun ColumnScope.CellGroup(context: Context, d: Diagnostics, now: Long) {
    val none = stringResource(R.string.d_none)
    AjValueRow(
        stringResource(R.string.d_cells),
        stringResource(R.string.d_cells_val, "${d.cellsSeen} / ${d.cellsKnown}") + (d.servingCell?.let { " · $it" } ?: ""),
    )
    AjDivider()
    AjValueRow(stringResource(R.string.d_towers), stringResource(R.string.d_towers_val, d.towersKnown.toString()))
    AjDivider()
    AjValueRow(
        "Wi-Fi",
        stringResource(R.string.d_wifi_val, "${d.wifiSeen} / ${d.wifiUsable} / ${d.wifiKnown}") +
            " · " + fmtAge(context, d.wifiLastScanT?.let { now - it }),
    )
    AjDivider()
    AjValueRow("BLE", "${d.bleDevices} / ${d.bleBeacons} / ${d.bleKnown}")
    AjDivider()
    AjValueRow(stringResource(R.string.d_mobile_wifi), stringResource(R.string.d_mobile_wifi_val, d.mobileWifi.toString()))
    AjDivider()
    AjValueRow(
        stringResource(R.string.d_db_learned),
        stringResource(R.string.d_db_val, d.learnedCounts.entries.joinToString(" · ") { "${it.key.name} ${it.value}" }.ifEmpty { none }),
    )
    AjDivider()
    AjValueRow(stringResource(R.string.d_import), stringResource(R.string.d_import_val, d.importedCells.toString()))
    AjDivider()
    AjValueRow(
        stringResource(R.string.d_radio_fix),
        stringResource(
            R.string.d_radio_fix_val,
            d.lastRadioFix.values.joinToString(" · ") {
                "${it.source.name} ±${fmtDist(it.sigmaM)} (${it.emittersUsed}), ${fmtAge(context, now - it.t)}"
            }.ifEmpty { none },
        ),
    )
    AjDivider()
    val peers by GroupLink.peers.collectAsState()
    AjValueRow(stringResource(R.string.d_peers), stringResource(R.string.d_peers_val, peers.size.toString()))
    AjDivider()
    AjValueRow(stringResource(R.string.d_recording), d.recordingFile?.substringAfterLast('/') ?: none)
}

/** The fused estimate: mode, GNSS trust, position and its error, motion, steps and corrections. */
@Composable
private fun ColumnScope.NavStateGroup(context: Context, p: NavState?, g: GuidanceState?, now: Long) {
    val none = stringResource(R.string.d_none)
    AjValueRow(stringResource(R.string.d_mode), p?.let { stringResource(it.navMode.labelRes()) } ?: none, p?.navMode?.color())
    AjDivider()
    AjValueRow(
        stringResource(R.string.d_trust),
        p?.let { stringResource(it.integrity.state.labelRes()) } ?: none,
        p?.integrity?.state?.color(),
    )
    if (p != null && p.integrity.reasons.isNotEmpty()) {
        Text(
            p.integrity.reasons.text(context), color = Aj.label2, fontSize = 13.sp,
            modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 8.dp),
        )
    }
    AjDivider()
    // The source named as NavService's status names it: the Android fix, a Wi-Fi fix, or the estimate.
    val source = when {
        g?.android != null -> R.string.src_android
        g?.wifi != null -> R.string.src_wifi
        else -> R.string.src_estimate
    }
    AjValueRow(
        stringResource(R.string.d_pos),
        p?.pos?.let { "%.5f, %.5f · %s".format(it.lat, it.lon, stringResource(source)) } ?: none,
    )
    AjDivider()
    AjValueRow(stringResource(R.string.d_unc), p?.let { fmtDist(it.sigmaM) } ?: none)
    AjDivider()
    AjValueRow(
        stringResource(R.string.d_ellipse),
        p?.ellipse?.let { (a, b, theta) -> "${fmtDist(a)} × ${fmtDist(b)}, %.0f°".format(Math.toDegrees(theta)) } ?: none,
    )
    AjDivider()
    AjValueRow(
        stringResource(R.string.d_speed),
        p?.let { s ->
            s.speedMps?.let {
                stringResource(R.string.d_speed_val, "%.0f %s".format(it * 3.6, Units.kmh)) +
                    if (s.speedReliable) "" else " · " + stringResource(R.string.d_unreliable)
            }
        } ?: none,
    )
    AjDivider()
    AjValueRow(
        stringResource(R.string.d_course),
        p?.headingRad?.let { h ->
            "%.0f°".format((Math.toDegrees(h) + 360) % 360) + (p.headingSigmaRad?.let { " ±%.0f°".format(Math.toDegrees(it)) } ?: "")
        } ?: none,
    )
    AjDivider()
    AjValueRow(stringResource(R.string.d_motion), p?.let { stringResource(it.motion.labelRes()) } ?: none)
    AjDivider()
    AjValueRow(
        stringResource(R.string.d_step),
        p?.let { stringResource(R.string.d_step_val, "%.2f %s · %d".format(it.stepLengthM, Units.m, it.stepCalibrations)) } ?: none,
    )
    AjDivider()
    // How far the shown road position lies from the estimate; none means off road.
    val road = p?.pos?.let { pos -> g?.roadPosition?.let { Geo.distance(pos, it) } }
    AjValueRow(
        stringResource(R.string.d_road),
        road?.let { stringResource(R.string.d_road_val, fmtDist(it)) } ?: stringResource(R.string.d_road_none),
    )
    AjDivider()
    AjValueRow(stringResource(R.string.d_last_trusted), fmtAge(context, p?.lastTrustedT?.let { now - it }))
    AjDivider()
    AjValueRow(
        stringResource(R.string.d_last_corr),
        p?.lastCorrectionSource?.let { it.label(context) + " · " + fmtAge(context, p.lastCorrectionT?.let { t -> now - t }) } ?: none,
    )
}

/** Each source's own status line, then barometer, magnetometer and the phone's turn rate. */
@Composable
private fun ColumnScope.SensorsGroup(context: Context, d: Diagnostics, p: NavState?) {
    for (src in d.sources.values.sortedBy { it.name }) {
        AjValueRow(
            src.name, src.state,
            when (src.ok) {
                true -> Aj.green
                false -> Aj.red
                null -> null
            },
        )
        AjDivider()
    }
    AjValueRow(
        stringResource(R.string.d_baro),
        d.pressureHpa?.let {
            val alt = SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, it.toFloat())
            stringResource(R.string.d_baro_val, "%.0f".format(alt))
        } ?: stringResource(R.string.d_baro_none),
    )
    d.pressureHpa?.let {
        AjDivider()
        AjValueRow(stringResource(R.string.d_pressure), stringResource(R.string.d_pressure_val, "%.1f".format(it)))
    }
    AjDivider()
    AjValueRow(
        stringResource(R.string.d_magfield),
        d.magFieldUt?.let { f ->
            stringResource(R.string.d_magfield_val, "%.0f".format(f)) + " · " + stringResource(
                if (p?.magOffsetKnown == true) R.string.d_mag_learned else R.string.d_mag_not,
            )
        } ?: stringResource(R.string.d_mag_off),
    )
    AjDivider()
    AjValueRow(
        stringResource(R.string.d_phone_turn_speed),
        d.phoneTurnRate?.let { "%.0f %s".format(it.second, Units.degS) } ?: stringResource(R.string.d_none),
    )
    // Steps and the walk/vehicle detection need activity recognition.
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) {
        AjDivider()
        AjRow {
            Text(stringResource(R.string.d_motion_perm), Modifier.weight(1f), color = Aj.orange, fontSize = 15.sp)
            AjButton(stringResource(R.string.d_motion_perm_fix), { openAppSettings(context) }, primary = false)
        }
    }
}

/** Satellites, signal strength, AGC, the last fix and the phone's automatic time. */
@Composable
private fun ColumnScope.GnssGroup(context: Context, d: Diagnostics, now: Long) {
    val none = stringResource(R.string.d_none)
    AjValueRow(stringResource(R.string.d_sats), stringResource(R.string.d_sats_val, "${d.gnssSatsUsed} / ${d.gnssSatsVisible}"))
    AjDivider()
    AjValueRow(stringResource(R.string.d_cn0), d.gnssCn0?.let { stringResource(R.string.d_cn0_val, "%.1f".format(it)) } ?: none)
    AjDivider()
    // A shift is only kept after an AGC anomaly; AGC readings without one are normal.
    AjValueRow(
        stringResource(R.string.d_agc),
        when {
            d.agcShiftDb != null -> stringResource(R.string.d_agc_val, "%+.1f".format(d.agcShiftDb))
            d.gnssAgc != null -> stringResource(R.string.d_agc_norm)
            else -> stringResource(R.string.d_agc_none)
        },
    )
    AjDivider()
    AjValueRow(
        stringResource(R.string.d_last_fix),
        fmtAge(context, d.gnssLastFixT?.let { now - it }) + (d.gnssLastAcc?.let { " · ±" + fmtDist(it) } ?: ""),
    )
    AjDivider()
    AjValueRow(
        stringResource(R.string.d_auto_time),
        stringResource(if (autoTimeOn(context)) R.string.d_auto_time_on else R.string.d_auto_time_off),
    )
}

/** The app's page in the system settings, where its permissions are granted. */
private fun openAppSettings(context: Context) {
    runCatching {
        context.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}
