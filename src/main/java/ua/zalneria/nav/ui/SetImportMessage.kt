/*
 * Stores an import status string in Compose state, as importOpenCell's progress callback does.
 */
package ua.zalneria.nav.ui

import androidx.compose.runtime.MutableState

internal fun setImportMessage(importMsg: MutableState<String?>, value: String) {
    importMsg.value = value
}
