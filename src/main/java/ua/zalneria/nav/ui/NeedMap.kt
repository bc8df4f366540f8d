/*
 * Shows prompts for missing offline map data along a route, with buttons that start a region or
 * whole-country download. All three public composables get their result from needMapState. It runs
 * RegionDownload.needMap off the main thread inside produceState and reruns it when the origin
 * moves to a new 1/50° cell, when the destination changes, when installed packs change or when the
 * language changes. The driver position comes from NavHub.state, snapped to the same grid, so
 * small movements cause no new checks. Download buttons are disabled when netKindNow reports no
 * network.
 */
package ua.zalneria.nav.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import ua.zalneria.core.geo.LatLon
import ua.zalneria.nav.R
import ua.zalneria.nav.engine.NavHub
import ua.zalneria.nav.engine.RegionDownload

// позиція водія, округлена до сітки 1/50°
private val driverCell = NavHub.state.map { s ->
    val p = s?.pos
    // Snaps to the nearest 0.02°, e.g. lat 50.4512 becomes 2522.56, which rounds to 2523 and gives
    // 50.46; emits null when either the state or its position is missing.
    if (s != null && p != null) LatLon(Math.round(p.lat * 50) / 50.0, Math.round(p.lon * 50) / 50.0) else null
}

@Composable
internal fun EndGapBlock(dest: LatLon, gapM: Double) {
    val ctx = LocalContext.current
    // Passes a null origin, so the check concerns only the destination.
    val nm = needMapState(dest, null)
    val manifest = RegionDownload.manifestOffline()
    val region = nm?.region
    Column {
        val title = if (region != null)
            stringResource(R.string.need_map_end_gap, fmtDist(gapM), region.name)
        else
            stringResource(R.string.need_map_end_gap0, fmtDist(gapM))
        Text(title, color = Aj.orange, fontSize = 15.sp)
        val online = netKindNow(ctx) != NetKind.NONE
        // The region and country buttons are independent, so both, one or none may appear.
        if (region != null) TextButton(
            { RegionDownload.startRegions(ctx, listOf(region)) }, enabled = online,
        ) { Text(stringResource(R.string.need_map_get_region, region.name)) }
        if (manifest != null) TextButton(
            { RegionDownload.startCountry(ctx) }, enabled = online,
        ) { Text(stringResource(R.string.need_map_or_country, mb(manifest.countryGzBytes))) }
    }
}

@Composable
internal fun NeedMapBlock(
    dest: LatLon, from: LatLon?, allowDownload: Boolean = false,
) {
    val ctx = LocalContext.current
    val nm = needMapState(dest, from)
    // A null state covers both a check still running and one that threw, so with allowDownload
    // this country-only fallback may flash before the real result arrives.
    if (nm == null && allowDownload) {
        Column {
            Text(stringResource(R.string.data_no_route_in_pack), color = Aj.orange, fontSize = 15.sp)
            TextButton({ RegionDownload.startCountry(ctx) }) { Text(stringResource(R.string.data_get_country)) }
        }
        return
    }
    // The manifest is read only once a check result exists.
    val manifest = if (nm != null) RegionDownload.manifestOffline() else null
    val region = nm?.region
    Column {
        // An outside result shows just the message, with no download buttons.
        if (nm != null && nm.outside) {
            Text(stringResource(R.string.need_map_outside), color = Aj.orange, fontSize = 15.sp)
        } else {
            // Priority: country card, then region with size, then region without size, then
            // unknown; a gzBytes of 0 counts as no known size.
            val title = when {
                nm != null && nm.country && manifest != null ->
                    stringResource(R.string.need_map_country_card, mb(manifest.countryGzBytes))
                region != null && region.gzBytes > 0 ->
                    stringResource(R.string.need_map_card, region.name, mb(region.gzBytes))
                region != null ->
                    stringResource(R.string.need_map_card_nosize, region.name)
                else -> stringResource(R.string.need_map_card_unknown)
            }
            Text(title, color = Aj.orange, fontSize = 15.sp)
            if (netKindNow(ctx) == NetKind.MOBILE) Text(
                stringResource(R.string.data_metered), color = Aj.orange, fontSize = 13.sp
            )
            val online = netKindNow(ctx) != NetKind.NONE
            // Unlike EndGapBlock, the region button here also needs a manifest.
            if (region != null && manifest != null) TextButton(
                { RegionDownload.startRegions(ctx, listOf(region)) }, enabled = online,
            ) { Text(stringResource(R.string.need_map_get_region, region.name)) }
            if (manifest != null) TextButton(
                { RegionDownload.startCountry(ctx) }, enabled = online,
            ) {
                // The country button's label changes with nm.country.
                Text(
                    if (nm != null && nm.country)
                        stringResource(R.string.need_map_get_country, mb(manifest.countryGzBytes))
                    else stringResource(R.string.need_map_or_country, mb(manifest.countryGzBytes))
                )
            }
        }
    }
}

@Composable
internal fun NeedMapLine(pos: LatLon) {
    // Draws nothing while the state is null.
    val gap = needMapState(pos, driverPos()) ?: return
    Text(
        when {
            // A found region wins over the outside and country flags.
            gap.region != null ->
                stringResource(R.string.need_map_region, gap.region.name)
            gap.outside -> stringResource(R.string.need_map_outside)
            gap.country -> stringResource(R.string.need_map_country)
            else -> stringResource(R.string.need_map_unknown)
        },
        color = Aj.label2, fontSize = 13.sp,
        maxLines = 2,
    )
}

@Composable
private fun driverPos(): LatLon? {
    // Starts as null until NavHub.state emits.
    val pos by driverCell.collectAsState(null)
    return pos
}

// перевірка повторюється при зміні точок (з кроком 1/50°), встановлених пакетів чи мови
@Composable
private fun needMapState(pos: LatLon, from: LatLon?): RegionDownload.NeedMap? {
    val ctx = LocalContext.current
    val installing by RegionDownload.installing.collectAsState()
    // Recomputed only when the installing state changes, so finishing an install reruns the check.
    val packsKey = remember(installing) { RegionDownload.packsKey(ctx) }
    // Only the origin's grid indices are keys, so needMap still gets the exact origin but reruns
    // only when it changes cell.
    val fromLat = from?.let { Math.round(it.lat * 50) }
    val fromLon = from?.let { Math.round(it.lon * 50) }
    // Changing any key cancels the running check and starts a new one, and the previous result
    // stays visible until the new one is assigned.
    val st by produceState<RegionDownload.NeedMap?>(
        null, pos.lat, pos.lon, fromLat, fromLon, packsKey, Lang.effective(ctx),
    ) {
        value = withContext(Dispatchers.IO) {
            // Any exception becomes null, which callers treat the same as a check that has not
            // finished.
            runCatching { RegionDownload.needMap(ctx, pos, from) }.getOrNull()
        }
    }
    return st
}
