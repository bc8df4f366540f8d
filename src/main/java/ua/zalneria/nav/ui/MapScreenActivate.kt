package ua.zalneria.nav.ui

import android.content.Context
import androidx.compose.runtime.State
import ua.zalneria.nav.engine.NavUi
import ua.zalneria.nav.engine.RegionDownload

/** Поки навігація не йде — активуємо регіон, якщо завантажувач простоює. */
internal fun mapScreenActivate(context: Context, navDelegate: State<NavUi>) {
    // Skipped entirely while navigating; activateIfIdle is called only otherwise.
    if (!navDelegate.value.navigating) RegionDownload.activateIfIdle(context)
}
