package ua.zalneria.nav.engine

import java.io.Serializable
import kotlin.jvm.internal.v_2

/** One function body shared by two callbacks; [id] selects which one runs. */
class DualCallFunction(val first: Serializable, val second: Serializable, val t: Long, val id: Int) : (Any?) -> Any? {
    /**
     * Any id other than 0 runs the WifiSource branch.
     */
    override fun invoke(arg: Any?): Any? = when (id) {
        // With id 0, first must be a String and arg a Long, or the cast throws.
        0 -> RegionDownload.reportProgress(first as String, second as v_2, t, arg as Long)
        else -> ua.zalneria.nav.sensing.WifiSource.withScanCounts(first as ArrayList<Any?>, second as ArrayList<Any?>, t, arg as Diagnostics)
    }
}
