package ua.zalneria.nav.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import ua.zalneria.core.group.GroupCodec
import ua.zalneria.nav.R
import ua.zalneria.nav.data.Settings
import ua.zalneria.nav.engine.CellShare
import ua.zalneria.nav.engine.WifiShare
import ua.zalneria.nav.service.NavService

private fun emptyResult() {}

private fun settingsValue(settings: State<Settings>): Settings {
    return settings.value
}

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
private fun ColumnScope.statusGroup(
    context: Context,
    running: State<Boolean>,
    sleeping: State<Boolean>,
    ) {
    AjRow { statusRow(context, running, sleeping) }
}

@Composable
private fun RowScope.statusRow(
    context: Context,
    running: State<Boolean>,
    sleeping: State<Boolean>,
    ) {
    val dotSize = 10.dp
    val dotModifier = Modifier.padding(end = dotSize).size(dotSize)
    // Stopped takes priority over sleeping. The status text below checks the same conditions in
    // the same order, so the dot and the label always agree.
    val dotColor = when {
        !isRunning(running) -> aj.label3
        isSleeping(sleeping) -> aj.orange
        else -> aj.green
    }
    Box(dotModifier.background(dotColor, CircleShape))
    Text(
        stringResource(
            if (!isRunning(running)) R.string.st_stopped
            else if (isSleeping(sleeping)) R.string.st_sleeping
            else R.string.st_running,
        ),
        Modifier.weight(1f), color = aj.label,
        fontSize = 16.sp,
    )

    if (isRunning(running)) {
        AjButton(
            stringResource(R.string.stop),
            { stopService(context) },
            Modifier, false, true, aj.red,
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

/**
 * Without location permission this only opens the app's details page in system settings. The
 * service is not started, so the user must tap start again after granting.
 */
private fun startOrGrantPermission(context: Context, rowScope: RowScope) {
    if (!NavService.hasLocationPermission(context)) {
        // Any failure to open the system settings screen is swallowed, so the user gets no
        // feedback in that case.
        runCatching {
            val intentA =
                Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                    Uri.fromParts("package", context.packageName, null as String?))
            // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK, which is needed because the context
            // passed in may not be an Activity.
            val intent = intentA.addFlags(268435456)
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
private fun ColumnScope.groupToggleGroup(
    running: State<Boolean>,
    context: Context,
    settings: State<Settings>,
    ) {
    val title =
        stringResource(R.string.st_group)
    val groupEnabled = settingsValue(settings).groupEnabled
    Toggle(title, groupEnabled,
        { setGroupEnabled(context, running, it) })
    AjDivider()
    AjCell { groupCodeCell(settings) }
}

private fun setGroupEnabled(context: Context, running: State<Boolean>, z: Boolean) {
    settingsScreenSet { withGroupEnabled(z, it) }
    // A running service only picks up the changed group flag after its sources restart. A stopped
    // service is left alone.
    if (isRunning(running)) NavService.restartSources(context)
}

private fun withGroupEnabled(z: Boolean, settings: Settings): Settings {
    return settings.copy(groupEnabled = z)
}

@Composable
private fun ColumnScope.groupCodeCell(
    settings: State<Settings>,
    ) {
    val groupCode = settingsValue(settings).groupCode
    OutlinedTextField(
        value = groupCode,
        onValueChange = { groupCodeChanged(it) },
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text(stringResource(R.string.st_group_code)) },
        singleLine = true,
        shape = RoundedCornerShape(12),
    )

    // The strength warning only shows once a code has been typed.
    if (!settingsValue(settings).groupCode.isBlank() && !GroupCodec.codeStrongEnough(settingsValue(settings).groupCode)) {
        Text(
            stringResource(R.string.st_group_weak), color = aj.red, fontSize = 13.sp
        )
    }
}

private fun groupCodeChanged(s: String) {
    settingsScreenSet { withGroupCode(s, it) }
}

private fun withGroupCode(s: String, settings: Settings): Settings {
    // Each keystroke saves the code, cut to its first 32 characters, so a pasted 40-character code
    // keeps only the first 32.
    return settings.copy(groupCode = s.take(32))
}

/* ---------------- Wi-Fi share ---------------- */

private fun wifiStatus(status: State<WifiShare.Status>): WifiShare.Status {
    return status.value
}

@Composable
private fun ColumnScope.wifiGroup(
    settings: State<Settings>,
    status: State<WifiShare.Status>,
    ) {
    val title =
        stringResource(R.string.sw_toggle)
    val shareWifi = settingsValue(settings).shareWifi
    Toggle(title, shareWifi,
        { setShareWifi(it) })
    // The Wi-Fi status is hidden while sharing is off, unlike the cell status, which always shows.
    if (settingsValue(settings).shareWifi) {
        AjDivider()
        AjCell { wifiStatusCell(status) }
    }
}

private fun setShareWifi(z: Boolean) {
    settingsScreenSet { withShareWifi(z, it) }
    // Turning sharing on also triggers the same sync call as the sync-now button. Turning it off
    // does nothing beyond saving the setting.
    if (z) WifiShare.syncIfDue(true)
}

private fun withShareWifi(z: Boolean, settings: Settings): Settings {
    return settings.copy(shareWifi = z)
}

@Composable
private fun ColumnScope.wifiStatusCell(
    status: State<WifiShare.Status>,
    ) {
    val text =
        if (wifiStatus(status).running) stringResource(R.string.sw_running)
        else if (wifiStatus(status).lastSyncMs == 0L) stringResource(R.string.sw_never)
        else stringResource(
            R.string.sw_status,
            SimpleDateFormat(
                "dd.MM HH:mm", LocalConfiguration.current
                    .locales.get(0),
            ).format(Date(wifiStatus(status).lastSyncMs)),
            wifiStatus(status).uploaded,
            wifiStatus(status).added, wifiStatus(status).total
        )
    Text(
        text,
        color = aj.label, fontSize = 15.sp
    )
    AjButton(
        stringResource(R.string.sw_now),
        { syncWifi() },
        Modifier.fillMaxWidth(), false, !wifiStatus(status).running
    )
}

private fun syncWifi() {
    WifiShare.syncIfDue(true)
}

/* ---------------- cell share ---------------- */

private fun cellStatus(status: State<CellShare.Status>): CellShare.Status {
    return status.value
}

@Composable
private fun ColumnScope.cellGroup(
    settings: State<Settings>,
    status: State<CellShare.Status>,
    ) {
    val title =
        stringResource(R.string.sc_toggle)
    val shareCells = settingsValue(settings).shareCells
    Toggle(title, shareCells,
        { setShareCells(it) })
    AjDivider()
    AjCell { cellStatusCell(status) }
}

private fun setShareCells(z: Boolean) {
    settingsScreenSet { withShareCells(z, it) }
    // Turning sharing off discards whatever is queued. Turning it on only saves the flag.
    if (!z) CellShare.forgetQueue()
}

private fun withShareCells(z: Boolean, settings: Settings): Settings {
    return settings.copy(shareCells = z)
}

@Composable
private fun ColumnScope.cellStatusCell(
    status: State<CellShare.Status>,
    ) {
    val text =
        if (cellStatus(status).total == 0 && cellStatus(status).sent ==
            0) stringResource(R.string.sc_never)
        else stringResource(
            R.string.sc_status, cellStatus(status).queued,
            cellStatus(status).sent, cellStatus(status).total
        )
    Text(
        text,
        color = aj.label, fontSize = 15.sp
    )
}
