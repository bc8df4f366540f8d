package ua.zalneria.nav.ui

/**
 * Чи дозвіл відхилено назавжди: лише коли його не надано й пояснення не
 * пропонується, а також відмову позначено примусово ([forceDenied]), або
 * відповідь прийшла швидше за [limitMs] (0 ≤ [sinceLastMs] < [limitMs]),
 * або відмова вже була раніше ([deniedBefore]).
 */
fun permissionPermanentlyDenied(
    granted: Boolean,
    deniedBefore: Boolean,
    hasRationale: Boolean,
    sinceLastMs: Long,
    limitMs: Long,
    forceDenied: Boolean = false,
): Boolean =
    !granted && !hasRationale && (forceDenied || sinceLastMs in 0..<limitMs || deniedBefore)
