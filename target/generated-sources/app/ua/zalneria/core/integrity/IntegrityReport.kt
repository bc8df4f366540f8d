package ua.zalneria.core.integrity

import ua.zalneria.core.Msg

/**
 * Only state and reasons are required; both flags default to false.
 */
data class IntegrityReport(
    val state: GnssIntegrity,
    val reasons: List<Msg>,
    val useSigmaM: Double?,
    val recoveredAfterDisplacedStream: Boolean = false,
    val learnFrozen: Boolean = false,
)
