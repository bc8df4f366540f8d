package ua.zalneria.nav.engine

import kotlinx.coroutines.awaitCancellation
import java.net.HttpURLConnection

/** Тримає з'єднання до скасування корутини, тоді розриває його. */
internal suspend fun HttpURLConnection.cleanup() {
    try {
        awaitCancellation()
    } finally {
        // Errors from disconnect are ignored, so the cancellation is what propagates.
        runCatching { disconnect() }
    }
}
