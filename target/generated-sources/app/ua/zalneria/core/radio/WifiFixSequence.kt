package ua.zalneria.core.radio

import kotlin.math.max
import ua.zalneria.core.geo.Geo
import ua.zalneria.core.model.RadioFix
import ua.zalneria.core.model.RadioKind

/**
 * Receiver state for a stream of Wi-Fi fixes.
 *
 * Only fixes newer than the newest one seen are considered. A fix that jumps
 * far from a recent active position is held as pending until a compatible
 * successor follows within 18 s. Otherwise a fix either refreshes the active
 * fix (when it is close and its sources overlap by at least 0.7) or starts a
 * new active position.
 */
class WifiFixSequence {
    private var active: WifiPosition? = null
    private var newestAt: Long? = null
    private var pending: RadioFix? = null

    fun clear() {
        active = null
        newestAt = null
        pending = null
    }

    fun offer(fix: RadioFix) {
        if (fix.source != RadioKind.WIFI) return
        if (newestAt?.let { fix.t <= it } == true) return
        // newestAt advances before the quality checks, so a rejected fix still blocks later fixes
        // with the same or an earlier time.
        newestAt = fix.t
        val provenance = fix.provenance ?: return
        // Accept only fixes with a sigma of 25..55 m and at least two sources;
        // exactly two sources also need a Wi-Fi bracket.
        if (fix.sigmaM !in 25.0..55.0 || provenance.size < 2 ||
            (provenance.size == 2 && fix.wifiBracket == null)
        ) {
            return
        }
        active?.let { current ->
            if (fix.t - current.fix.t <= 30_000L) {
                // Only an active fix at most 30 s older is compared. Example jump threshold:
                // sigmas of 30 and 40 m give max(100, 140) = 140 m.
                val distance = Geo.distance(current.fix.pos, fix.pos)
                // A jump away from the active position needs a compatible pair of fixes.
                if (distance > max(100.0, 2.0 * (fix.sigmaM + current.fix.sigmaM))) {
                    val previous = pending
                    if (previous == null) {
                        pending = fix
                        return
                    }
                    val gap = fix.t - previous.t
                    // A pending fix that is too old, or not strictly older, is replaced instead of
                    // paired.
                    if (gap !in 1L..18_000L) {
                        pending = fix
                        return
                    }
                    val delta = Geo.distance(previous.pos, fix.pos)
                    // The two fixes of a pair must agree within their summed sigmas.
                    if (delta > previous.sigmaM + fix.sigmaM) {
                        pending = fix
                        return
                    }
                }
                // A jump is farther than the summed sigmas, so an accepted pair skips this and
                // becomes the new active position.
                if (distance <= fix.sigmaM + current.fix.sigmaM) {
                    val support = Provenance.overlap(
                        current.fix.provenance ?: emptySet(),
                        provenance,
                    )
                    if (support >= 0.7) {
                        // evidenceAt is kept, so a refresh extends the 18 s fix age but not the 30
                        // s evidence age. Sigma only grows.
                        active = current.copy(
                            fix = current.fix.copy(
                                t = fix.t,
                                sigmaM = maxOf(current.fix.sigmaM, fix.sigmaM),
                            ),
                        )
                        pending = null
                        return
                    }
                }
            }
        }
        // Also reached with no active fix, a stale one, weak source overlap, or a distance between
        // the summed sigmas and the jump threshold.
        active = WifiPosition(fix, fix.t)
        pending = null
    }

    /** Active Wi-Fi position, or null once its fix is older than 18 s or its evidence older than 30 s. */
    fun fresh(t: Long): WifiPosition? {
        val position = active ?: return null
        val ageT = t - position.fix.t
        // A query time before the fix gives a negative age and so null.
        if (ageT !in 0..18_000L) return null
        val ageEvidence = t - position.evidenceAt
        return position.takeIf { ageEvidence in 0..30_000L }
    }
}
