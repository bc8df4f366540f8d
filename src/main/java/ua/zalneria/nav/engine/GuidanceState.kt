package ua.zalneria.nav.engine

import kotlin.math.abs
import ua.zalneria.core.Msg
import ua.zalneria.core.fusion.FixSource
import ua.zalneria.core.fusion.NavMode
import ua.zalneria.core.fusion.NavState
import ua.zalneria.core.geo.Geo
import ua.zalneria.core.geo.LatLon
import ua.zalneria.core.integrity.GnssIntegrity
import ua.zalneria.core.model.MagHeading
import ua.zalneria.core.radio.WifiPosition

/**
 * Wi-Fi evidence time takes precedence even when an Android position is also present; null only if
 * neither exists.
 */
data class GuidanceState(
    val position: NavState,
    val android: AndroidMapPosition?,
    val phoneBearingRad: Double?,
    val androidDecision: AndroidDecision,
    val roadPosition: LatLon? = null,
    val wifi: WifiPosition? = null,
    val speedFromSystem: Double? = null,
    val speedFromSystemEstimated: Boolean = false,
) {
    /** Time of the Wi-Fi evidence, else of the Android measurement. */
    val externalMeasurementAt: Long?
        get() = wifi?.evidenceAt ?: android?.measuredAt
}

/** Why the displayed position comes from where it does; [description] goes to the journal. */
enum class AndroidDecision(val description: String) {
    SELECTED("свіжа позиція Android"),
    WIFI_PREFERRED("Wi-Fi точніший"),
    ESTIMATE_PREFERRED("розрахунок точніший за Android"),
    NO_FRESH_POSITION("немає свіжої позиції Android"),
    SUSPECT_GNSS("GNSS під підозрою"),
    TEST_MODE("тестовий режим"),
    MANUAL_ANCHOR("ручна прив'язка"),
}

/** What [selectGuidance] keeps between ticks: recent fused fixes and the held display decision. */
class GuidanceMemory(
    val fused: ArrayDeque<AndroidMapPosition> = ArrayDeque(),
    var decision: AndroidDecision? = null,
    var candidate: AndroidDecision? = null,
    var candidateSince: Long = 0L,
)

// Age range of the baseline fix that a fused speed is checked against.
internal const val FUSED_SPEED_BASELINE_MS = 10_000L

internal const val FUSED_SPEED_BASELINE_MAX_MS = 30_000L

// How many times wider than the estimate's radius a fresh fix must be before the
// estimate is preferred over it.
internal const val FUSED_YIELD_FACTOR = 3.0

// How long a different display source must stay the candidate before the display switches.
internal const val SWITCH_HOLD_MS = 5_000L

/** Whether [now]'s speed is backed by its displacement from a fix 10–30 s earlier in [history]. */
internal fun fusedSpeedConsistent(
    history: List<AndroidMapPosition>,
    now: AndroidMapPosition
): Boolean {
    // A fix without a speed claims no movement, so there is nothing to check.
    val fusedMps = now.speedMps ?: return true
    // The history is kept in rising measuredAt order, so this picks the oldest fix in the window
    // and gives the longest baseline.
    val first = history.firstOrNull {
        now.measuredAt - it.measuredAt in FUSED_SPEED_BASELINE_MS..FUSED_SPEED_BASELINE_MAX_MS
    } ?: return true
    val series = history.filter { it.measuredAt >= first.measuredAt }
        .plus(now)
    // The average of an empty list is NaN, so when no fix in the series has a speed, the fix's own
    // speed is used instead.
    val averageMps = series.mapNotNull { it.speedMps }.average().takeUnless { it.isNaN() } ?: fusedMps
    // Distance the average speed implies over the baseline: 10 m/s over 20 000 ms needs 200 m.
    val need = averageMps * (now.measuredAt - first.measuredAt) / 1000.0
    val have = Geo.distance(first.pos, now.pos)
    // Half the implied distance must be covered, with a quarter of both radii as slack. With 200 m
    // needed and radii of 20 m each, at least 90 m of displacement passes.
    return have + (now.radiusM + first.radiusM) * 0.25 >= need * 0.5
}

/**
 * A fresh fix at least this wide may yield to the estimate. A shown fix this narrow or narrower is
 * marked HYBRID, a wider one UNCERTAIN.
 */
internal const val COARSE_FUSED_M = 150.0

// Whether the filter's last correction was a GNSS fix, taken within the last three seconds
// while the receiver was trusted or degraded.
internal fun gnssInFilter(e: NavState): Boolean =
    e.integrity.state in setOf(GnssIntegrity.TRUSTED, GnssIntegrity.DEGRADED) &&
        e.lastCorrectionSource == FixSource.GNSS &&
        e.lastCorrectionT?.let { e.t - it in 0..3000L } == true

/** The fresh GNSS Doppler speed, or else the last trusted one. */
internal fun dopplerForShow(freshGnssSpeedMps: Double?, trustedGnssSpeedMps: Double?): Double? =
    freshGnssSpeedMps ?: trustedGnssSpeedMps

/**
 * Picks what is displayed. With [memory], it also keeps the fused history and holds a change of
 * display source for SWITCH_HOLD_MS.
 */
internal fun selectGuidance(
    estimate: NavState,
    nav: AndroidMapPosition?,
    heading: MagHeading?,
    testMode: Boolean,
    wifiFix: WifiPosition? = null,
    memory: GuidanceMemory? = null
): GuidanceState {
    val integrity = estimate.integrity
    // Time windows are measured back from estimate.t. A timestamp later than estimate.t falls
    // outside every range.
    val manual = estimate.lastIndependentSource == FixSource.MANUAL &&
        estimate.lastIndependentT?.let { estimate.t - it in 0..10_000L } == true
    val trusted = integrity.state == GnssIntegrity.TRUSTED &&
        estimate.lastTrustedT?.let { estimate.t - it in 0..4000L } == true
    val fresh = nav?.takeIf { estimate.t - it.measuredAt in 0..12_000L }
    // Keep the recent fused fixes so a displayed fix can be checked against a baseline
    // 10–30 s back.
    memory?.fused?.let { mem ->
        nav?.let { if (mem.isEmpty() || it.measuredAt > mem.last().measuredAt) mem.addLast(it) }
        // Entries are dropped once they are more than 35 s old, which is 5 s past the oldest
        // usable baseline.
        while (mem.isNotEmpty() && mem.first().measuredAt < (nav?.measuredAt ?: estimate.t) - FUSED_SPEED_BASELINE_MAX_MS - 5_000L) mem.removeFirst()
    }
    // The same 2.45 scale is used for the estimate's radius and is divided back out for a shown
    // fix.
    val wifiRadiusM = wifiFix?.let { it.fix.sigmaM * 2.45 }
    // With no fresh fix, only the first checks apply. wifiRadiusM cannot be null here because
    // wifiFix is not null.
    val wifi = wifiFix?.takeIf { w ->
        !testMode && !manual && !trusted &&
            (!estimate.sigmaM.isFinite() || estimate.sigmaM >= w.fix.sigmaM * 0.8) &&
            fresh?.let { f ->
                integrity.state == GnssIntegrity.SUSPICIOUS ||
                    integrity.reasons.any { it.key == Msg.Key.EARLIER } ||
                    f.radiusM >= checkNotNull(wifiRadiusM) * 1.35
            } != false
    }
    val estimateRadiusM = estimate.sigmaM * 2.45
    // Order sets priority: test mode, then a manual anchor, then WiFi, then the GNSS suspicion
    // checks.
    val rawDecision = when {
        testMode -> AndroidDecision.TEST_MODE
        manual -> AndroidDecision.MANUAL_ANCHOR
        wifi != null -> AndroidDecision.WIFI_PREFERRED
        integrity.state == GnssIntegrity.SUSPICIOUS -> AndroidDecision.SUSPECT_GNSS
        integrity.reasons.any { it.key == Msg.Key.EARLIER } -> AndroidDecision.SUSPECT_GNSS
        fresh == null -> AndroidDecision.NO_FRESH_POSITION
        // With an estimate sigma of 20 m (radius 49 m), the fresh fix must be at least 150 m wide
        // to yield.
        estimate.standing() && estimate.pos != null &&
            estimate.navMode != NavMode.UNCERTAIN &&
            estimateRadiusM.isFinite() && fresh.radiusM >= COARSE_FUSED_M &&
            fresh.radiusM >= FUSED_YIELD_FACTOR * estimateRadiusM -> AndroidDecision.ESTIMATE_PREFERRED
        else -> AndroidDecision.SELECTED
    }

    // Decisions that are false here force an immediate switch away when they are current. WiFi
    // stays showable while any WiFi fix exists and GNSS is not trusted.
    fun available(decision: AndroidDecision): Boolean = when (decision) {
        AndroidDecision.SELECTED -> fresh != null
        AndroidDecision.WIFI_PREFERRED -> wifi != null || (wifiFix != null && !trusted)
        AndroidDecision.ESTIMATE_PREFERRED,
        AndroidDecision.NO_FRESH_POSITION -> true
        else -> false
    }

    /** Displayed radius of a decision's source, used by the switch hold; a missing source counts as infinitely wide. */
    fun radiusOf(decision: AndroidDecision): Double = when (shownSource(decision)) {
        0 -> fresh?.radiusM ?: Double.POSITIVE_INFINITY
        1 -> wifiRadiusM ?: Double.POSITIVE_INFINITY
        else -> estimateRadiusM
    }

    // Without memory there is no hold, and every call shows the raw decision.
    val decision = if (memory == null) {
        rawDecision
    } else {
        val current = memory.decision
        val switchable = rawDecision == AndroidDecision.SELECTED ||
            rawDecision == AndroidDecision.WIFI_PREFERRED ||
            rawDecision == AndroidDecision.ESTIMATE_PREFERRED ||
            rawDecision == AndroidDecision.NO_FRESH_POSITION
        // A switch is immediate when the raw decision is not switchable, when moving, or when the
        // current decision is unavailable. Decisions sharing a shown source also switch at once.
        val chosen = if (current == null || !switchable || !estimate.standing() ||
            !available(current) ||
            shownSource(rawDecision) == shownSource(current)
        ) {
            memory.candidate = null
            rawDecision
        } else {
            // A new candidate restarts the hold timer.
            if (memory.candidate != rawDecision) {
                memory.candidate = rawDecision
                memory.candidateSince = estimate.t
            }
            // After the hold, a candidate wider than the current source never takes over. It stays
            // the candidate, and the current decision is kept.
            if (estimate.t - memory.candidateSince >= SWITCH_HOLD_MS && radiusOf(rawDecision) <= radiusOf(current)) {
                memory.candidate = null
                rawDecision
            } else {
                current
            }
        }
        memory.decision = chosen
        chosen
    }
    // A held decision may not be SELECTED even when a fresh fix exists, and then no fix is shown.
    val position = fresh?.takeIf { decision == AndroidDecision.SELECTED }
    // The displayed fix must not claim more movement than its displacement over the
    // baseline shows.
    val displayedLegal = position == null || memory == null ||
        fusedSpeedConsistent(memory.fused.toList(), position)
    // Show the selected fix, or the WiFi fix when WiFi is preferred.
    val filterState = when {
        position != null -> estimate.copy(
            t = estimate.t,
            pos = position.pos,
            sigmaM = position.radiusM / 2.45,
            null,
            speedMps = position.speedMps,
            speedReliable = position.speedMps != null && !position.speedEstimated,
            false,
            false,
            headingRad = position.bearingRad,
            headingSigmaRad = position.bearingSigmaRad,
            navMode = if (position.radiusM <= COARSE_FUSED_M) NavMode.HYBRID else NavMode.UNCERTAIN
        )
        else -> (wifi ?: wifiFix)?.takeIf { decision == AndroidDecision.WIFI_PREFERRED }?.let { w ->
            estimate.copy(
                t = estimate.t,
                pos = w.fix.pos,
                sigmaM = w.fix.sigmaM,
                null,
                navMode = NavMode.HYBRID
            )
        } ?: estimate
    }
    val (shownSpeedMps, shownReliable) = shownSpeed(
        freshGnssSpeedMps = dopplerForShow(estimate.freshGnssSpeedMps, estimate.trustedGnssSpeedMps),
        stateSpeedMps = estimate.speedMps,
        stateSpeedReliable = estimate.speedReliable,
        standing = estimate.standing(),
        estimateSpeedMps = position?.speedMps,
        estimateSpeedEstimated = position?.speedEstimated == true,
        estimateSpeedUsable = position != null && displayedLegal,
        gnssSpeedMps = estimate.gnssDopplerSpeedMps,
        // Only a trusted GNSS verdict lets the filter's speed count as reliable when it
        // overrides the estimate.
        stateSpeedTrustedGnss = estimate.integrity.state == GnssIntegrity.TRUSTED)
    val displayState = if (shownSpeedMps != filterState.speedMps ||
        shownReliable != filterState.speedReliable
    ) {
        filterState.copy(speedMps = shownSpeedMps, speedReliable = shownReliable)
    } else filterState
    // The magnetometer heading is used only when the filter has no usable heading of its own.
    val usableFilterHeading = displayState.navMode != NavMode.UNCERTAIN &&
        displayState.headingRad != null &&
        (displayState.headingSigmaRad ?: Math.PI) < Math.PI / 4 &&
        (displayState.speedMps ?: 0.0) > STILL_SPEED_MPS
    // A magnetometer heading older than 2 s or with field quality below 0.5 is ignored.
    val magHeading = heading?.takeIf { !usableFilterHeading && estimate.t - it.t in 0..2000L }
        ?.takeIf { it.fieldQuality >= 0.5 }?.yawRad
    // The fix's own speed is reported only when it is the speed shown and no trusted
    // GNSS speed exists.
    val systemSpeedMps = position?.speedMps?.takeIf {
        displayedLegal && estimate.trustedGnssSpeedMps == null && shownSpeedMps == it
    }
    val shownWifi = if (decision == AndroidDecision.WIFI_PREFERRED) wifi ?: wifiFix else null
    return GuidanceState(
        displayState,
        position,
        magHeading,
        decision,
        wifi = shownWifi,
        speedFromSystem = systemSpeedMps,
        speedFromSystemEstimated = systemSpeedMps != null && position != null && position.speedEstimated
    )
}

/**
 * ESTIMATE_PREFERRED, NO_FRESH_POSITION and every other decision share source 2, so moving among
 * them is never held.
 */
private fun shownSource(decision: AndroidDecision): Int = when (decision) {
    AndroidDecision.SELECTED -> 0
    AndroidDecision.WIFI_PREFERRED -> 1
    else -> 2
}

// Below this speed the vehicle counts as standing.
internal const val STILL_SPEED_MPS = 1.5

/**
 * The speed to show and whether it is reliable: fresh Doppler first, then zero while
 * standing, then the estimate unless it contradicts Doppler while the filter agrees
 * with it, and otherwise the filter's own speed.
 */
internal fun shownSpeed(
    freshGnssSpeedMps: Double?,
    stateSpeedMps: Double?,
    stateSpeedReliable: Boolean,
    standing: Boolean,
    estimateSpeedMps: Double?,
    estimateSpeedEstimated: Boolean,
    estimateSpeedUsable: Boolean,
    gnssSpeedMps: Double? = null,
    stateSpeedTrustedGnss: Boolean = false
): Pair<Double?, Boolean> {
    val estimate = estimateSpeedMps?.takeIf {
        estimateSpeedUsable && it.isFinite()
    }
    if (freshGnssSpeedMps != null && freshGnssSpeedMps.isFinite()) {
        // Doppler speeds below 0.3 m/s show as zero, and fresh Doppler is always reliable.
        val displayed = if (freshGnssSpeedMps < 0.3) 0.0 else freshGnssSpeedMps
        return Pair(displayed, true)
    }
    // While standing, a slow or missing estimate shows zero with the filter's reliability.
    if (standing && (estimate == null || estimate < STILL_SPEED_MPS)) {
        return Pair(0.0, stateSpeedReliable)
    }
    // The estimate contradicts Doppler while the filter agrees with it: show the filter's speed.
    if (estimate != null && gnssSpeedMps != null && stateSpeedMps != null &&
        abs(estimate - gnssSpeedMps) > maxOf(STILL_SPEED_MPS, gnssSpeedMps * 0.15) &&
        abs(stateSpeedMps - gnssSpeedMps) <= maxOf(STILL_SPEED_MPS, gnssSpeedMps * 0.15)
    ) return Pair(stateSpeedMps, stateSpeedTrustedGnss)
    // The tolerance is the larger of 1.5 m/s and 15 %. At a GNSS speed of 20 m/s, the estimate
    // must lie within 3 m/s.
    if (estimate != null) {
        return Pair(
            estimate,
            !estimateSpeedEstimated &&
                (gnssSpeedMps == null ||
                    abs(estimate - gnssSpeedMps) <= maxOf(STILL_SPEED_MPS, gnssSpeedMps * 0.15))
        )
    }
    return Pair(stateSpeedMps, stateSpeedReliable)
}

/** Whether the filter's speed cannot be told apart from standing still. */
internal fun NavState.standing(): Boolean {
    val v = speedMps ?: return false
    val sigma = speedSigmaMps ?: return false
    // With v = 1 m/s and sigma = 0.4 m/s, 1 is not below 0.8, so the state is not standing.
    return abs(v) < STILL_SPEED_MPS && abs(v) < 2 * sigma
}
