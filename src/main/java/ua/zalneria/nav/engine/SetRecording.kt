/*
 * Opens or closes the shared NavHub recorder writer and mirrors its file path into the diagnostics
 * state; a repeated call with the same flag does nothing.
 */
package ua.zalneria.nav.engine

import kotlinx.coroutines.flow.update
import ua.zalneria.nav.R
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Starts/stops recording to a timestamped file in the recordings directory. */
internal fun setRecording(on: Boolean) {
    // The null check keeps an open writer from being replaced.
    if (on && NavHub.recorder == null) {
        val dir = NavHub.recordingsDir()
        val f = File(dir, "rec_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())}.txt",)
        NavHub.recorder = FileWriter(f)
        NavHub._diag.update { it.copy(recordingFile = f.absolutePath) }
        NavHub.logEvent(NavHub.logStr(R.string.ev_recording, f.name))
    } else if (!on && NavHub.recorder != null) {
        // Close errors are swallowed so the recorder and diagnostics are still cleared.
        runCatching { NavHub.recorder?.close() }
        NavHub.recorder = null
        NavHub._diag.update { it.copy(recordingFile = null) }
    }
}
