package ua.zalneria.nav.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import h.d_2
import ua.zalneria.core.route.Vehicle
import ua.zalneria.nav.R
import ua.zalneria.nav.engine.CellShare
import ua.zalneria.nav.engine.NavHub
import ua.zalneria.nav.engine.WifiShare
import ua.zalneria.nav.maps.OfflineMaps

@Composable
fun SettingsScreen(
    onBack: () -> Unit = {},
    dataExtras: @Composable () -> Unit = {},
) {
    val context: Context = LocalContext.current
    val res = LocalResources.current
    val prefs = NavHub.prefs
    val s by prefs.settings.collectAsState()
    val running by NavHub.running.collectAsState()
    val sleeping by NavHub.sleeping.collectAsState()
    val regions by OfflineMaps.regions.collectAsState()
    val scope = rememberCoroutineScope()
    // Import status is held above the page switch, so a message written by the result handler
    // stays until the next import replaces it.
    val importStatus = remember { mutableStateOf<String?>(null) }
    // Registered at the top level rather than inside the data page, so the launcher stays
    // registered while pages switch. A result that arrives after leaving that page still reaches
    // onImportResult.
    val importLauncher =
        rememberLauncherForActivityResult(d_2(0)) { result ->
            onImportResult(result, scope, res, importStatus, context)
        }

    // Category whose detail page is open; null shows the overview grid.
    var openCat by rememberSaveable { mutableStateOf<String?>(null) }

    class Category(val id: String, val title: Int, val icon: ImageVector, val color: Color)

    // The inner lists are flattened wherever they are used here, so their grouping does not change
    // the layout. Only the flattened order sets tile order: 4 + 1 + 2 + 1 = 8 tiles, which fill
    // four rows of two.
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
    // Finds the open category by id. An id that matches no tile, such as one restored from saved
    // state after the list changed, gives null, so the overview shows instead.
    val openId = cats.flatten().firstOrNull { it.id == openCat }

    // Back is intercepted only while a detail page is open. On the overview it is not caught here
    // and goes to whatever handles back outside this screen.
    if (openId != null) {
        BackHandler { openCat = null }
    }

    // Each page starts scrolled to the top.
    val scroll = remember(openCat) { ScrollState(0) }

    // The inset paddings come before verticalScroll, so scrolled content stays clear of the system
    // bars. The background comes before them, so it also fills behind the bars. The last padding
    // is inside the scroll and adds 40.dp of blank space after the final item.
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
        if (openId == null) {
            // On the overview the header leaves the screen through onBack, and its label names the
            // map tab.
            AjScreenHeader(
                stringResource(R.string.tab_settings),
                stringResource(R.string.tab_map),
                onBack,
            )
            AjGroup { ServiceRows(context, running, sleeping) }
            Spacer(Modifier.height(4.dp))
            // Overview grid: two tiles per row, an odd last tile keeps half width.
            for (row in cats.flatten().chunked(2)) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    for (cat in row) {
                        AjTile(
                            cat.icon,
                            cat.color,
                            stringResource(cat.title),
                            Modifier.weight(1f),
                        ) { openCat = cat.id }
                    }
                    // The spacer takes the other weight share, so a lone tile keeps the same width
                    // as tiles in full rows.
                    if (row.size == 1) {
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
        } else {
            // On a detail page the header goes back to the overview instead of calling onBack.
            AjScreenHeader(
                stringResource(openId.title),
                stringResource(R.string.tab_settings),
                { openCat = null },
            )
            // Every id in cats has a branch, and openId always comes from cats, so the empty else
            // branch cannot be reached.
            when (openId.id) {
                "community" -> {
                    Section(stringResource(R.string.st_alerts_sec))
                    AjGroup { AlertRows(s) }
                    Note(stringResource(R.string.st_alerts_note))
                    Section(stringResource(R.string.st_group))
                    AjGroup { GroupRows(running, context, s) }
                    Note(stringResource(R.string.st_group_note))
                }
                "record" -> {
                    Section(stringResource(R.string.st_record_sec))
                    val diag by NavHub.diag.collectAsState()
                    AjGroup { RecordRows(running, s, context, diag) }
                    Note(stringResource(R.string.st_record_note))
                    Note(stringResource(R.string.st_test_note))
                    // Plain remember, so the dialog closes when the page is left or the activity
                    // is recreated.
                    var showReport by remember { mutableStateOf(false) }
                    AjButton(
                        stringResource(R.string.rep_title),
                        { showReport = true },
                        Modifier.fillMaxWidth().padding(top = 4.dp),
                        secondary = true,
                    )
                    if (showReport) {
                        ReportDialog { showReport = false }
                    }
                }
                "map" -> {
                    Section(stringResource(R.string.st_map_theme))
                    AjGroup { MapThemeRows(s) }
                    Note(stringResource(R.string.st_map_theme_note))
                    Section(stringResource(R.string.st_maps))
                    AjGroup { OfflineMapRows(context, regions) }
                    Note(stringResource(R.string.st_maps_note))
                }
                "nav" -> {
                    Section(stringResource(R.string.st_nav))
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
                    // The cell share rows sit behind the same WifiShare.available check as the
                    // Wi-Fi rows. When it is false, neither group appears.
                    if (WifiShare.available) {
                        val wifi by WifiShare.state.collectAsState()
                        Section(stringResource(R.string.sw_sec))
                        AjGroup { WifiShareRows(s, wifi) }
                        Note(stringResource(R.string.sw_note))
                        val cell by CellShare.state.collectAsState()
                        AjGroup { CellShareRows(s, cell) }
                        Note(stringResource(R.string.sc_note))
                    }
                    dataExtras()
                    Section(stringResource(R.string.st_radio))
                    AjGroup { RadioRows(s, importLauncher, importStatus, scope) }
                    Note(stringResource(R.string.st_learn_note))
                    Note(stringResource(R.string.st_import_note))
                }
                "about" -> {
                    Section(stringResource(R.string.st_privacy))
                    Note(stringResource(R.string.st_privacy_note))
                    Section(stringResource(R.string.st_about))
                    // Read once while this page stays in composition. A failed lookup or a null
                    // versionName shows an empty string.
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
                                // Any vehicle kind not listed here falls through to the car note.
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
