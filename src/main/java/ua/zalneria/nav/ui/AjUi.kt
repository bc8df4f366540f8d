package ua.zalneria.nav.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** The UI's two theme flags; the Kotlin object that AjUi.java is the decompiled form of. */
object AjUi {
    /** Starts dark, and [darkKnown] false, until a setter runs. */
    var dark by mutableStateOf(true)
    var darkKnown by mutableStateOf(false)
}
