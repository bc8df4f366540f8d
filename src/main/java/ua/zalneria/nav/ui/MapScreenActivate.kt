package ua.zalneria.nav.ui

import android.content.Context
import androidx.compose.runtime.State
import ua.zalneria.core.fusion.NavState
import ua.zalneria.nav.engine.RegionDownload

/** Поки навігація не йде — активуємо регіон, якщо завантажувач простоює. */
private fun mapScreenActivate(context: Context, navDelegate: State<NavState>) {
    // Skipped entirely while navigating; activateIfIdle is called only otherwise.
    if (!navDelegate.value.navigating) RegionDownload.activateIfIdle(context)
}
