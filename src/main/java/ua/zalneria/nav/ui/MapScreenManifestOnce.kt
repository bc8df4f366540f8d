package ua.zalneria.nav.ui

import androidx.compose.runtime.State
import ua.zalneria.core.fusion.NavState
import ua.zalneria.nav.engine.RegionDownload

/** Граф завантажено → одноразово оновлюємо manifest. */
private fun mapScreenManifestOnce(navDelegate: State<NavState>) {
    // Without a loaded graph this does nothing.
    if (navDelegate.value.graphLoaded) RegionDownload.refreshManifestOnce()
}
