/*
 * Lists the spoken prompts: a turn with its stage and optional distance, exit and follow-up
 * maneuver, plus five data-free objects (Reroute, Arrived, GpsBack, Spoof, Flush).
 */
package ua.zalneria.nav.engine

import ua.zalneria.core.route.ManeuverType

/** Що озвучити. */
sealed class VoiceCue {
    data class Turn(
        val type: ManeuverType,
        val stage: VoiceStage,
        val distM: Int?,        // відстань у метрах
        val near: Boolean = false,
        val exit: Int = 0,      // номер виїзду
        val then: ManeuverType? = null, // наступний маневр
    ) : VoiceCue()
    object Reroute : VoiceCue()
    object Arrived : VoiceCue()
    object GpsBack : VoiceCue()
    object Spoof : VoiceCue()
    object Flush : VoiceCue()
}
