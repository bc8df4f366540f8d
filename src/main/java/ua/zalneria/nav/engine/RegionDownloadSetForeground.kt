package ua.zalneria.nav.engine

import android.content.Context
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterNotNull
import ua.zalneria.nav.ui.NetKind
import ua.zalneria.nav.ui.netKindAuto

/**
 * Watch interrupted downloads and retry [RegionDownload.autoResume] after a delay
 * until it succeeds or no further delay is given.
 */
suspend fun setForeground(app: Context) {
    // Each new interrupted batch restarts the retry loop; the null that a finished install sets
    // doesn't, so the install runs to its end.
    RegionDownload._interrupted.filterNotNull().collectLatest { interrupted ->
        autoResumeLoop(app, interrupted)
    }
}

internal suspend fun autoResumeLoop(
    app: Context,
    interrupted: RegionDownload.Interrupted?,
) {
    if (interrupted == null) return
    // A null delay ends retrying, both before the first attempt and after every failed one.
    var delayMs = RegionDownload.autoResumeDelay() ?: return
    while (true) {
        delay(delayMs)
        val ui = Navigation.ui.value
        val unmetered = netKindAuto(app) == NetKind.UNMETERED
        val busy = RegionDownload._busy.value
        val noGraph = ui.graphMissing || ui.graphBroken
        // autoResume runs only when autoResumeNow allows it; a refusal or a failed resume waits
        // for the next delay.
        if (autoResumeNow(unmetered, busy, noGraph, Navigation.dataPromptDismissed) &&
            RegionDownload.autoResume(app)
        ) {
            break
        }
        delayMs = RegionDownload.autoResumeDelay() ?: return
    }
}
