/*
 * Starts the one-time region manifest refresh only after the road graph has loaded.
 */
package ua.zalneria.nav.ui

import androidx.compose.runtime.State
import ua.zalneria.nav.engine.NavUi
import ua.zalneria.nav.engine.RegionDownload

/** Граф завантажено → одноразово оновлюємо manifest. */
internal fun mapScreenManifestOnce(navDelegate: State<NavUi>) {
    if (navDelegate.value.graphLoaded) RegionDownload.refreshManifestOnce()
}
