/*
 * Builds the navigation-data settings screen from the state flows exposed by Navigation,
 * RegionDownload and WorkManager, and recomposes whenever one of them emits. The system file
 * pickers start coroutines or run blocking blocks, and each reports its result by writing a
 * user-facing string into one shared message state. copyNavFile chooses a fixed target name from
 * the picked file's display name, copies into a .part file and then renames it into place; a .zip
 * file is unpacked into style/ instead. exportEmitters and importEmitters move emitter statistics
 * as gzipped tab-separated lines, paging through the DAO on export and merging in batches of 900
 * on import. RegionsBlock and CountryWorkRow show installed packs, available updates and download
 * progress, and RegionChooser lists the manifest's regions for a new download.
 */
package ua.zalneria.nav.ui

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.work.WorkManager
import kotlinx.coroutines.launch
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import java.util.zip.ZipInputStream
import ua.zalneria.core.model.RadioKind
import ua.zalneria.core.radio.EmitterLearning
import ua.zalneria.core.radio.EmitterStats
import ua.zalneria.core.route.Vehicle
import ua.zalneria.nav.R
import ua.zalneria.nav.data.EmitterEntity
import ua.zalneria.nav.engine.CountryDownloadWorker
import ua.zalneria.nav.engine.CountryWork
import ua.zalneria.nav.engine.Manifest2
import ua.zalneria.nav.engine.NavHub
import ua.zalneria.nav.engine.Navigation
import ua.zalneria.nav.engine.RegionDownload
import ua.zalneria.nav.engine.countryWorkState

/** Settings section for navigation data: what is installed, region downloads,
 *  closures and the field radio database exchange. */
@Composable
fun NavDataSection() {
    val context = LocalContext.current
    val resources = LocalResources.current
    val ui by Navigation.ui.collectAsState()
    val scope = rememberCoroutineScope()
    // The raw MutableState is passed to the helper calls below so that they can post a result from
    // a coroutine, and `message` delegates to the same state, so the closures callbacks and the
    // text under the exchange buttons all share one slot.
    val msg = remember { mutableStateOf<String?>(null) }
    var message by msg
    // The uri is null when the user cancels the picker, and then nothing runs; the work uses the
    // composition-scoped coroutine scope, so it is cancelled if the section leaves composition.
    val importNav = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch { importNavWithMsg(context, uri, resources, msg) }
    }
    // The suggested file name passed to the picker is built when the export button is tapped.
    val exportDb = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/gzip")) { uri ->
        if (uri != null) scope.launch { exportDbToMsg(context, uri, msg) }
    }
    val importDb = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch { importDbToMsg(context, uri, msg) }
    }

    Section(stringResource(R.string.st_navdata))
    CountryWorkRow()
    val downloadState by RegionDownload.state.collectAsState()
    val downloadBusy by RegionDownload.busy.collectAsState()
    AjGroup {
        AjCell {
            // When no graph is loaded the whole graph description collapses to the plain "no"
            // string.
            val graph = if (ui.graphLoaded) stringResource(R.string.graph_info, ui.graphKNodes, ui.graphMb)
                        else stringResource(R.string.st_no)
            Text(
                stringResource(
                    R.string.st_navdata_state,
                    graph,
                    stringResource(if (ui.searchLoaded) R.string.st_yes else R.string.st_no),
                ),
                color = Aj.label,
                fontSize = 15.sp,
            )
        }
        // The directory is resolved again on every recomposition, and each status line below reads
        // the file system directly.
        val dir = Navigation.dir(context)

        // A file counts as present only when it is non-empty.
        fun has(name: String): Boolean {
            val file = File(dir, name)
            return file.exists() && file.length() > 0L
        }

        /** One data-status line: label on the left, yes/no plus optional hint on the right. */
        @Composable
        fun line(label: Int, ok: Boolean, extra: String = "") {
            AjDivider()
            AjRow {
                Text(
                    stringResource(label),
                    Modifier.weight(1f).padding(end = 8.dp),
                    color = Aj.label,
                    fontSize = 15.sp,
                )
                // The yes/no word and the optional hint share one text, and its colour follows
                // `ok`, for example green "yes" or orange "no — hint".
                Text(
                    stringResource(if (ok) R.string.ds_yes else R.string.ds_no) + extra,
                    Modifier.weight(1f),
                    color = if (ok) Aj.green else Aj.orange,
                    fontSize = 14.sp,
                )
            }
        }

        // The map needs both the tiles and the style to be usable offline.
        line(
            R.string.ds_map,
            has("ua.pmtiles") && File(dir, "style/style.json").exists(),
            if (!has("ua.pmtiles")) " \u2014 " + stringResource(R.string.ds_map_online) else "",
        )
        // The car line follows ui.graphLoaded, not the presence of a file, so a graph file on disk
        // that failed to load still shows "no".
        line(R.string.ds_car, ui.graphLoaded)
        // The foot line appears only while walking is enabled in settings; a null footGraph adds
        // the fallback hint.
        if (NavHub.prefs.settings.collectAsState().value.walkEnabled) {
            line(
                R.string.ds_foot,
                Navigation.footGraph != null,
                if (Navigation.footGraph == null) " \u2014 " + stringResource(R.string.ds_foot_fallback) else "",
            )
        }
        // The bike line is shown only when the selected vehicle is BIKE.
        if (NavHub.prefs.settings.collectAsState().value.vehicleKind == Vehicle.BIKE) {
            line(
                R.string.ds_bike,
                Navigation.bikeGraph != null,
                if (Navigation.bikeGraph == null) " \u2014 " + stringResource(R.string.ds_bike_fallback) else "",
            )
        }
        line(R.string.ds_elev, Navigation.elevation != null)
        line(R.string.ds_search, ui.searchLoaded)
        AjDivider()
        AjCell {
            RegionsBlock()
            // A stale download state is hidden once busy turns false, so progress text appears
            // only during an active foreground download.
            val progress = downloadState?.takeIf { downloadBusy }
            if (progress != null) {
                Text(stringResource(R.string.st_download_state, progress), color = Aj.accent, fontSize = 13.sp)
            }
            // The picker accepts any MIME type, so files with unusual or missing types can still
            // be picked.
            AjButton(
                stringResource(R.string.st_navdata_import),
                { importNav.launch(arrayOf("*/*")) },
                Modifier.fillMaxWidth(),
                false,
            )
            Text(stringResource(R.string.st_navdata_import_hint), color = Aj.label2, fontSize = 13.sp)
        }
    }
    Note(stringResource(R.string.st_navdata_note))

    Section(stringResource(R.string.st_closures))
    // This callback writes synchronously, and any failure becomes an imp_error message in the
    // shared slot.
    val exportClosures = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/plain")) { uri ->
        if (uri != null) {
            // Any failure here, including a null stream hitting !!, is shown to the user as an
            // error message.
            runCatching {
                context.contentResolver.openOutputStream(uri)!!.use {
                    it.write(Navigation.exportClosures().toByteArray(Charsets.UTF_8))
                }
            }.onFailure { message = context.getString(R.string.imp_error, it.message) }
        }
    }
    // The whole picked file is read into memory and decoded as UTF-8 before it is handed to
    // Navigation.importClosures.
    val importClosures = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            runCatching {
                context.contentResolver.openInputStream(uri)!!.use {
                    Navigation.importClosures(String(it.readBytes(), Charsets.UTF_8))
                }
            }.onFailure { message = context.getString(R.string.imp_error, it.message) }
        }
    }
    AjGroup {
        AjCell {
            Text(stringResource(R.string.st_closures_val, ui.closures.size), color = Aj.label, fontSize = 15.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                AjButton(
                    stringResource(R.string.st_export_short),
                    { exportClosures.launch("closures.txt") },
                    Modifier.weight(1f),
                    false,
                )
                AjButton(
                    stringResource(R.string.st_import_short),
                    { importClosures.launch(arrayOf("text/*")) },
                    Modifier.weight(1f),
                    false,
                )
                // Clear calls Navigation.clearClosures directly when tapped, with no confirmation
                // step.
                AjButton(
                    stringResource(R.string.st_clear_short),
                    { Navigation.clearClosures() },
                    Modifier.weight(1f),
                    false,
                    tint = Aj.red,
                )
            }
        }
    }

    val memory = Navigation.memory
    // The memory section is left out entirely while Navigation.memory is null.
    if (memory != null) {
        Section(stringResource(R.string.st_memory))
        AjGroup {
            AjRow {
                Text(
                    stringResource(R.string.st_memory_val, memory.speedCount, memory.signatureBins),
                    color = Aj.label,
                    fontSize = 15.sp,
                )
            }
        }
    }

    // Field radio database: export / import
    Section(stringResource(R.string.st_exchange))
    AjGroup {
        AjCell {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                AjButton(
                    stringResource(R.string.st_export),
                    { exportDb.launch("radio-" + SimpleDateFormat("yyyyMMdd", Locale.US).format(Date()) + ".tsv.gz") },
                    Modifier.weight(1f),
                    false,
                )
                AjButton(
                    stringResource(R.string.st_import_db),
                    { importDb.launch(arrayOf("*/*")) },
                    Modifier.weight(1f),
                    false,
                )
            }
            // The text shows the result of the last radio import/export or closures failure and
            // stays until another operation replaces it.
            message?.let { Text(it, color = Aj.accent, fontSize = 13.sp) }
        }
    }
    Note(stringResource(R.string.st_exchange_note))
}

/** Status of the background country download, hidden when nothing is recorded. */
@Composable
private fun CountryWorkRow() {
    val context = LocalContext.current
    // The flow starts with an empty list, so the first composition returns early until WorkManager
    // reports.
    val rows by WorkManager.getInstance(context).getWorkInfosForUniqueWorkFlow(CountryDownloadWorker.NAME).collectAsState(emptyList())
    // Only the first WorkInfo of the unique work is used, and nothing is drawn when none is
    // recorded.
    val info = rows.firstOrNull() ?: return
    val attempt = info.runAttemptCount
    // countryWorkState combines the work state, the attempt count and whether the installed data
    // is of kind "country".
    val work = countryWorkState(info.state, attempt, RegionDownload.installedKind(context) == "country")
    // Retry times more than a week ahead (or already past) are not shown.
    val rawRetry = info.nextScheduleTimeMillis
    val now = System.currentTimeMillis()
    // The window is now+1 ms through now+604,800,000 ms (7 days): a retry due two hours ahead is
    // shown, while one already due or a week and a day ahead becomes null.
    val retry = rawRetry.takeIf { it in (now + 1L)..(now + 7 * 24 * 3600_000L) }
    val word = when (work)
    {
        CountryWork.WAITING_NET -> stringResource(R.string.cw_waiting)
        CountryWork.RUNNING -> stringResource(R.string.cw_running)
        CountryWork.RETRY ->
        {
            // Without a usable retry time the label shows an ellipsis instead of HH:mm.
            val hhmm = if (retry != null) SimpleDateFormat("HH:mm", Locale.ROOT)
                .format(Date(retry)) ?: "\u2026" else "\u2026"
            // The retry text takes both the clock time and the attempt count.
            stringResource(R.string.cw_retry, hhmm, attempt)
        }
        CountryWork.DONE -> stringResource(R.string.cw_done)
        CountryWork.FAILED -> stringResource(R.string.cw_failed)
        // The NONE state returns from the composable, so no note is drawn.
        CountryWork.NONE -> return
    }
    Note(stringResource(R.string.cw_title) + ": " + word)
}

/** Installed packs, available updates and the region / country download controls. */
@Composable
private fun RegionsBlock() {
    val context = LocalContext.current
    val manifest by RegionDownload.manifest.collectAsState()
    val busy by RegionDownload.busy.collectAsState()
    val background by RegionDownload.background.collectAsState()
    val state by RegionDownload.state.collectAsState()
    val bgState by RegionDownload.bgState.collectAsState()
    // The foreground state text is used while a foreground job is busy or no background work
    // exists; otherwise the background job's state text is shown.
    val status = if (busy || !background) state else bgState
    val interrupted by RegionDownload.interrupted.collectAsState()
    // An interrupted download shows either a bad-file message or a byte-progress message, followed
    // by a button that restarts it.
    interrupted?.let { ip ->
        val gaveUp = ip.badFile != null && RegionDownload.autoGaveUp()
        val text = ip.badFile?.let {
            stringResource(if (gaveUp) R.string.rd_bad_file_final else R.string.rd_bad_file, it)
        } ?: stringResource(R.string.rd_interrupted, (ip.haveBytes shr 20).toInt(), (ip.totalBytes shr 20).toInt())
        Text(text, color = Aj.orange, fontSize = 14.sp)
        // While busy the button is disabled, so a second resume cannot start during a running
        // download.
        AjButton(
            if (gaveUp) stringResource(R.string.rd_try_again)
            else stringResource(R.string.rd_resume, (ip.haveBytes shr 20).toInt()),
            { RegionDownload.resume(context) },
            Modifier.fillMaxWidth(),
            enabled = !busy,
        )
    }
    val outcome by RegionDownload.outcome.collectAsState()
    val ui by Navigation.ui.collectAsState()
    // Keyed on Unit, this runs once per entry into composition and fetches the manifest only if
    // none is cached yet.
    LaunchedEffect(Unit) {
        if (manifest == null) RegionDownload.refreshManifest()
    }
    val dir = Navigation.dir(context)

    // File.length returns 0 for a missing file, so an absent .elev simply adds nothing to the sum.
    fun sizeMb(vararg names: String): Int {
        var total = 0L
        for (name in names) total += File(dir, name).length()
        return mb(total)
    }

    // Keyed remember keeps the pack scan off every recomposition and repeats it only when the
    // graph load state or the last outcome changes.
    val packs = remember(ui.graphLoaded, outcome) { RegionDownload.packs(context) }
    // Any installed kind other than "region", including none, counts as country data once
    // ua-car.graph exists.
    val hasCountry = remember(ui.graphLoaded, outcome) {
        RegionDownload.installedKind(context) != "region" && File(dir, "ua-car.graph").exists()
    }
    val installed = buildList {
        if (hasCountry) {
            add(stringResource(R.string.st_installed_country, sizeMb("ua-car.graph", "ua-car.elev")))
        }
        for (pack in packs) {
            // The manifest's region name is preferred, and the pack id is shown while the manifest
            // is null or lacks that region.
            val name = manifest?.regions?.firstOrNull { it.id == pack.id }?.name ?: pack.id
            add(stringResource(R.string.data_region_row, name,
                sizeMb("ua-car.${pack.id}.graph", "ua-car.${pack.id}.elev")))
        }
    }
    // Update checks also depend on the manifest, so they rerun when a fresh manifest arrives.
    val updates = remember(ui.graphLoaded, outcome, manifest) { RegionDownload.packUpdates(context, manifest) }
    val countryUpdate = remember(ui.graphLoaded, outcome, manifest) { RegionDownload.countryUpdate(context, manifest) }
    Text(
        stringResource(R.string.st_installed) + ": " +
            installed.joinToString().ifEmpty { stringResource(R.string.st_installed_none) },
        color = Aj.label,
        fontSize = 15.sp,
    )
    if (updates.isNotEmpty() || countryUpdate) {
        // When there are no pack updates, this row exists only because countryUpdate is true, and
        // the country size is then read from the manifest with !!.
        val bytes = if (updates.isNotEmpty()) updates.sumOf { it.gzBytes } else manifest!!.countryGzBytes
        // The Wi-Fi hint is added only when the current network is classed as MOBILE.
        val wifiHint = if (netKindNow(context) == NetKind.MOBILE) " \u00b7 " + stringResource(R.string.data_upd_wifi) else ""
        Text(stringResource(R.string.data_upd_row, mb(bytes)) + wifiHint, color = Aj.accent, fontSize = 13.sp)
        AjButton(
            stringResource(R.string.data_upd_go),
            {
                // Region updates go through RegionDownload directly, while a country update is
                // queued as background work; both are blocked while any download is busy or
                // running in the background.
                if (updates.isNotEmpty()) RegionDownload.updateRegions(context, updates)
                else CountryDownloadWorker.enqueue(context, true)
            },
            Modifier.fillMaxWidth(),
            false,
            enabled = !busy && !background,
        )
    }
    // This flag opens the region dialog and is reset by the dialog's dismiss callback.
    var choosing by remember { mutableStateOf(false) }
    val current = manifest
    // Until a manifest exists, only a loading text is shown in place of the download controls.
    if (current == null) {
        Text(stringResource(R.string.st_regions_loading), color = Aj.label2, fontSize = 13.sp)
    } else {
        // Adding a region is offered only without country data and is disabled only while busy, so
        // it stays available during background work.
        if (!hasCountry) {
            AjButton(
                stringResource(R.string.st_add_region),
                { choosing = true },
                Modifier.fillMaxWidth(),
                enabled = !busy,
            )
        }
        // With country data installed and no update pending, the install stamp saved under
        // "country_data" in the "data_install" preferences is shown, or a dash if it is missing.
        if (!hasCountry) {
            AjButton(
                stringResource(R.string.st_get_country, mb(current.countryGzBytes)),
                { RegionDownload.startCountry(context) },
                Modifier.fillMaxWidth(),
                false,
                enabled = !busy && !background,
            )
        } else if (!countryUpdate) {
            val installedAt = context.getSharedPreferences("data_install", Context.MODE_PRIVATE)
                .getString("country_data", null)
            Text(
                stringResource(R.string.st_country_latest, installedAt ?: "\u2014"),
                color = Aj.label2,
                fontSize = 13.sp,
            )
        }
        // When the country download is waiting for Wi-Fi, this button queues it again so it can
        // run on mobile data now.
        if (RegionDownload.countryWaitsWifi(context) && !background) {
            Text(stringResource(R.string.rd_wait_wifi), color = Aj.orange, fontSize = 13.sp)
            AjButton(
                stringResource(R.string.rd_mobile_now, mb(current.countryGzBytes)),
                { CountryDownloadWorker.enqueue(context, true) },
                Modifier.fillMaxWidth(),
                false,
            )
        }
        if (choosing) {
            RegionChooser(current, { choosing = false })
        }
    }
    // The last outcome is shown only when idle; during any download the live status text replaces
    // it.
    if (!busy && !background) {
        outcome?.let { last ->
            val at = SimpleDateFormat("dd.MM HH:mm", Locale.ROOT).format(Date(last.at))
            val result = if (last.ok) {
                stringResource(R.string.st_installed_ok)
            } else if (last.retrying) {
                stringResource(R.string.rd_bg_retry)
            } else {
                // The first letter of the failure text is lowercased so it reads inside the
                // sentence, for example "Disk full" becomes "disk full".
                stringResource(R.string.rd_not_installed, last.text.replaceFirstChar { it.lowercase(Locale.ROOT) })
            }
            Text(
                stringResource(R.string.st_last_install, at, result),
                color = if (last.ok) Aj.green else Aj.orange,
                fontSize = 13.sp,
            )
        }
    } else {
        status?.let { Text(it, color = Aj.accent, fontSize = 13.sp) }
    }
}

/** Copies a picked nav file into the app's nav dir; a .zip is unpacked into style/. */
internal fun copyNavFile(context: Context, uri: Uri, progress: (Int) -> Unit): String {
    // Any exception, including a null stream hitting !!, becomes an imp_error message; the return
    // at the end of the zip branch leaves copyNavFile itself, because runCatching is inline.
    return runCatching {
        val name = displayName(context, uri)
        val dir = Navigation.dir(context)
        // The suffix test is case-sensitive, so "STYLE.ZIP" is not unpacked and falls through to
        // the file routing below.
        if (name.endsWith(".zip")) {
            val styleDir = File(dir, "style")
            styleDir.mkdirs()
            var count = 0
            context.contentResolver.openInputStream(uri)!!.use { input ->
                ZipInputStream(input).use { zip ->
                    while (true) {
                        val entry = zip.nextEntry ?: break
                        // Stripping the "mapstyle/" prefix puts "mapstyle/style.json" at
                        // style/style.json, the path the map status line checks.
                        val out = File(styleDir, entry.name.removePrefix("mapstyle/"))
                        // Skip entries that would land outside the style directory.
                        if (!out.canonicalPath.startsWith(styleDir.canonicalPath + File.separator, false)) continue
                        // Directory entries are created but not counted, so the reported count
                        // covers written files only.
                        if (entry.isDirectory) {
                            out.mkdirs()
                            continue
                        }
                        // Nested entries such as "sprites/a.png" need their parent folders created
                        // before the write.
                        out.parentFile?.mkdirs()
                        // ZipInputStream reads only up to the end of the current entry, so copyTo
                        // copies just this entry.
                        FileOutputStream(out).use { zip.copyTo(it, 8192) }
                        count++
                    }
                }
            }
            return context.getString(R.string.st_copied, "style ($count)")
        }
        // Order matters: suffixes are checked before the case-sensitive "foot" and "bike" tests,
        // so "bike.elev" becomes ua-car.elev, and any other name, such as "map.bin", becomes
        // ua-car.graph.
        val target = when {
            name.endsWith(".search") -> "ua.search"
            name.endsWith(".pmtiles") -> "ua.pmtiles"
            name.endsWith(".elev") -> "ua-car.elev"
            name.contains("foot", false) -> "ua-foot.graph"
            name.contains("bike", false) -> "ua-bike.graph"
            else -> "ua-car.graph"
        }
        // The copy goes to a .part file first, so an existing target is replaced only after the
        // full copy succeeds.
        val part = File(dir, target + ".part")
        context.contentResolver.openInputStream(uri)!!.use { input ->
            FileOutputStream(part).use { out ->
                val buffer = ByteArray(1048576)
                var total = 0L
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    out.write(buffer, 0, read)
                    // With 1 MiB reads, total reaches 33,554,432 and the remainder 0 is below the
                    // read size, so progress(32) fires; with other read sizes it fires on the read
                    // that crosses each 32 MiB multiple.
                    total += read
                    // Report progress roughly every 32 MiB.
                    if (total % 33554432L < read) progress((total shr 20).toInt())
                }
            }
        }
        val file = File(dir, target)
        // The old file is deleted before the rename, so the finished copy takes over its name.
        file.delete()
        part.renameTo(file)
        context.getString(R.string.st_copied, target)
    }.getOrElse { context.getString(R.string.imp_error, it.message) }
}

/**
 * A null cursor or an empty first row falls back to the uri's last path segment, and then to
 * "file", which copyNavFile routes to ua-car.graph.
 */
@Throws(IOException::class)
private fun displayName(context: Context, uri: Uri): String {
    context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) cursor.getString(0) else null
    }?.let { return it }
    return uri.lastPathSegment ?: "file"
}

/** Writes learned non-mobile emitters as gzipped TSV, one emitter per line. */
internal suspend fun exportEmitters(context: Context, uri: Uri): String = runCatching {
    // Paging runs in steps of 5000, with the offset advancing by the rows read, so mobile rows
    // that are skipped still move the page window forward.
    val dao = NavHub.db.emitters()
    var count = 0
    context.contentResolver.openOutputStream(uri)!!.use { out ->
        GZIPOutputStream(out).bufferedWriter(Charsets.UTF_8).use { writer ->
            writer.write("# zalneria-nav radio v1\n")
            var offset = 0
            while (true) {
                val page = dao.learnedPage(5000, offset)
                if (page.isEmpty()) break
                for (entity in page) {
                    if (entity.mobile) continue
                    // The column order must match the parsing in importEmitters: key, kind, n,
                    // sumW, meanLat, meanLon, m2, firstSeen, lastSeen.
                    writer.write(
                        listOf(
                            entity.key, entity.kind, entity.n, entity.sumW, entity.meanLat,
                            entity.meanLon, entity.m2, entity.firstSeen, entity.lastSeen,
                        ).joinToString("\t")
                    )
                    writer.write("\n")
                    count++
                }
                offset += page.size
            }
        }
    }
    // The count covers only written, non-mobile emitters.
    context.getString(R.string.st_exported, count)
}.getOrElse { context.getString(R.string.imp_error, it.message) }

/** Reads a gzipped TSV export and merges it into the emitter database in batches. */
internal suspend fun importEmitters(context: Context, uri: Uri): String = runCatching {
    // A malformed line throws and aborts the import through getOrElse, but batches already flushed
    // stay in the database.
    val dao = NavHub.db.emitters()
    var count = 0
    context.contentResolver.openInputStream(uri)!!.use { input ->
        GZIPInputStream(input).bufferedReader(Charsets.UTF_8).use { reader ->
            val batch = ArrayList<EmitterStats>()

            // Merges the batch with stored emitters of the same keys and clears it.
            suspend fun flush() {
                // One lookup fetches the stored rows for every key in the batch, which is capped
                // at 900 keys.
                val existing = dao.byKeys(batch.map { it.key }).associateBy { it.key }
                // A stored emitter is merged with the imported stats through
                // EmitterLearning.merge; a new key is stored as is, with sharedN set to its own n.
                dao.upsert(batch.map { stats ->
                    EmitterEntity.of(
                        existing[stats.key]?.toStats()?.let { EmitterLearning.merge(it, stats) }
                            ?: stats.copy(sharedN = stats.n)
                    )
                })
                batch.clear()
            }

            for (line in reader.lineSequence()) {
                // The export header and any other "#" line are skipped.
                if (line.startsWith("#", false)) continue
                val fields = line.split('\t')
                // Lines with fewer than nine fields are skipped silently, and fields beyond the
                // ninth are ignored.
                if (fields.size < 9) continue
                // The kind column is used as an index into RadioKind.entries, so an index out of
                // range throws and ends the import.
                batch.add(
                    EmitterStats(
                        fields[0],
                        RadioKind.entries[fields[1].toInt()],
                        fields[2].toInt(),
                        fields[3].toDouble(),
                        fields[4].toDouble(),
                        fields[5].toDouble(),
                        fields[6].toDouble(),
                        fields[7].toLong(),
                        fields[8].toLong(),
                    )
                )
                // The count includes every parsed line, even when several lines share a key.
                count++
                if (batch.size >= 900) flush()
            }
            // The last partial batch is flushed here; an empty file flushes nothing and reports
            // zero.
            if (batch.isNotEmpty()) flush()
        }
    }
    context.getString(R.string.st_imported, count)
}.getOrElse { context.getString(R.string.imp_error, it.message) }

/** The region list: each row starts that region's download and closes the dialog. */
@Composable
fun RegionChooser(manifest: Manifest2, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // The dialog has no confirm button, so it closes only through Cancel, an outside dismiss, or a
    // row calling onDismiss.
    val regions = manifest.regions
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onDismiss) { Text(stringResource(R.string.cancel)) } },
        title = { Text(stringResource(R.string.data_choose)) },
        text = {
            LazyColumn {
                // Each row's key and content type come from RegionKeyOf and RegionContentTypeOf,
                // with the key taken from the region id.
                items(
                    regions.size,
                    RegionKeyOf({ it.id }, regions),
                    RegionContentTypeOf(RegionNoKey, regions),
                    RegionItemContent(regions, context, onDismiss),
                )
            }
        },
    )
}
