/*
 * Turns a navigation cue into an ordered list of clip ids, and turns such a list into one display
 * sentence. For turn cues, clips passes to turn, which builds the list from distance calls, verb
 * or noun forms, roundabout exit clips and a clip for the next maneuver. It chooses among them by
 * stage, nearness and language. distClip and text both look ids up in CLIPS (or in a table passed
 * to text), so an id with no entry gives no distance call and no text. parseTable builds a table
 * of the same shape from tab-separated lines.
 */
package ua.zalneria.nav.engine

import ua.zalneria.core.route.ManeuverType

/**
 * Maps cues to clip ids and turns clip lists into the text shown on screen.
 */
object VoiceText {

    /**
     * Noun form, used for near calls and for early warnings that have no distance clip. A
     * roundabout gives rb_early plus its exit clip. Other types fall back to the non-now verb, so
     * KEEP_RIGHT gives [m_keep_right]. The result is null only where verb is null.
     */
    private fun noun(type: ManeuverType, exit: Int): List<String>? = when (type) {
        ManeuverType.LEFT, ManeuverType.RIGHT -> listOf("n_${side(type)}")
        ManeuverType.SLIGHT_LEFT, ManeuverType.SLIGHT_RIGHT -> listOf("n_slight_${side(type)}")
        ManeuverType.SHARP_LEFT, ManeuverType.SHARP_RIGHT -> listOf("n_sharp_${side(type)}")
        ManeuverType.UTURN -> listOf("n_uturn")
        ManeuverType.ROUNDABOUT -> listOf("rb_early", exitClip(exit))
        else -> verb(type, false) // other maneuvers use the verb form
    }

    /**
     * The now flag changes only the exit clips: EXIT_LEFT with now gives m_exit_now_left.
     * ROUNDABOUT returns null here, so callers build its clips themselves before calling this.
     */
    private fun verb(type: ManeuverType, now: Boolean): List<String>? = when (type) {
        ManeuverType.LEFT, ManeuverType.RIGHT -> listOf("m_${side(type)}")
        ManeuverType.SLIGHT_LEFT, ManeuverType.SLIGHT_RIGHT -> listOf("m_slight_${side(type)}")
        ManeuverType.SHARP_LEFT, ManeuverType.SHARP_RIGHT -> listOf("m_sharp_${side(type)}")
        ManeuverType.KEEP_LEFT, ManeuverType.KEEP_RIGHT -> listOf("m_keep_${side(type)}")
        ManeuverType.EXIT_LEFT, ManeuverType.EXIT_RIGHT -> listOf("m_exit_${if (now) "now_" else ""}${side(type)}")
        ManeuverType.UTURN -> listOf("m_uturn")
        ManeuverType.ARRIVE -> listOf("m_arrive")
        else -> null
    }

    /** Clip id for the maneuver that follows the current one. */
    private fun then(type: ManeuverType): String? = when (type) {
        // Sharp turns share the plain t_left/t_right ids, because no sharp "then" id is produced.
        ManeuverType.LEFT, ManeuverType.SHARP_LEFT,
        ManeuverType.RIGHT, ManeuverType.SHARP_RIGHT -> "t_${side(type)}"
        ManeuverType.SLIGHT_LEFT, ManeuverType.SLIGHT_RIGHT -> "t_slight_${side(type)}"
        ManeuverType.KEEP_LEFT, ManeuverType.KEEP_RIGHT -> "t_keep_${side(type)}"
        ManeuverType.EXIT_LEFT, ManeuverType.EXIT_RIGHT -> "t_exit_${side(type)}"
        ManeuverType.UTURN -> "t_uturn"
        ManeuverType.ARRIVE -> "t_arrive"
        ManeuverType.ROUNDABOUT -> "t_round"
        else -> null
    }

    /**
     * Any type not listed as left yields "right", so this is only meaningful for the paired
     * left/right types its callers pass.
     */
    private fun side(type: ManeuverType): String = when (type) {
        ManeuverType.LEFT, ManeuverType.SLIGHT_LEFT, ManeuverType.SHARP_LEFT,
        ManeuverType.KEEP_LEFT, ManeuverType.EXIT_LEFT -> "left"
        else -> "right"
    }

    /** Clip id for a distance call, or null when no clip exists for it. */
    internal fun distClip(dist: Int): String? {
        // Examples: 300 gives d_300, 2000 gives d_km_2 and 1500 gives d_km_1_5. For 1250 only the
        // hundreds digit is kept, giving d_km_1_2, which has no entry, so the result is null. A
        // negative or unlisted distance such as 350 also yields null.
        val clip = when {
            dist < 1000 -> "d_$dist"
            dist % 1000 == 0 -> "d_km_${dist / 1000}"
            else -> "d_km_${dist / 1000}_${dist % 1000 / 100}"
        }
        // The check always uses CLIPS, whatever table text later receives, so a new distance
        // becomes usable only once its id is added there.
        return clip.takeIf { it in CLIPS }
    }

    private fun turn(t: VoiceCue.Turn, lang: String): List<String> {
        // A distance call goes first when a clip exists for this distance.
        if (t.stage == VoiceStage.NOW && t.distM != null && !t.near) {
            // For example, NOW with distM 200 and LEFT gives [d_200, m_left]; the non-now verb is
            // used because the maneuver is still some distance away. If the distance has no clip,
            // such as 350, the code falls through to the near/now forms below.
            val d = distClip(t.distM)
            if (d != null) {
                // A type with no verb returns no clips at all, not a lone distance call.
                val v = if (t.type == ManeuverType.ROUNDABOUT) listOf("rb_early", exitClip(t.exit))
                        else verb(t.type, false) ?: return emptyList()
                return listOf(d) + v
            }
        }
        if (t.stage == VoiceStage.NOW) {
            if (t.near) {
                // With a roundabout at exit 2, Ukrainian gives [rb_early, rx_2, p_near] and
                // English gives [p_soon, rb_early, rx_2]. LEFT gives [n_left, p_near] in both.
                val n = noun(t.type, t.exit) ?: return emptyList()
                // In English, a phrase that does not end in a noun clip is led by
                // "p_soon" instead of being followed by "p_near".
                return if (lang == "en" && !n.last().startsWith("n_")) listOf("p_soon") + n
                       else n + "p_near"
            }
            // For example, EXIT_RIGHT followed by LEFT gives [m_exit_now_right, t_left], and a
            // roundabout at exit 9 gives [rb_now, rx_signs]. The next-maneuver clip is left out
            // when t.then is null or has no "then" id.
            val v = if (t.type == ManeuverType.ROUNDABOUT) listOf("rb_now", exitClip(t.exit))
                    else verb(t.type, true) ?: return emptyList()
            val thenClip = t.then?.let { then(it) }
            return v + (thenClip?.let { listOf(it) } ?: emptyList())
        }
        // Early warning: a distance call if a clip exists, else "p_soon".
        val dClip = t.distM?.let { distClip(it) }
        // For example, an early warning with distM 1000 and SLIGHT_RIGHT gives [d_km_1,
        // m_slight_right].
        if (dClip != null) {
            val v = if (t.type == ManeuverType.ROUNDABOUT) listOf("rb_early", exitClip(t.exit))
                    else verb(t.type, false) ?: return emptyList()
            return listOf(dClip) + v
        }
        // With no distance, or a distance with no clip (for example 3300), UTURN gives [p_soon,
        // n_uturn].
        val v = noun(t.type, t.exit) ?: return emptyList()
        return listOf("p_soon") + v
    }

    /**
     * Exit 0, negative exits and exits above 6 all give rx_signs.
     */
    private fun exitClip(exit: Int): String =
        if (exit in 1..6) "rx_$exit" else "rx_signs"

    /** Clip ids to play for a cue. */
    fun clips(cue: VoiceCue, lang: String = "uk"): List<String> = when (cue) {
        is VoiceCue.Turn -> turn(cue, lang)
        // Each non-turn cue maps to one fixed clip, independent of language.
        VoiceCue.Reroute -> listOf("e_reroute")
        VoiceCue.Arrived -> listOf("e_arrived")
        VoiceCue.Spoof -> listOf("e_spoof")
        VoiceCue.GpsBack -> listOf("e_gps_back")
        // Flush plays nothing, and text of the empty list is an empty string.
        VoiceCue.Flush -> emptyList()
    }

    /**
     * Each line is split on tabs, and only the first two fields are kept, as id and text. Lines
     * without a tab are skipped. For a repeated id the later line wins, and empty input gives an
     * empty map.
     */
    fun parseTable(tsv: String): Map<String, String> =
        tsv.lineSequence().mapNotNull { l ->
            l.split('\t').takeIf { it.size >= 2 }?.let { it[0] to it[1] }
        }.toMap()

    /** Joins clip texts into one spoken phrase, capitalised. */
    fun text(ids: List<String>, table: Map<String, String> = CLIPS): String =
        ids.filter { it in table }.mapIndexed { i, id ->
            val t = table.getValue(id)
            // i counts positions after unknown ids are filtered out, so if the first id is
            // dropped, the next one gets no separator. For example, [rb_now, rx_2, t_left] joins
            // as the rb_now text, ", ", the rx_2 text, ", ", the t_left text. Only the first
            // character of the result is upper-cased.
            val sep = when {
                i == 0 -> ""
                id.startsWith("t_") || id.startsWith("rx_") -> ", "
                id == "p_near" -> " — "
                else -> " "
            }
            sep + t
        }.joinToString("").replaceFirstChar { it.uppercaseChar() }

    /** Ukrainian text for every clip id. */
    val CLIPS: Map<String, String> = mapOf(
        "d_10" to "Через десять метрів", "d_20" to "Через двадцять метрів",
        "d_30" to "Через тридцять метрів", "d_40" to "Через сорок метрів",
        "d_50" to "Через п'ятдесят метрів", "d_60" to "Через шістдесят метрів",
        "d_70" to "Через сімдесят метрів", "d_80" to "Через вісімдесят метрів",
        "d_90" to "Через дев'яносто метрів", "d_100" to "Через сто метрів",
        "d_150" to "Через сто п'ятдесят метрів", "d_200" to "Через двісті метрів",
        "d_250" to "Через двісті п'ятдесят метрів", "d_300" to "Через триста метрів",
        "d_400" to "Через чотириста метрів", "d_500" to "Через п'ятсот метрів",
        "d_600" to "Через шістсот метрів", "d_700" to "Через сімсот метрів",
        "d_800" to "Через вісімсот метрів", "d_900" to "Через дев'ятсот метрів",
        "d_km_1" to "Через один кілометр",
        "d_km_1_5" to "Через півтора кілометра",
        "d_km_2" to "Через два кілометри",
        "d_km_2_5" to "Через два з половиною кілометри",
        "d_km_3" to "Через три кілометри", "d_km_4" to "Через чотири кілометри",
        "d_km_5" to "Через п'ять кілометрів", "d_km_6" to "Через шість кілометрів",
        "d_km_7" to "Через сім кілометрів", "d_km_8" to "Через вісім кілометрів",
        "d_km_9" to "Через дев'ять кілометрів", "d_km_10" to "Через десять кілометрів",
        "m_left" to "поверніть ліворуч",
        "m_right" to "поверніть праворуч",
        "m_slight_left" to "плавно ліворуч",
        "m_slight_right" to "плавно праворуч",
        "m_sharp_left" to "різко ліворуч",
        "m_sharp_right" to "різко праворуч",
        "m_uturn" to "розверніться",
        "m_keep_left" to "тримайтеся лівіше",
        "m_keep_right" to "тримайтеся правіше",
        "m_exit_left" to "з'їзд ліворуч",
        "m_exit_right" to "з'їзд праворуч",
        "m_exit_now_left" to "з'їжджайте ліворуч",
        "m_exit_now_right" to "з'їжджайте праворуч",
        "m_arrive" to "пункт призначення",
        "rb_early" to "коло",
        "rb_now" to "на колі",
        // Which roundabout exit to take.
        "rx_1" to "перший з'їзд", "rx_2" to "другий з'їзд",
        "rx_3" to "третій з'їзд", "rx_4" to "четвертий з'їзд",
        "rx_5" to "п'ятий з'їзд", "rx_6" to "шостий з'їзд",
        "rx_signs" to "їдьте за покажчиками",
        "p_soon" to "Невдовзі",
        "n_left" to "поворот ліворуч",
        "n_right" to "поворот праворуч",
        "n_slight_left" to "плавний поворот ліворуч",
        "n_slight_right" to "плавний поворот праворуч",
        "n_sharp_left" to "різкий поворот ліворуч",
        "n_sharp_right" to "різкий поворот праворуч",
        "n_uturn" to "розворот",
        "p_near" to "уже поруч, дивіться на покажчики",
        "t_left" to "потім ліворуч",
        "t_right" to "потім праворуч",
        "t_slight_left" to "потім плавно ліворуч",
        "t_slight_right" to "потім плавно праворуч",
        "t_keep_left" to "потім тримайтеся лівіше",
        "t_keep_right" to "потім тримайтеся правіше",
        "t_uturn" to "потім розворот",
        "t_round" to "потім коло",
        "t_exit_left" to "потім з'їзд ліворуч",
        "t_exit_right" to "потім з'їзд праворуч",
        "t_arrive" to "потім пункт призначення",
        "e_reroute" to "Маршрут перебудовано",
        "e_arrived" to "Ви прибули",
        "e_spoof" to "Увага: GPS підмінено. Ведемо без нього",
        "e_gps_back" to "GPS знову надійний",
    )
}
