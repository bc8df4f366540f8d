package ua.zalneria.nav.ui

import android.content.Context
import ua.zalneria.core.fusion.NavState
import ua.zalneria.nav.engine.RegionDownload

/** Є позиція → за потреби перемикаємо регіон під неї. */
internal fun mapScreenMaybeSwitch(state: NavState?, context: Context) {
    // A null state or missing position skips the switch attempt entirely.
    state?.pos?.let { RegionDownload.maybeSwitchForPosition(context, it) }
}
