package ua.zalneria.core.radio

import ua.zalneria.core.model.RadioKind

/**
 * One sighting of an emitter key with its signal strength in dBm.
 */
data class RadioObservation(
    val key: String,
    val kind: RadioKind,
    val rssiDbm: Int,
)
