/*
 * Draws the settings screen: a service status row above a grid of category tiles, and one
 * category's detail page in place of the grid once a tile is tapped. SettingsScreen collects the
 * settings, service, region and sharing flows, picks the page from openCat, and hands the current
 * Settings snapshot down to the row composables. Every settings change made here goes through
 * updateSettings, which writes the preference store and then calls NavHub.applySettings; some
 * handlers then restart running sources or reroute an active route. Downloads, imports, sharing
 * syncs and system screens are sent directly to the engine, map and service objects.
 */
package ua.zalneria.nav.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.speech.tts.TextToSpeech
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ua.zalneria.core.group.GroupCodec
import ua.zalneria.core.motion.MotionPreference
import ua.zalneria.core.route.Vehicle
import ua.zalneria.nav.R
import ua.zalneria.nav.data.Settings
import ua.zalneria.nav.engine.CellShare
import ua.zalneria.nav.engine.Diagnostics
import ua.zalneria.nav.engine.MockOutput
import ua.zalneria.nav.engine.NavHub
import ua.zalneria.nav.engine.Navigation
import ua.zalneria.nav.engine.PreviewState
import ua.zalneria.nav.engine.VoiceGuide
import ua.zalneria.nav.engine.WifiShare
import ua.zalneria.nav.engine.pickVoice
import ua.zalneria.nav.engine.voiceDisplayName
import ua.zalneria.nav.maps.OBLASTS
import ua.zalneria.nav.maps.Oblast
import ua.zalneria.nav.maps.OfflineMaps
import ua.zalneria.nav.maps.RegionState
import ua.zalneria.nav.service.NavService

/** A tile of the settings overview, and the id of the page it opens. */
private class Category(val id: String, val title: Int, val icon: ImageVector, val color: Color)

/**
 * The entry point of the settings screen. onBack is wired only to the overview header. dataExtras
 * is composed inside the data page, between the sharing sections and the radio section. The import
 * launcher, its status message and the coroutine scope are created here at the top, not inside a
 * page, so they outlive a page switch.
 */
@Composable
fun SettingsScreen(
    onBack: () -> Unit = {},
    dataExtras: @Composable () -> Unit = {},
) {
    val context: Context = LocalContext.current
    val res = LocalResources.current
    val prefs = NavHub.prefs
    // Rows read s and keep no copy of their own, so a stored change appears here once the settings
    // flow emits it.
    val s by prefs.settings.collectAsState()
    // running decides whether a handler on this screen restarts sources, and together with
    // sleeping it drives the service row.
    val running by NavHub.running.collectAsState()
    val sleeping by NavHub.sleeping.collectAsState()
    val regions by OfflineMaps.regions.collectAsState()
    val scope = rememberCoroutineScope()
    // Holds the last import message. It is handed to importOpenCell and shown by RadioRows once it
    // is not null.
    val importStatus = remember { mutableStateOf<String?>(null) }
    // The launcher is registered on every composition, whatever page is open, because activity
    // result launchers must be. A picked document goes to onImportResult, and a cancelled pick
    // arrives there as null.
    val importLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { result ->
            onImportResult(result, scope, res, importStatus, context)
        }

    // Category whose detail page is open; null shows the overview grid.
    var openCat by rememberSaveable { mutableStateOf<String?>(null) }
    // The groups are flattened before use, so the inner lists do not change the layout. The eight
    // tiles split by chunked(2) into four full rows.
    val cats =
        listOf(
            listOf(
                Category("nav", R.string.st_nav, Icons.Filled.Navigation, Aj.blue),
                Category("vehicle", R.string.veh_sec, Icons.Filled.LocalShipping, Aj.orange),
                Category("map", R.string.cat_map, Icons.Filled.Map, Aj.green),
                Category(
                    id = "apps",
                    title = R.string.cat_apps,
                    icon = Icons.Filled.Share,
                    color = Aj.accent,
                ),
            ),
            listOf(
                Category(
                    id = "community",
                    title = R.string.cat_community,
                    icon = Icons.Filled.Notifications,
                    color = Aj.red,
                ),
            ),
            listOf(
                Category(
                    id = "data",
                    title = R.string.cat_data,
                    icon = Icons.Filled.Storage,
                    color = Color(0xFF5E5CE6),
                ),
                Category(
                    id = "record",
                    title = R.string.cat_record,
                    icon = Icons.Filled.FiberManualRecord,
                    color = Color(0xFFFF375F),
                ),
            ),
            listOf(
                Category(
                    "about",
                    R.string.st_about,
                    Icons.Filled.Info,
                    Color(0xFF8E8E93),
                ),
            ),
        )
    // Turns openCat back into its tile; an id not found in cats leaves this null, which shows the
    // overview. openCat is saveable, so after the Activity recreate that a language change
    // triggers, the same page is still open.
    val openCategory = cats.flatten().firstOrNull { it.id == openCat }

    if (openCategory != null) {
        // Registered only while a page is open, so back returns to the overview. On the overview,
        // system back is left to other handlers.
        BackHandler { openCat = null }
    }

    // Each page starts scrolled to the top.
    val scroll = remember(openCat) { ScrollState(0) }

    // The padding comes after verticalScroll, so it pads the scrolled content: the bottom 40 dp
    // scrolls with the page instead of staying fixed.
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .background(Aj.bg)
                .statusBarsPadding()
                .navigationBarsPadding()
                .verticalScroll(scroll)
                .padding(start = 16.dp, end = 16.dp, bottom = 40.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (openCategory == null) {
            // The overview header gets the screen's onBack; the page header below closes the page
            // by clearing openCat instead.
            AjScreenHeader(
                stringResource(R.string.tab_settings),
                stringResource(R.string.tab_map),
                onBack,
            )
            // The service row sits on the overview only, above the tiles.
            AjGroup { ServiceRows(context, running, sleeping) }
            Spacer(Modifier.height(4.dp))
            // Overview grid: two tiles per row, an odd last tile keeps half width.
            for (row in cats.flatten().chunked(2)) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    for (cat in row) {
                        // Each tile takes weight 1f, so two tiles split a row evenly, and a tap
                        // opens its page by storing the tile's id.
                        AjTile(
                            cat.icon,
                            cat.color,
                            stringResource(cat.title),
                            Modifier.weight(1f),
                        ) { openCat = cat.id }
                    }
                    if (row.size == 1) {
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
        } else {
            AjScreenHeader(
                stringResource(openCategory.title),
                stringResource(R.string.tab_settings),
                { openCat = null },
            )
            // Every id in cats has a branch, and openCategory always comes from cats, so the empty
            // else branch cannot be reached.
            when (openCategory.id) {
                "community" -> {
                    // Alerts and group sharing share one page. GroupRows gets running so its
                    // toggle can restart sources.
                    Section(stringResource(R.string.st_alerts_sec))
                    AjGroup { AlertRows(s) }
                    Note(stringResource(R.string.st_alerts_note))
                    Section(stringResource(R.string.st_group))
                    AjGroup { GroupRows(running, context, s) }
                    Note(stringResource(R.string.st_group_note))
                }
                "record" -> {
                    Section(stringResource(R.string.st_record_sec))
                    // Diagnostics is collected only while this page is composed; its testMode
                    // drives the last toggle in RecordRows.
                    val diag by NavHub.diag.collectAsState()
                    AjGroup { RecordRows(running, s, context, diag) }
                    Note(stringResource(R.string.st_record_note))
                    Note(stringResource(R.string.st_test_note))
                    // Plain remember, so the dialog flag returns to false whenever the record page
                    // leaves composition.
                    var showReport by remember { mutableStateOf(false) }
                    AjButton(
                        stringResource(R.string.rep_title),
                        { showReport = true },
                        Modifier.fillMaxWidth().padding(top = 4.dp),
                        primary = false,
                    )
                    if (showReport) {
                        // The dialog's callback clears the flag, and the next recomposition drops
                        // the dialog.
                        ReportDialog { showReport = false }
                    }
                }
                "map" -> {
                    Section(stringResource(R.string.st_map_theme))
                    AjGroup { MapThemeRows(s) }
                    Note(stringResource(R.string.st_map_theme_note))
                    Section(stringResource(R.string.st_maps))
                    // regions is the map collected from OfflineMaps.regions at the top, so each
                    // progress update of a download recomposes this list.
                    AjGroup { OfflineMapRows(context, regions) }
                    Note(stringResource(R.string.st_maps_note))
                }
                "nav" -> {
                    Section(stringResource(R.string.st_nav))
                    // running and context let the language and power toggles restart sources while
                    // the service runs.
                    AjGroup { NavRows(running, context, s) }
                    Section(stringResource(R.string.st_walk_sec))
                    AjGroup { WalkRows(s) }
                    Note(stringResource(R.string.st_walk_note))
                }
                "apps" -> {
                    Section(stringResource(R.string.st_share_apps_sec))
                    AjGroup { ShareAppRows(context, s) }
                    Note(stringResource(R.string.st_share_apps_note))
                }
                "data" -> {
                    // When WifiShare.available is false, both the Wi-Fi and the cell sharing
                    // sections are hidden. Their state flows are collected only inside this
                    // branch.
                    if (WifiShare.available) {
                        val wifi by WifiShare.state.collectAsState()
                        Section(stringResource(R.string.sw_sec))
                        AjGroup { WifiShareRows(s, wifi) }
                        Note(stringResource(R.string.sw_note))
                        val cell by CellShare.state.collectAsState()
                        AjGroup { CellShareRows(s, cell) }
                        Note(stringResource(R.string.sc_note))
                    }
                    // A slot filled by the caller and called with no arguments. It sits between
                    // the sharing sections and the radio section.
                    dataExtras()
                    Section(stringResource(R.string.st_radio))
                    // The launcher, the status and the scope all belong to SettingsScreen, so an
                    // import started here keeps running, and keeps its message, while the user
                    // moves between pages.
                    AjGroup { RadioRows(s, importLauncher, importStatus, scope) }
                    Note(stringResource(R.string.st_learn_note))
                    Note(stringResource(R.string.st_import_note))
                }
                "about" -> {
                    Section(stringResource(R.string.st_privacy))
                    Note(stringResource(R.string.st_privacy_note))
                    Section(stringResource(R.string.st_about))
                    // Read once while this page stays composed. A failed package lookup and a null
                    // versionName both give an empty string.
                    val version = remember {
                        runCatching {
                            context.packageManager.getPackageInfo(context.packageName, 0).versionName
                        }.getOrNull() ?: ""
                    }
                    AjGroup { AboutRows(version) }
                    Note(stringResource(R.string.st_about_map))
                    Note(stringResource(R.string.st_about_cells))
                    Note(stringResource(R.string.st_about_cameras))
                    Note(stringResource(R.string.st_about_libs))
                }
                "vehicle" -> {
                    AjGroup { VehicleRows(s) }
                    Note(
                        stringResource(
                            when (s.vehicleKind) {
                                Vehicle.TRUCK -> R.string.truck_note
                                Vehicle.BIKE, Vehicle.SCOOTER -> R.string.veh_note_two
                                else -> R.string.veh_note_car
                            },
                        ),
                    )
                }
                else -> {}
            }
        }
    }
}

/** Motion preference picker, showing the effective motion as selected. */
@Composable private fun motionCell(s: Settings, scope: ColumnScope) {
    // Only AUTO and WALK are offered, and a pick is stored in the motion field.
    AjSegmented(listOf(MotionPreference.AUTO, MotionPreference.WALK).map {
        it to stringResource(it.labelRes())
    }, s.effectiveMotion) { motion -> updateSettings { it.copy(motion = motion) } }
}
@Composable private fun heightCell(s: Settings, scope: ColumnScope) {
    Text(stringResource(R.string.st_height, s.heightCm), color = Aj.label, fontSize = 16.sp)
    // The slider runs from 140 to 205, and toInt truncates, so a position of 172.8 stores 172,
    // which st_height then shows.
    Slider(s.heightCm.toFloat(), { h -> updateSettings { it.copy(heightCm = h.toInt()) } },
        valueRange = 140f..205f)
}

/** Vehicle choice, plus the truck's dimensions and weights while a truck is selected. */
@Composable private fun VehicleRows(s: Settings) {
    // Each truckRow gets its range, its snapping step and its unit. The step also sets the
    // decimals shown: height and width at 0.05 show two, the 0.5 steps show one.
    AjCell { vehicleCell(s, this) }
    if (s.truck) {
        truckRow(R.string.truck_height, s.truckHeightM, 2.0f..4.8f, 0.05f, Units.m) { settings, v -> settings.copy(truckHeightM = v) }
        truckRow(R.string.truck_weight, s.truckWeightT, 3.5f..60f, 0.5f, Units.t) { settings, v -> settings.copy(truckWeightT = v) }
        truckRow(R.string.truck_axle_load, s.truckAxleT, 4f..13f, 0.5f, Units.t) { settings, v -> settings.copy(truckAxleT = v) }
        truckRow(R.string.truck_width, s.truckWidthM, 2.0f..3.5f, 0.05f, Units.m) { settings, v -> settings.copy(truckWidthM = v) }
        truckRow(R.string.truck_length, s.truckLengthM, 5f..25f, 0.5f, Units.m) { settings, v -> settings.copy(truckLengthM = v) }
    }
}

/** Two-wheelers in one row, car and truck in another. */
@Composable private fun vehicleCell(s: Settings, scope: ColumnScope) {
    // Both segmented rows get the same s.vehicle as their selected value, and both send taps to
    // pickVehicle.
    AjSegmented(listOf("bike" to R.string.veh_bike, "scooter" to R.string.veh_scooter,
            "moto" to R.string.veh_moto).map { it.first to stringResource(it.second) },
        s.vehicle) { pickVehicle(it) }
    AjSegmented(listOf("car" to R.string.veh_car, "truck" to R.string.veh_truck)
        .map { it.first to stringResource(it.second) },
        s.vehicle) { pickVehicle(it) }
}

/** Switches the vehicle and recomputes an active route. */
private fun pickVehicle(mode: String) {
    updateSettings { it.copy(vehicle = mode) }
    // No reroute happens when no destination is set. The reroute runs after updateSettings, so the
    // stored vehicle has already changed when reroute is called.
    if (Navigation.ui.value.destination != null) Navigation.reroute()
}

/** One truck parameter: label and formatted value in a row, then a slider snapped to [step];
 *  an active route is recomputed once the slider is released. */
@Composable private fun truckRow(
    @StringRes label: Int, value: Double, range: ClosedFloatingPointRange<Float>, step: Float, unit: String,
    apply: (Settings, Double) -> Settings,
) { AjDivider()
    AjCell {
        Row {
            Text(stringResource(label), modifier = Modifier.weight(1f), color = Aj.label, fontSize = 16.sp)
            // The decimals follow the step: 0.05 gives 2, 0.5 gives 1, and a step of 1 or more
            // gives 0. So a width of 2.55 shows with two decimals and a weight of 3.5 with one.
            val decimals = if (step < 1f) (if (step < .1f) 2 else 1) else 0
            Text("%.${decimals}f %s".format(value, unit), color = Aj.accent, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
        // Each move snaps to the step before it is stored. With step 0.05, a position of 3.47
        // gives 3.47 / 0.05 = 69.4, which rounds to 69 and is stored as 69 × 0.05 = 3.45. Settings
        // are written on every drag change, but the reroute waits for onValueChangeFinished, so
        // one drag gives one reroute.
        Slider(value.toFloat(), { v -> updateSettings { st -> apply(st, (Math.round(v / step) * step).toDouble()) } },
            valueRange = range,
            onValueChangeFinished = { if (Navigation.ui.value.destination != null) Navigation.reroute() })
    }
}

private fun emptyResult() {}

private fun stringValue(selected: MutableState<String?>): String? {
    return selected.value
}

private fun setStringValue(selected: MutableState<String?>, s: String?) {
    selected.value = s
}

private fun clearStringValue(selected: MutableState<String?>) {
    setStringValue(selected, null)
}

/** Service status with a coloured dot and a start/stop button. */

@Composable
private fun ColumnScope.ServiceRows(
    context: Context,
    running: Boolean,
    sleeping: Boolean,
    ) {
    AjRow { statusRow(context, running, sleeping) }
}

@Composable
private fun RowScope.statusRow(
    context: Context,
    running: Boolean,
    sleeping: Boolean,
    ) {
    val dotSize = 10.dp
    val dotModifier = Modifier.padding(end = dotSize).size(dotSize)
    // Not running is checked first, so the sleeping flag only counts while the service runs:
    // stopped shows label3, sleeping shows orange, running shows green. The text below follows the
    // same order.
    val dotColor = when {
        !running -> Aj.label3
        sleeping -> Aj.orange
        else -> Aj.green
    }
    Box(dotModifier.background(dotColor, CircleShape))
    Text(
        stringResource(
            if (!running) R.string.st_stopped
            else if (sleeping) R.string.st_sleeping
            else R.string.st_running,
        ),
        Modifier.weight(1f), color = Aj.label,
        fontSize = 16.sp,
    )

    // While the service runs, the button stops it. Otherwise the button starts it, or opens the
    // app's system settings page when location permission is missing.
    if (running) {
        AjButton(
            stringResource(R.string.stop),
            { stopService(context) },
            Modifier, false, true, Aj.red,
        )
    } else {
        AjButton(
            stringResource(R.string.st_start),
            { startOrGrantPermission(context, this) },
        )
    }
}

private fun stopService(context: Context) {
    NavService.stop(context)
}

private fun startOrGrantPermission(context: Context, rowScope: RowScope) {
    // Without location permission the service is not started. The app details screen opens
    // instead, where the permission can be granted, and runCatching swallows any failure to open
    // it.
    if (!NavService.hasLocationPermission(context)) {
        runCatching {
            val intent =
                Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", context.packageName, null))
            // FLAG_ACTIVITY_NEW_TASK is needed because the context passed in may not be an
            // Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    } else {
        NavService.start(context)
    }
}

private fun selectCategory(category: Category, selected: MutableState<String?>) {
    setStringValue(selected, category.id)
}

@Composable
private fun ColumnScope.GroupRows(
    running: Boolean,
    context: Context,
    settings: Settings,
    ) {
    val title =
        stringResource(R.string.st_group)
    val groupEnabled = settings.groupEnabled
    Toggle(title, groupEnabled,
        { setGroupEnabled(context, running, it) })
    AjDivider()
    AjCell { groupCodeCell(settings) }
}

/**
 * Stores the flag first and then restarts running sources. When the service is stopped, only the
 * store changes.
 */
private fun setGroupEnabled(context: Context, running: Boolean, enabled: Boolean) {
    updateSettings { withGroupEnabled(enabled, it) }
    if (running) NavService.restartSources(context)
}

private fun withGroupEnabled(enabled: Boolean, settings: Settings): Settings {
    return settings.copy(groupEnabled = enabled)
}

@Composable
private fun ColumnScope.groupCodeCell(
    settings: Settings,
    ) {
    val groupCode = settings.groupCode
    // The field shows settings.groupCode, so each keystroke goes through the preference store
    // before the text on screen changes.
    OutlinedTextField(
        value = groupCode,
        onValueChange = { groupCodeChanged(it) },
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text(stringResource(R.string.st_group_code)) },
        singleLine = true,
        shape = RoundedCornerShape(12),
    )

    // The strength warning only shows once a code has been typed.
    if (!settings.groupCode.isBlank() && !GroupCodec.codeStrongEnough(settings.groupCode)) {
        Text(
            stringResource(R.string.st_group_weak), color = Aj.red, fontSize = 13.sp
        )
    }
}

private fun groupCodeChanged(s: String) {
    updateSettings { withGroupCode(s, it) }
}

private fun withGroupCode(s: String, settings: Settings): Settings {
    // Input past 32 characters is cut, so a pasted 40-character code keeps its first 32.
    return settings.copy(groupCode = s.take(32))
}

/* ---------------- Wi-Fi share ---------------- */

@Composable
private fun ColumnScope.WifiShareRows(
    settings: Settings,
    status: WifiShare.Status,
    ) {
    val title =
        stringResource(R.string.sw_toggle)
    val shareWifi = settings.shareWifi
    Toggle(title, shareWifi,
        { setShareWifi(it) })
    // The status cell and its sync button appear only while Wi-Fi sharing is on.
    if (settings.shareWifi) {
        AjDivider()
        AjCell { wifiStatusCell(status) }
    }
}

private fun setShareWifi(enabled: Boolean) {
    updateSettings { withShareWifi(enabled, it) }
    // Turning sharing on asks for a sync at once through syncIfDue(true); turning it off only
    // stores the flag.
    if (enabled) WifiShare.syncIfDue(true)
}

private fun withShareWifi(enabled: Boolean, settings: Settings): Settings {
    return settings.copy(shareWifi = enabled)
}

@Composable
private fun ColumnScope.wifiStatusCell(
    status: WifiShare.Status,
    ) {
    // A running sync is checked first. A lastSyncMs of 0 then means no sync yet. Otherwise the
    // last sync time is formatted as day.month hour:minute in the first configured locale,
    // followed by the uploaded, added and total counts.
    val text =
        if (status.running) stringResource(R.string.sw_running)
        else if (status.lastSyncMs == 0L) stringResource(R.string.sw_never)
        else stringResource(
            R.string.sw_status,
            SimpleDateFormat(
                "dd.MM HH:mm", LocalConfiguration.current
                    .locales.get(0),
            ).format(Date(status.lastSyncMs)),
            status.uploaded,
            status.added, status.total
        )
    Text(
        text,
        color = Aj.label, fontSize = 15.sp
    )
    // Calls the same syncIfDue(true) that turning sharing on does.
    AjButton(
        stringResource(R.string.sw_now),
        { syncWifi() },
        Modifier.fillMaxWidth(), false, !status.running
    )
}

private fun syncWifi() {
    WifiShare.syncIfDue(true)
}

/* ---------------- cell share ---------------- */

@Composable
private fun ColumnScope.CellShareRows(
    settings: Settings,
    status: CellShare.Status,
    ) {
    val title =
        stringResource(R.string.sc_toggle)
    val shareCells = settings.shareCells
    Toggle(title, shareCells,
        { setShareCells(it) })
    // Unlike the Wi-Fi section, the cell status cell is shown whether sharing is on or off.
    AjDivider()
    AjCell { cellStatusCell(status) }
}

private fun setShareCells(enabled: Boolean) {
    updateSettings { withShareCells(enabled, it) }
    // Turning cell sharing off also calls CellShare.forgetQueue; turning it on only stores the
    // flag.
    if (!enabled) CellShare.forgetQueue()
}

private fun withShareCells(enabled: Boolean, settings: Settings): Settings {
    return settings.copy(shareCells = enabled)
}

@Composable
private fun ColumnScope.cellStatusCell(
    status: CellShare.Status,
    ) {
    // The never-shared text shows only when total and sent are both 0. Otherwise queued, sent and
    // total go into sc_status in that order, for example 3, 10 and 13.
    val text =
        if (status.total == 0 && status.sent ==
            0) stringResource(R.string.sc_never)
        else stringResource(
            R.string.sc_status, status.queued,
            status.sent, status.total
        )
    Text(
        text,
        color = Aj.label, fontSize = 15.sp
    )
}

/** The navigation toggles: language, following, screen, sleep, voice, warnings, updates and power. */
@Composable
private fun ColumnScope.NavRows(running: Boolean, context: Context, s: Settings) {
    // The language picker is only shown when more than one language is available
    if (Lang.supported.size > 1) {
        // The options are system plus each supported code. langLabels.getValue throws for a
        // supported code that has no entry, so every code in Lang.supported needs a label here.
        AjCell {
            Text(stringResource(R.string.st_language), color = Aj.label, fontSize = 16.sp)
            val langLabels = mapOf("uk" to R.string.lang_uk, "en" to R.string.lang_en, "ru" to R.string.lang_ru)
            val options = listOf("system" to R.string.lang_system) + Lang.supported.map { it to langLabels.getValue(it) }
            val labeled = options.map { it.first to stringResource(it.second) }
            // Picking the current language again does nothing. A new language is stored, running
            // sources restart, and the Activity is recreated. When the context is not an Activity,
            // the recreate is skipped.
            AjSegmented(labeled, s.lang) { code ->
                if (s.lang != code) {
                    updateSettings { it.copy(lang = code) }
                    if (running) NavService.restartSources(context)
                    (context as? Activity)?.recreate()
                }
            }
        }
        AjDivider()
    }
    // Most toggles on this page only store their flag through updateSettings. Only language and
    // power saving also restart running sources.
    Toggle(stringResource(R.string.st_follow), s.followMe) { on -> updateSettings { it.copy(followMe = on) } }
    AjDivider()
    Toggle(stringResource(R.string.st_keep_screen), s.keepScreenOn) { on -> updateSettings { it.copy(keepScreenOn = on) } }
    Toggle(stringResource(R.string.st_view3d), s.view3d) { on -> updateSettings { it.copy(view3d = on) } }
    AjDivider()
    Toggle(stringResource(R.string.st_auto_sleep), s.autoSleep) { on -> updateSettings { it.copy(autoSleep = on) } }
    AjDivider()
    // VoiceStatusLine comes right after the voice toggle and is shown whatever the toggle's value.
    Toggle(stringResource(R.string.st_voice), s.voiceOn) { on -> updateSettings { it.copy(voiceOn = on) } }
    VoiceStatusLine()
    Toggle(stringResource(R.string.st_bumps), s.bumpAlerts) { on -> updateSettings { it.copy(bumpAlerts = on) } }
    Toggle(stringResource(R.string.st_cameras), s.cameraAlerts) { on -> updateSettings { it.copy(cameraAlerts = on) } }
    Toggle(stringResource(R.string.st_overspeed), s.overspeedAlerts) { on -> updateSettings { it.copy(overspeedAlerts = on) } }
    Toggle(stringResource(R.string.st_update), s.updateCheck) { on -> updateSettings { it.copy(updateCheck = on) } }
    Toggle(stringResource(R.string.st_country_mobile), s.countryOverMobile) { on -> updateSettings { it.copy(countryOverMobile = on) } }
    Note(stringResource(R.string.st_update_note))
    AjDivider()
    // Power saving stores its flag and then restarts running sources, the same as the group
    // toggle.
    Toggle(
        stringResource(R.string.st_power),
        on = s.powerSave,
        onChange = { on ->
            updateSettings { it.copy(powerSave = on) }
            if (running) NavService.restartSources(context)
        }
    )
}

// "Share to apps" toggle; while it is on, the mock location output status is shown below it.
@Composable
private fun ColumnScope.ShareAppRows(context: Context, settingsState: Settings) {
    // The toggle only stores the flag. MockOutput.state is collected only while the flag is on,
    // and the status cell is shown only then.
    Toggle(stringResource(R.string.st_share_apps), settingsState.shareToApps, { onShareToAppsChanged(it) })
    if (settingsState.shareToApps) {
        val mockState = MockOutput.state.collectAsState().value
        AjDivider()
        AjCell { ShareAppsStatus(mockState, context) }
    }
}

private fun onShareToAppsChanged(enabled: Boolean) {
    updateSettings { withShareToApps(enabled, it) }
}

private fun withShareToApps(enabled: Boolean, settings: Settings): Settings {
    return settings.copy(shareToApps = enabled)
}

@Composable
private fun ColumnScope.ShareAppsStatus(state: MockOutput.State, context: Context) {
    // States other than the four named ones show the waiting text. CHECKING has its own text but
    // keeps the default label2 colour.
    val label = when (state) {
        MockOutput.State.NOT_ALLOWED -> R.string.st_share_apps_not_allowed
        MockOutput.State.SENDING -> R.string.st_share_apps_sending
        MockOutput.State.CHECKING -> R.string.st_share_apps_checking
        MockOutput.State.REAL_GPS -> R.string.st_share_apps_real
        else -> R.string.st_share_apps_waiting
    }
    val color = when (state) {
        MockOutput.State.NOT_ALLOWED -> Aj.red
        MockOutput.State.SENDING -> Aj.orange
        MockOutput.State.REAL_GPS -> Aj.green
        else -> Aj.label2
    }
    Text(stringResource(label), color = color, fontSize = 15.sp)
    if (state == MockOutput.State.NOT_ALLOWED) {
        // The mock location app has to be chosen in the developer options.
        AjButton(stringResource(R.string.st_share_apps_open), { openDeveloperSettings(context) }, Modifier, false)
    }
}

private fun ColumnScope.openDeveloperSettings(context: Context) {
    // runCatching swallows the failure when no activity handles the developer settings action.
    runCatching {
        context.startActivity(Intent(android.provider.Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

@Composable
private fun ColumnScope.MapThemeRows(settingsState: Settings) {
    AjCell { MapThemeSelector(settingsState) }
}

@Composable
private fun ColumnScope.MapThemeSelector(settingsState: Settings) {
    // The stored mapTheme is one of these four codes, and the label is resolved for each one.
    val options = listOf(
        "auto" to R.string.st_map_theme_auto,
        "light" to R.string.st_map_theme_light,
        "dark" to R.string.st_map_theme_dark,
        "neon" to R.string.st_map_theme_neon,
    ).map { it.first to stringResource(it.second) }
    AjSegmented(options, settingsState.mapTheme) { code -> onMapThemeSelected(code) }
}

private fun onMapThemeSelected(code: String) {
    updateSettings { withMapTheme(code, it) }
}

private fun withMapTheme(code: String, settings: Settings): Settings {
    return settings.copy(mapTheme = code)
}

// One row per oblast with its download state and the matching download / pause / resume / delete buttons.
@Composable
private fun ColumnScope.OfflineMapRows(context: Context, regionsState: Map<String, RegionState>) {
    // Rows follow the order of OBLASTS, with a divider before every row but the first.
    OBLASTS.forEachIndexed { index, oblast ->
        if (index > 0) {
            AjDivider()
        }
        // A missing entry is treated as not downloaded: the status shows the tile estimate and the
        // action offered is Download.
        val state = regionsOf(regionsState)[oblast.name]
        Column(Modifier.fillMaxWidth().padding(start = 16.dp, top = 6.dp, end = 6.dp, bottom = 6.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(oblastLabel(oblast.name), color = Aj.label, fontSize = 16.sp)
                    // complete is checked before error, so a finished region shows no error. An
                    // estimate of 12,345 tiles shows as 12. Stored bytes of 52,428,800 show as 50,
                    // since 1,048,576 bytes make a MiB. An unfinished region shows completed and
                    // required, with the paused text added when it is not downloading.
                    val status = when {
                        state == null -> stringResource(R.string.om_tiles, (OfflineMaps.estimateTiles(oblast) / 1000).toInt())
                        state.complete -> stringResource(R.string.om_done, (state.bytes / 1048576).toInt())
                        state.error != null -> stringResource(R.string.s_error, state.error)
                        else -> stringResource(R.string.om_progress, state.completed.toInt(), state.required.toInt()) +
                            if (state.downloading) "" else stringResource(R.string.om_paused)
                    }
                    Text(
                        status,
                        color = if (state != null && state.complete) Aj.green else Aj.label2,
                        fontSize = 13.sp,
                    )
                }
                when {
                    state == null -> TextButton(onClick = { startOblastDownload(context, oblast) }) {
                        Text(stringResource(R.string.om_download))
                    }
                    state.downloading -> TextButton(onClick = { OfflineMaps.pause(oblast.name) }) {
                        Text(stringResource(R.string.om_pause))
                    }
                    !state.complete -> TextButton(onClick = { OfflineMaps.download(context, oblast) }) {
                        Text(stringResource(R.string.om_resume))
                    }
                }
                // Delete appears for any stored state, including complete and failed regions.
                if (state != null) {
                    TextButton(onClick = { OfflineMaps.delete(oblast.name) }) {
                        Text(stringResource(R.string.om_delete))
                    }
                }
            }
            // The bar is hidden when required is 0, which also keeps the progress lambda from
            // dividing by zero; 250 of 1,000 fills a quarter.
            if (state != null && !state.complete && state.required > 0L) {
                LinearProgressIndicator(
                    progress = { state.completed.toFloat() / state.required.toFloat() },
                    modifier = Modifier.fillMaxWidth().padding(end = 10.dp),
                )
            }
        }
    }
}

private fun startOblastDownload(context: Context, oblast: Oblast) {
    OfflineMaps.download(context, oblast)
}

@Composable
private fun AlertRows(settingsState: Settings): Unit =
    Toggle(
        stringResource(R.string.st_alerts), settingsState.alerts,
        { setAlertsFlag(it) })

private fun setAlertsFlag(on: Boolean) {
    updateSettings { withAlerts(on, it) }
}

private fun pauseRegion(oblast: Oblast): Unit = OfflineMaps.pause(oblast.name)

private fun regionsOf(state: Map<String, RegionState>): Map<String, RegionState> = state

private fun downloadRegion(context: Context, oblast: Oblast): Unit =
    OfflineMaps.download(context, oblast)

private fun deleteRegion(oblast: Oblast): Unit = OfflineMaps.delete(oblast.name)

private fun regionProgress(state: RegionState): Float {
    val total = state.required
    return (state.completed.toFloat() / total).coerceIn(0f, 1f)
}

/**
 * A null uri, as from a cancelled picker, does nothing. Otherwise importOpenCell runs on the
 * screen's coroutine scope, which is cancelled when SettingsScreen leaves composition.
 */
private fun onImportResult(uri: Uri?, scope: CoroutineScope, resources: Resources, importStatus: MutableState<String?>, context: Context) {
    if (uri != null) {
        scope.launch { importOpenCell(resources, context, uri, importStatus) }
    }
}

private fun newPickedState(): MutableState<String?> = mutableStateOf<String?>(null)

private fun importMessage(state: MutableState<String?>): String? = state.value

private fun setPickedName(state: MutableState<String?>, s: String?) {
    state.value = s
}

/**
 * Handlers pass a copy transform that changes one field, not a finished Settings object. The other
 * values therefore come from what update hands the transform, not from the composed snapshot s.
 */
private fun updateSettings(transform: (Settings) -> Settings) {
    NavHub.prefs.update(transform)
    NavHub.applySettings()
}

private fun withAlerts(alerts: Boolean, settings: Settings): Settings = settings.copy(alerts = alerts)

/**
 * Shows the voice status text, a voice list for recorded phrases, and a preview or TTS install
 * button, all driven by VoiceGuide.status and the preview gate.
 */
@Composable
private fun VoiceStatusLine() {
    val statusState = VoiceGuide.status.collectAsState()
    val context = LocalContext.current
    val status = voiceStatusOf(statusState)
    // Any status other than CLIPS, TTS and NO_VOICE shows the loading text.
    val text = when (status) {
        VoiceGuide.Status.CLIPS -> stringResource(R.string.voice_st_clips)
        VoiceGuide.Status.TTS -> stringResource(R.string.voice_st_tts)
        VoiceGuide.Status.NO_VOICE -> stringResource(R.string.voice_st_none)
        else -> stringResource(R.string.voice_st_loading)
    }
    Text(text, color = Aj.label2, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 16.dp))

    // Мова голосу перераховується, коли змінюється мова застосунку.
    val langKey = remember(Lang.effective(context)) { VoiceGuide.langOf(context) }
    // The voice list is read again only when langKey changes, not on every recomposition.
    val voices = remember(langKey) { VoiceGuide.voicesIn(context, langKey) }
    // Відкритий список: голос обираємо одним тапом.
    val chosen = remember(langKey) {
        // The starting choice comes from pickVoice over the list, the saved voice and the language
        // key. Because it is held in plain remember keyed on langKey, it is rebuilt whenever the
        // key changes.
        mutableStateOf<String?>(
            pickVoice(
                voices, VoiceGuide.chosenVoice(context, langKey), langKey
            )
        )
    }
    // The list appears only for recorded phrases with at least two voices, so a single voice or
    // the TTS status shows no list.
    if (voicePickerShown(voiceStatusOf(statusState), voices.size)) {
        Text(
            stringResource(R.string.voice_choose, selectedVoiceOf(chosen)
                ?.let { voiceDisplayName(it) }
                ?: ""),
            color = Aj.label,
            fontSize = 15.sp,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
        )
        Row(modifier = Modifier.padding(horizontal = 8.dp)) {
            for (v in voices) {
                // A tap moves the local choice, which drives the highlight, and stores the voice
                // through VoiceGuide.setVoice.
                TextButton(onClick = { selectVoice(v, context, chosen) }) {
                    voiceOptionLabel(v, chosen)
                }
            }
        }
    }
    // Warms VoiceGuide when the line is first composed and again on each change of langKey.
    LaunchedEffect(langKey) { VoiceGuide.warm(context) }
    val preview = VoiceGuide.previewGate.state.collectAsState()
    // Кнопка «прослухати» — лише коли знайдено ГОЛОС (clip/tts-mode);
    // без голосу нічого програвати.
    if (status == VoiceGuide.Status.CLIPS || status == VoiceGuide.Status.TTS) {
        // The button is enabled only while the gate is IDLE, so it cannot be tapped during WAIT or
        // PLAY.
        TextButton(
            onClick = { previewVoice(context) },
            modifier = Modifier.padding(horizontal = 8.dp),
            enabled = previewStateOf(preview) == PreviewState.IDLE,
        ) {
            previewButtonLabel(preview)
        }
    }
    // Без голосу — кнопка встановлення TTS.
    if (status == VoiceGuide.Status.NO_VOICE) {
        TextButton(
            onClick = { openTtsInstallClick(context) },
            modifier = Modifier.padding(horizontal = 8.dp),
        ) {
            Text(stringResource(R.string.voice_install))
        }
    }
}

private fun previewVoice(context: Context) {
    VoiceGuide.preview(context)
}

@Composable
private fun previewButtonLabel(state: State<PreviewState>) {
    // WAIT reuses the loading text, PLAY shows the playing text, and any other state shows the
    // listen label.
    Text(
        stringResource(
            when (state.value) {
                PreviewState.WAIT -> R.string.voice_st_loading
                PreviewState.PLAY -> R.string.voice_playing
                else -> R.string.voice_listen
            }
        )
    )
}

private fun openTtsInstallClick(context: Context): Unit =
    openTtsInstall(context)

private fun selectedVoiceOf(state: MutableState<String?>): String? = state.value

private fun setSelectedVoice(state: MutableState<String?>, s: String) {
    state.value = s
}

/**
 * The local state is set first, so the highlight moves on the next recomposition; then
 * VoiceGuide.setVoice stores the choice.
 */
private fun selectVoice(voice: String, context: Context, chosen: MutableState<String?>) {
    setSelectedVoice(chosen, voice)
    VoiceGuide.setVoice(context, voice)
}

@Composable
private fun voiceOptionLabel(voice: String, chosen: MutableState<String?>) {
    Text(
        voiceDisplayName(voice),
        color = if (voiceCheckedFlag(voice, chosen)) Aj.accent else Aj.label2,
    )
}

private fun voiceStatusOf(state: State<VoiceGuide.Status>): VoiceGuide.Status = state.value

/**
 * A voice counts as checked when it equals the chosen one, so while chosen is null no option is
 * highlighted.
 */
private fun voiceCheckedFlag(voice: String, chosen: MutableState<String?>): Boolean = voice == selectedVoiceOf(chosen)

private fun previewStateOf(state: State<PreviewState>): PreviewState = state.value

/** The voice list shows only for recorded phrases, and only when there is more than one voice. */
private fun voicePickerShown(status: VoiceGuide.Status, count: Int): Boolean =
    status == VoiceGuide.Status.CLIPS && count > 1

/** Opens the system's text-to-speech data install; a device without one ignores the tap. */
internal fun openTtsInstall(context: Context) {
    runCatching {
        context.startActivity(
            Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}

/** Region strings for the names in OBLASTS; the Kyiv and Crimea entries cover two regions each. */
private val OBLAST_LABELS = mapOf(
    "Вінницька" to R.string.region_UA_05, "Волинська" to R.string.region_UA_07,
    "Дніпропетровська" to R.string.region_UA_12, "Донецька" to R.string.region_UA_14,
    "Житомирська" to R.string.region_UA_18, "Закарпатська" to R.string.region_UA_21,
    "Запорізька" to R.string.region_UA_23, "Івано-Франківська" to R.string.region_UA_26,
    "Київська і Київ" to R.string.om_kyiv_both, "Кіровоградська" to R.string.region_UA_35,
    "Луганська" to R.string.region_UA_09, "Львівська" to R.string.region_UA_46,
    "Миколаївська" to R.string.region_UA_48, "Одеська" to R.string.region_UA_51,
    "Полтавська" to R.string.region_UA_53, "Рівненська" to R.string.region_UA_56,
    "Сумська" to R.string.region_UA_59, "Тернопільська" to R.string.region_UA_61,
    "Харківська" to R.string.region_UA_63, "Херсонська" to R.string.region_UA_65,
    "Хмельницька" to R.string.region_UA_68, "Черкаська" to R.string.region_UA_71,
    "Чернівецька" to R.string.region_UA_77, "Чернігівська" to R.string.region_UA_74,
    "АР Крим і Севастополь" to R.string.om_crimea_both,
)

/** The oblast's name in the app language; a name with no string shows as it is. */
@Composable
private fun oblastLabel(name: String): String = OBLAST_LABELS[name]?.let { stringResource(it) } ?: name

/* ---------------- walking, recording, radio, about ---------------- */

/** The walking switch; while it is on, the motion choice and the height that sets the step. */
@Composable
private fun ColumnScope.WalkRows(s: Settings) {
    Toggle(stringResource(R.string.st_walk), s.walkEnabled) { on -> updateSettings { it.copy(walkEnabled = on) } }
    if (s.walkEnabled) {
        AjDivider()
        AjCell {
            Text(stringResource(R.string.st_motion), color = Aj.label, fontSize = 16.sp)
            motionCell(s, this)
        }
        AjDivider()
        AjCell { heightCell(s, this) }
    }
}

/** Trip recording, the raw magnetometer in it, and the test mode that withholds GNSS. */
@Composable
private fun ColumnScope.RecordRows(running: Boolean, s: Settings, context: Context, diag: Diagnostics) {
    // NavHub.applySettings opens or closes the recording file. The inertial source reads both
    // flags when it starts, so running sources restart whenever the raw magnetometer changes.
    Toggle(stringResource(R.string.st_record), s.recordRaw) { on ->
        updateSettings { it.copy(recordRaw = on) }
        // recordMagRaw is read from the composed snapshot: turning recording on or off restarts
        // running sources only while the raw magnetometer is also on.
        if (running && s.recordMagRaw) NavService.restartSources(context)
    }
    AjDivider()
    Toggle(stringResource(R.string.st_record_mag), s.recordMagRaw) { on ->
        updateSettings { it.copy(recordMagRaw = on) }
        // Likewise, changing the raw magnetometer restarts running sources only while recording is
        // on.
        if (running && s.recordRaw) NavService.restartSources(context)
    }
    AjDivider()
    // Test mode is not part of Settings: it is read from Diagnostics and set through
    // NavHub.setTestMode, not through updateSettings.
    Toggle(stringResource(R.string.st_test_mode), diag.testMode) { on -> NavHub.setTestMode(on) }
}

/** Learning from scans, the OpenCellID import with its status, and clearing either layer. */
@Composable
private fun ColumnScope.RadioRows(
    s: Settings,
    launcher: ActivityResultLauncher<Array<String>>,
    status: MutableState<String?>,
    scope: CoroutineScope,
) {
    Toggle(stringResource(R.string.st_learn), s.learnRadio) { on -> updateSettings { it.copy(learnRadio = on) } }
    AjDivider()
    AjCell {
        // A dump may be plain or gzipped CSV, so any document can be picked.
        AjButton(stringResource(R.string.st_import), { launcher.launch(arrayOf("*/*")) }, Modifier.fillMaxWidth(), false)
        // Shows the last import message once one is set; until then, nothing is shown under the
        // button.
        importMessage(status)?.let { Text(it, color = Aj.label2, fontSize = 13.sp) }
    }
    AjDivider()
    AjCell {
        // Both deletes run as coroutines on the screen's scope, so leaving the screen cancels a
        // delete that is still running.
        AjButton(
            stringResource(R.string.st_clear_learned), { scope.launch { deleteLearnedEmitters() } },
            Modifier.fillMaxWidth(), false, tint = Aj.red,
        )
        AjButton(
            stringResource(R.string.st_delete_import), { scope.launch { deleteImportedEmitters() } },
            Modifier.fillMaxWidth(), false, tint = Aj.red,
        )
    }
}

@Composable
private fun ColumnScope.AboutRows(version: String) {
    // version is an empty string when the package lookup failed or gave no version name.
    AjRow { Text(stringResource(R.string.st_about_version, version), color = Aj.label, fontSize = 16.sp) }
}
