package ua.zalneria.nav.ui

import androidx.compose.runtime.State
import ua.zalneria.core.fusion.NavState
import ua.zalneria.nav.engine.RegionDownload

/** Граф відсутній чи пошкоджений → оновлюємо manifest. */
private fun mapScreenRefreshManifest(navDelegate: State<NavState>) {
    // Either flag triggers a refresh; a loaded, intact graph causes none.
    if (navDelegate.value.graphMissing || navDelegate.value.graphBroken) RegionDownload.refreshManifest()
}
