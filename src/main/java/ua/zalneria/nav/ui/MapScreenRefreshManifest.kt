/*
 * Requests a fresh region manifest whenever the road graph is missing or broken; a loaded, intact
 * graph triggers nothing.
 */
package ua.zalneria.nav.ui

import androidx.compose.runtime.State
import ua.zalneria.nav.engine.NavUi
import ua.zalneria.nav.engine.RegionDownload

/** Граф відсутній чи пошкоджений → оновлюємо manifest. */
internal fun mapScreenRefreshManifest(navDelegate: State<NavUi>) {
    if (navDelegate.value.graphMissing || navDelegate.value.graphBroken) RegionDownload.refreshManifest()
}
