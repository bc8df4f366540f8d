/*
 * Turns core navigation values (messages, navigation modes, GNSS integrity, motion states and fix
 * sources) into localized text and colors for the UI. Msg.text picks one string resource per key.
 * It then asks f for the number of format arguments that resource expects, and f has a convert
 * each raw arg. Nested messages and lists of messages are rendered recursively, distances go
 * through fmtDist, and enums resolve through their own label resources. fmtAge and gpsStatusText
 * build short status strings from the same resources.
 */
package ua.zalneria.nav.ui

import android.content.Context
import androidx.compose.ui.graphics.Color
import ua.zalneria.core.Meters
import ua.zalneria.core.Msg
import ua.zalneria.core.fusion.FixSource
import ua.zalneria.core.fusion.NavMode
import ua.zalneria.core.integrity.GnssIntegrity
import ua.zalneria.core.motion.MotionMode
import ua.zalneria.core.motion.MotionPreference
import ua.zalneria.nav.R
import ua.zalneria.nav.engine.NavHub
import java.util.Locale

/** Localized text of this [Msg], with its args formatted for display. */
internal fun Msg.text(ctx: Context): String = when (key) {
    // The trailing number is how many of the message's args are passed to the resource, starting
    // at index 0; keys without one pass nothing. For example, SATS formats args 0 and 1.
    Msg.Key.NO_FIXES -> f(ctx, this, R.string.m_no_fixes)
    Msg.Key.NO_FIXES_FOR -> f(ctx, this, R.string.m_no_fixes_for, 1)
    Msg.Key.SATS -> f(ctx, this, R.string.m_sats, 2)
    Msg.Key.EARLIER -> f(ctx, this, R.string.m_earlier, 1)
    Msg.Key.MOCK -> f(ctx, this, R.string.m_mock)
    Msg.Key.JUMP -> f(ctx, this, R.string.m_jump, 2)
    Msg.Key.UNREACHABLE -> f(ctx, this, R.string.m_unreachable, 2)
    Msg.Key.DIVERGE_FUSED -> f(ctx, this, R.string.m_diverge_fused, 1)
    Msg.Key.DIVERGE_RADIO -> f(ctx, this, R.string.m_diverge_radio, 1)
    Msg.Key.OUT_OF_REGION -> f(ctx, this, R.string.m_out_of_region, 0)
    Msg.Key.CLOCK -> f(ctx, this, R.string.m_clock, 1)
    Msg.Key.CN0_UNIFORM -> f(ctx, this, R.string.m_cn0_uniform)
    Msg.Key.AGC -> f(ctx, this, R.string.m_agc, 1)
    Msg.Key.FEW_SATS -> f(ctx, this, R.string.m_few_sats, 1)
    Msg.Key.WEAK_CN0 -> f(ctx, this, R.string.m_weak_cn0, 1)
    Msg.Key.ACCURACY -> f(ctx, this, R.string.m_accuracy, 1)
    Msg.Key.ACCEPTED_AFTER -> f(ctx, this, R.string.m_accepted_after, 1)
    Msg.Key.HOLD -> f(ctx, this, R.string.m_hold, 2)
    Msg.Key.PROBATION -> f(ctx, this, R.string.m_probation, 2)
    Msg.Key.MOTION_MODE -> f(ctx, this, R.string.m_motion_mode, 1)
    Msg.Key.HANDLING -> f(ctx, this, R.string.m_handling, 1)
    Msg.Key.MOTION_ASSUMED -> f(ctx, this, R.string.m_motion_assumed, 1)
    // Uses the two-argument resource only when arg 1 is a non-empty list. That list is then
    // rendered by a as its Msg elements joined with "; ", and otherwise only arg 0 is formatted.
    Msg.Key.GNSS_STATE -> if ((args.getOrNull(1) as? List<*>)?.isNotEmpty() == true)
        f(ctx, this, R.string.m_gnss_state_r, 2) else f(ctx, this, R.string.m_gnss_state, 1)
    Msg.Key.NAV_MODE -> f(ctx, this, R.string.m_nav_mode, 2)
    Msg.Key.SKY -> f(ctx, this, R.string.m_sky, 2)
    Msg.Key.START_GNSS -> f(ctx, this, R.string.m_start_gnss, 1)
    Msg.Key.START_RADIO -> f(ctx, this, R.string.m_start_radio, 3)
    Msg.Key.MANUAL -> f(ctx, this, R.string.m_manual, 1)
    Msg.Key.REANCHOR -> f(ctx, this, R.string.m_reanchor, 2)
}

/** Messages joined with "; ". */
internal fun List<Msg>.text(ctx: Context): String =
    joinToString("; ") { msg -> msg.text(ctx) }

/**
 * Builds an array of cnt converted args for indices 0 until cnt and spreads it into getString's
 * varargs. An index past the end of args yields null, because getOrNull returns null and a's else
 * branch passes it through. With cnt = 2, the call is getString(res, a(msg, ui, 0), a(msg, ui,
 * 1)).
 */
private fun f(ui: Context, msg: Msg, res: Int, cnt: Int = 0): String =
    ui.getString(res, *Array(cnt) { a(msg, ui, it) })

/** The [i]th arg of [msg], turned into a displayable format argument. */
private fun a(msg: Msg, ui: Context, i: Int): Any? = when (val v = msg.args.getOrNull(i)) {
    is Meters -> fmtDist(v.value)
    is Msg -> v.text(ui)
    is List<*> -> v.filterIsInstance<Msg>().joinToString("; ") { m -> m.text(ui) }
    is NavMode -> ui.getString(v.labelRes())
    is GnssIntegrity -> ui.getString(v.labelRes())
    is MotionMode -> ui.getString(v.labelRes())
    is FixSource -> v.label(ui)
    is Long -> v.toInt()
    else -> v
}

/**
 * Title resource for each navigation mode, which a uses when a NavMode appears as a message arg.
 */
internal fun NavMode.labelRes(): Int = when (this) {
    NavMode.NORMAL -> R.string.mode_normal

    NavMode.HYBRID -> R.string.mode_hybrid
    NavMode.GPS_FREE -> R.string.mode_gpsfree
    NavMode.UNCERTAIN -> R.string.mode_uncertain
}

/**
 * Explanatory hint resource for each mode, alongside its title from labelRes.
 */
internal fun NavMode.hintRes(): Int = when (this) {
    NavMode.NORMAL -> R.string.hint_normal

    NavMode.HYBRID -> R.string.hint_hybrid
    NavMode.GPS_FREE -> R.string.hint_gpsfree
    NavMode.UNCERTAIN -> R.string.hint_uncertain
}

/**
 * Compose reads each literal as 0xAARRGGBB, so the leading FF makes every mode color fully opaque.
 */
internal fun NavMode.color(): Color = when (this) {
    NavMode.NORMAL -> Color(0xFF2E7D32L)

    NavMode.HYBRID -> Color(0xFFF9A825L)
    NavMode.GPS_FREE -> Color(0xFF1565C0L)
    NavMode.UNCERTAIN -> Color(0xFFC62828L)
}

/**
 * Integrity colors follow the same 0xAARRGGBB layout, one per state.
 */
internal fun GnssIntegrity.color(): Color = when (this) {
    GnssIntegrity.TRUSTED -> Color(0xFF66BB6AL)

    GnssIntegrity.DEGRADED -> Color(0xFFFFCA28L)
    GnssIntegrity.UNAVAILABLE -> Color(0xFF9E9E9EL)
    GnssIntegrity.SUSPICIOUS -> Color(0xFFEF5350L)
}

/**
 * Label resources that a uses for GnssIntegrity message args.
 */
internal fun GnssIntegrity.labelRes(): Int = when (this) {
    GnssIntegrity.TRUSTED -> R.string.gnss_trusted
    GnssIntegrity.DEGRADED -> R.string.gnss_degraded
    GnssIntegrity.UNAVAILABLE -> R.string.gnss_unavailable
    GnssIntegrity.SUSPICIOUS -> R.string.gnss_suspicious
}

/**
 * Label resources that a uses for MotionMode message args.
 */
internal fun MotionMode.labelRes(): Int = when (this) {
    MotionMode.WALK -> R.string.motion_walk
    MotionMode.VEHICLE -> R.string.motion_vehicle
    MotionMode.UNKNOWN -> R.string.motion_unknown
}

/**
 * Labels for the user's motion preference, whose AUTO entry has no MotionMode counterpart.
 */
internal fun MotionPreference.labelRes(): Int = when (this) {
    MotionPreference.AUTO -> R.string.pref_auto
    MotionPreference.WALK -> R.string.pref_walk
    MotionPreference.VEHICLE -> R.string.pref_vehicle
}

/**
 * GNSS, Wi-Fi and BLE are fixed strings shown the same in every language, while the other sources
 * come from localized resources.
 */
internal fun FixSource.label(ctx: Context): String = when (this) {
    FixSource.GNSS -> "GNSS"
    FixSource.CELL -> ctx.getString(R.string.src_cell)
    FixSource.WIFI -> "Wi-Fi"
    FixSource.BLE -> "BLE"
    FixSource.MANUAL -> ctx.getString(R.string.src_manual)
    FixSource.ROAD -> ctx.getString(R.string.src_road)
    FixSource.LANDMARK -> ctx.getString(R.string.src_landmark)
    FixSource.CELL_RANGE -> ctx.getString(R.string.src_range)
    FixSource.PEER -> ctx.getString(R.string.src_peer)
    FixSource.NETWORK -> ctx.getString(R.string.src_network)
}

/**
 * Formats by [Meters] magnitude: <1 km in m, <10 km with one decimal, otherwise a
 * rounded km value. Non-finite values give a dash.
 */
internal fun fmtDist(
    m: Double,
    loc: Locale,
    km: String,
    mUnit: String,
): String = if (m.isFinite().not()) {
    "—"
} else if (m >= 10_000) {
    "%.0f %s".format(loc, m / 1000, km)
} else if (m >= 1_000) {
    "%.1f %s".format(loc, m / 1000, km)
} else {
    "%.0f %s".format(loc, m, mUnit)
}

/** Uses the shown app language, falling back to the default locale. */
internal fun fmtDist(m: Double): String = fmtDist(
    m,
    runCatching { Locale.forLanguageTag(Lang.shown(NavHub.appCtx)) }.getOrDefault(Locale.getDefault()),
    Units.km,
    Units.m,
)

/**
 * Each branch truncates by integer division. For example, 59_999 ms gives 59 in the seconds
 * string, 90_000 ms gives 1 minute and 7_200_000 ms gives 2 hours, while null selects the "never"
 * text.
 */
internal fun fmtAge(ctx: Context, ageMs: Long?): String = when {
    ageMs == null -> ctx.getString(R.string.age_never)
    ageMs < 60_000 -> ctx.getString(R.string.age_s, ageMs / 1000)
    ageMs < 3_600_000 -> ctx.getString(R.string.age_min, ageMs / 60_000)
    else -> ctx.getString(R.string.age_h, ageMs / 3_600_000)
}

/**
 * Joins the warning for [gnss] (if any) with the source label [sourceRes],
 * followed by the optional accuracy [hepe].
 */
internal fun gpsStatusText(
    ctx: Context,
    gnss: GnssIntegrity?,
    sourceRes: Int,
    hepe: String?,
): String = listOfNotNull(
    when (gnss) {
        // TRUSTED and null add no warning, so the text is then only the source label and its
        // accuracy.
        GnssIntegrity.DEGRADED -> R.string.gps_weak
        // SUSPICIOUS leads with the spoofing warning before the source label, for example "warning
        // · source ±hepe".
        GnssIntegrity.SUSPICIOUS -> R.string.gps_spoofed
        GnssIntegrity.UNAVAILABLE -> R.string.gps_none
        else -> null
    }?.let { ctx.getString(it) },
    ctx.getString(sourceRes) + (hepe?.let { " ±$it" } ?: ""),
).joinToString(" · ")
