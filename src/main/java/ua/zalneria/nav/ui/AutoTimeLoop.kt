package ua.zalneria.nav.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Кожні 2 с переписує стан значенням autoTimeOn(context).
internal suspend fun autoTimeLoop(
    context: Context,
    autoTime: MutableState<Boolean>,
) {
    // The first check waits 2 s, and the loop ends only on cancellation.
    delay(2_000)
    while (true) {
        autoTime.value = autoTimeOn(context)
        delay(2_000)
    }
}
