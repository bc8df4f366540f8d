package app.work

import app.workcore.WorkLogger

/**
 * Holds one logging tag built by WorkLogger's prefix helper.
 */
object WorkForegroundTags {
    val tag: String = WorkLogger.tagWithPrefix("WorkForegroundRunnable")
}
