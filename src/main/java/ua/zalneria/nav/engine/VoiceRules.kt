package ua.zalneria.nav.engine

import ua.zalneria.core.route.ManeuverRoad
import ua.zalneria.core.route.ManeuverType
import kotlin.math.roundToLong

/**
 * Whether lane guidance is shown: the distance, reduced by the position error (capped at
 * [voiceEarlyM]), must be within the early announcement range of the road.
 */
fun lanesShown(distM: Double, sigmaM: Double, road: VoiceRoad): Boolean =
    distM.isFinite() && distM >= 0 &&
        distM - sigmaM.let { if (it.isFinite()) it.coerceIn(0.0, voiceEarlyM(road)) else voiceEarlyM(road) } <= voiceEarlyM(road)

/** Saved voice if available, otherwise a Ukrainian default, otherwise the first by name. */
fun pickVoice(available: List<String>, saved: String?, lang: String): String? = when {
    available.isEmpty() -> null
    saved != null && saved in available -> saved
    // Otherwise the alphabetically first voice is used, whatever the order of the list.
    lang == "uk" && "taras" in available -> "taras"
    else -> available.sorted().first()
}

fun voiceDisplayName(folder: String): String = when (folder) {
    "taras" -> "Тарас"
    "solomiya" -> "Соломія"
    "brian" -> "Brian"
    "alice" -> "Alice"
    else -> folder.replaceFirstChar { it.uppercaseChar() }
}

fun voiceSayPlan(
    ids: List<String>, have: Set<String>,
    sessionId: Int, currentSessionId: Int, sayGen: Int, routeGen: Int, known: Boolean,
): SayPlan {
    // Stale when sessionId differs from currentSessionId, or when not known and sayGen differs
    // from routeGen; && binds tighter than ||.
    if (sessionId != currentSessionId || !known && sayGen != routeGen) return SayPlan.Stale
    val miss = ids.filterNot { it in have }
    // An empty id list yields Missing with an empty list, never Play.
    return if (miss.isEmpty() && ids.isNotEmpty()) SayPlan.Play else SayPlan.Missing(miss)
}

/** Distance before a maneuver at which the early announcement starts. */
fun voiceEarlyM(r: VoiceRoad): Double = when (r) {
    VoiceRoad.HIGHWAY -> 2000.0
    VoiceRoad.RURAL -> 1000.0
    VoiceRoad.CITY -> 500.0
}

/** Maps the route's road class; null when unknown. */
fun voiceRoadOf(r: ManeuverRoad): VoiceRoad? = when (r) {
    ManeuverRoad.HIGHWAY -> VoiceRoad.HIGHWAY
    ManeuverRoad.RURAL -> VoiceRoad.RURAL
    ManeuverRoad.URBAN -> VoiceRoad.CITY
    ManeuverRoad.UNKNOWN -> null
}

/** Rounds a distance to a speakable value; null for invalid distances or above 10 km. */
fun voiceRoundM(d: Double): Int? {
    if (!d.isFinite() || d < 0) return null
    val step = when {
        // Band edges round up into the next step, e.g. 94 gives 90 and 95 gives 100.
        d < 95 -> 10
        d < 275 -> 50
        d < 950 -> 100
        d < 2750 -> 500
        else -> 1000
    }
    // Example: 137 m uses step 50 and gives 150; 10 600 m rounds to 11 000 and returns null.
    val r = ((d / step).roundToLong() * step).toInt()
    // Never spoken below 10 m.
    return if (r > 10_000) null else r.coerceAtLeast(10)
}

/** Straight, depart and merge maneuvers are not announced. */
fun voiceSpeaks(t: ManeuverType) =
    t != ManeuverType.STRAIGHT && t != ManeuverType.DEPART && t != ManeuverType.MERGE

/** How long a queued cue stays valid, in milliseconds. */
fun voiceTtl(c: VoiceCue): Long = when {
    c is VoiceCue.Turn && c.stage == VoiceStage.NOW -> 1500L
    c is VoiceCue.Turn -> 4000L
    else -> 6000L
}

/** Only a NOW turn cue without a distance may interrupt. */
fun voiceUrgent(c: VoiceCue) =
    c is VoiceCue.Turn && c.stage == VoiceStage.NOW && c.distM == null
