/*
 * Shows the prompt again unless it was dismissed just now; it never sets the hidden flag.
 */
package ua.zalneria.nav.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/** Підказку не закрито щойно → знімаємо приховування. */
internal fun mapScreenPromptHide(
    dismissedNowDelegate: State<Boolean>,
    promptHiddenDelegate: MutableState<Boolean>,
) {
    if (!dismissedNowDelegate.value) promptHiddenDelegate.value = false
}
