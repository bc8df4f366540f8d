package ua.zalneria.nav.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ua.zalneria.nav.R
import ua.zalneria.nav.data.Settings
import ua.zalneria.nav.engine.MockOutput
import ua.zalneria.nav.maps.OBLASTS
import ua.zalneria.nav.maps.Oblast
import ua.zalneria.nav.maps.OfflineMaps
import ua.zalneria.nav.maps.RegionState

// "Share to apps" toggle; while it is on, the mock location output status is shown below it.
@Composable
private fun ColumnScope.ShareAppsGroup(settingsState: State<Settings>, context: Context) {
    Toggle(stringResource(R.string.st_share_apps), currentSettings(settingsState).shareToApps, { onShareToAppsChanged(it) })
    if (currentSettings(settingsState).shareToApps) {
        // The mock output state is collected only while sharing is on.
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
    // Any state not listed falls back to the waiting text; CHECKING has its own text but the
    // default color.
    val label = when (state) {
        MockOutput.State.NOT_ALLOWED -> R.string.st_share_apps_not_allowed
        MockOutput.State.SENDING -> R.string.st_share_apps_sending
        MockOutput.State.CHECKING -> R.string.st_share_apps_checking
        MockOutput.State.REAL_GPS -> R.string.st_share_apps_real
        else -> R.string.st_share_apps_waiting
    }
    val color = when (state) {
        MockOutput.State.NOT_ALLOWED -> aj.red
        MockOutput.State.SENDING -> aj.orange
        MockOutput.State.REAL_GPS -> aj.green
        else -> aj.label2
    }
    Text(stringResource(label), color = color, fontSize = 15.sp)
    if (state == MockOutput.State.NOT_ALLOWED) {
        // The mock location app has to be chosen in the developer options.
        AjButton(stringResource(R.string.st_share_apps_open), { openDeveloperSettings(context) }, Modifier, false)
    }
}

private fun ColumnScope.openDeveloperSettings(context: Context) {
    runCatching {
        // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an Activity;
        // runCatching drops any failure, such as a device with no activity for this action, so the
        // tap then does nothing.
        context.startActivity(Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

@Composable
private fun ColumnScope.MapThemeGroup(settingsState: State<Settings>) {
    AjCell { MapThemeSelector(settingsState) }
}

@Composable
private fun ColumnScope.MapThemeSelector(settingsState: State<Settings>) {
    val options = listOf(
        "auto" to R.string.st_map_theme_auto,
        "light" to R.string.st_map_theme_light,
        "dark" to R.string.st_map_theme_dark,
        "neon" to R.string.st_map_theme_neon,
    ).map { it.first to stringResource(it.second) }
    // The selected value is the stored code, so it has to match one of the codes above to be
    // highlighted.
    AjSegmented(options, currentSettings(settingsState).mapTheme) { code -> onMapThemeSelected(code) }
}

private fun onMapThemeSelected(code: String) {
    updateSettings { withMapTheme(code, it) }
}

private fun withMapTheme(code: String, settings: Settings): Settings {
    return settings.copy(mapTheme = code)
}

// One row per oblast with its download state and the matching download / pause / resume / delete buttons.
@Composable
private fun ColumnScope.OfflineMapsGroup(regionsState: State<Map<String, RegionState>>, context: Context) {
    OBLASTS.forEachIndexed { index, oblast ->
        if (index > 0) {
            AjDivider()
        }
        // A missing entry means the oblast has no download state, so it is offered for download.
        val state = currentRegions(regionsState)[oblast.name]
        Column(Modifier.fillMaxWidth().padding(start = 16.dp, top = 6.dp, end = 6.dp, bottom = 6.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(oblastLabel(oblast.name), color = aj.label, fontSize = 16.sp)
                    // The order sets precedence: a complete region shows its size even if error is
                    // set, and an error hides the progress text.
                    val status = when {
                        // The tile estimate is shown in thousands, truncated toward zero: 48,500
                        // tiles is shown as 48.
                        state == null -> stringResource(R.string.om_tiles, (OfflineMaps.estimateTiles(oblast) / 1000).toInt())
                        // The byte count is shown in whole MiB, truncated: 5,242,880 bytes is
                        // shown as 5.
                        state.complete -> stringResource(R.string.om_done, (state.bytes / 1048576).toInt())
                        state.error != null -> stringResource(R.string.s_error, state.error)
                        else -> stringResource(R.string.om_progress, state.completed.toInt(), state.required.toInt()) +
                            if (state.downloading) "" else stringResource(R.string.om_paused)
                    }
                    Text(
                        status,
                        color = if (state != null && state.complete) aj.green else aj.label2,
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
                // Delete is offered for every known region, including failed and paused ones.
                if (state != null) {
                    TextButton(onClick = { OfflineMaps.delete(oblast.name) }) {
                        Text(stringResource(R.string.om_delete))
                    }
                }
            }
            // The required > 0 check keeps the fraction from dividing by zero; for example 250 of
            // 1000 tiles draws 0.25.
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
