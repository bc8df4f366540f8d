package app.work

import android.app.Application
import android.content.Context
import app.workcore.WorkConfiguration
import app.workcore.WorkLogger

object ProcessUtils {
    private val tag: String = WorkLogger.tagWithPrefix("ProcessUtils")

    @JvmStatic
    fun isMainProcess(context: Context, configuration: WorkConfiguration): Boolean {
        // Application.getProcessName needs API level 28 or higher. The result is true only when it
        // matches the configuration's default process name or, when that is not set, the
        // application's declared process name.
        val processName: String = Application.getProcessName()
        val defaultProcessName: String? = configuration.defaultProcessName
        return if (defaultProcessName.isNullOrEmpty()) processName == context.getApplicationInfo().processName
        else processName == defaultProcessName
    }
}
