package ua.zalneria.nav.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ua.zalneria.nav.engine.NavUi
import ua.zalneria.nav.engine.Navigation

/** Є запит підказки → знімаємо приховування; якщо ціль задана, а навігація
 *  не йде — скидаємо ціль. */
internal fun mapScreenPromptClear(
    promptReqDelegate: State<Int>,
    promptHiddenDelegate: MutableState<Boolean>,
    navDelegate: State<NavUi>,
) {
    // A request count of zero or below does nothing.
    if (promptReqDelegate.value > 0) {
        promptHiddenDelegate.value = false
        // An active route keeps its destination; only a set but idle one is cleared.
        if (navDelegate.value.destination != null && !navDelegate.value.navigating)
            Navigation.setDestination(null)
    }
}
