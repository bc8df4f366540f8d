package ua.zalneria.nav.ui

import android.content.Context
import android.provider.Settings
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

/** Whether the phone takes its clock from the network; unset counts as on, Android's default. */
internal fun autoTimeOn(context: Context): Boolean =
    Settings.Global.getInt(context.contentResolver, Settings.Global.AUTO_TIME, 1) == 1
