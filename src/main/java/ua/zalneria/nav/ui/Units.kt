package ua.zalneria.nav.ui

import ua.zalneria.nav.R
import ua.zalneria.nav.engine.NavHub

/** Unit labels in the app language; the Kotlin object that Units.java is the decompiled form of. */
object Units {
    /**
     * Falls back to the given literal if the NavHub lookup throws anything. Nothing is cached, so
     * each getter looks it up again on every call.
     */
    private fun localizedOr(resId: Int, string: String): String =
        runCatching { NavHub.str(resId) }.getOrDefault(string)

    val degS: String get() = localizedOr(R.string.u_deg_s, "°/s")
    val km: String get() = localizedOr(R.string.u_km, "km")
    val kmh: String get() = localizedOr(R.string.u_kmh, "km/h")
    val m: String get() = localizedOr(R.string.u_m, "m")
    val t: String get() = localizedOr(R.string.u_t, "t")
}

/** Bytes as whole megabytes, rounded up, for the size in the data and region texts. */
fun mb(bytes: Long): Int = ((bytes + (1L shl 20) - 1) shr 20).toInt()
