package ua.zalneria.core.integrity

import ua.zalneria.core.Meters
import ua.zalneria.core.Msg
import ua.zalneria.core.geo.Geo
import ua.zalneria.core.geo.LatLon
import ua.zalneria.core.model.GnssFix
import ua.zalneria.core.model.GnssSignal
import ua.zalneria.core.model.RadioFix
import ua.zalneria.core.model.RadioKind
import ua.zalneria.core.motion.MotionMode
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Passive GNSS integrity monitor. Checks each fix for plausibility: home region, reachable speed
 * from the last good fix, divergence from the fused position and from radio (cell/WiFi) fixes,
 * clock anomalies, and signal quality (C/N0, AGC, satellite count, accuracy).
 *
 * No single indicator is conclusive on its own. The result is [GnssIntegrity.TRUSTED],
 * [GnssIntegrity.DEGRADED], [GnssIntegrity.SUSPICIOUS] or [GnssIntegrity.UNAVAILABLE].
 *
 * After a displaced stream was observed, recovery requires positive evidence: a continuous,
 * self-consistent series of good fixes (see [updateReturnCandidate] and [updateMotionReturn]).
 */
class GnssIntegrityMonitor(private val base: Config = Config()) {

    data class Config(
        val unavailableAfterMs: Long = 4_000,      // silence this long => UNAVAILABLE
        val suspiciousHoldMs: Long = 20_000,       // how long SUSPICIOUS is latched after an anomaly
        val cleanFixesToRecover: Int = 5,          // how many clean fixes in a row => TRUSTED again
        val degradedAccuracyM: Double = 25.0,
        val degradedMinSats: Int = 5,
        val degradedCn0: Double = 28.0,
        val divergenceMinM: Double = 300.0,        // minimum divergence from the fused position
        val radioDivergenceMinM: Double = 1000.0,  // minimum divergence from a radio fix
        val cellDivergenceMinM: Double = 5_000.0,  // minimum divergence from a cell fix to count as suspicious
        val radioMaxAgeMs: Long = 30_000,
        val clockJumpMs: Long = 3_000,             // clock anomaly versus the baseline
        val agcJumpDb: Double = 6.0,
        /**
         * A self-consistent divergence from the fused position is reported as suspicious only for
         * this long; after that it is accepted and reported as a degradation.
         */
        val selfConsistentAcceptMs: Long = 60_000,
        /** A divergence from the fused position this large is suspicious on its own. */
        val farDivergenceM: Double = 30_000.0,
        /** Home region: admissible coordinates for plausibility; null disables the check. */
        val region: Region? = Region(43.7, 53.0, 21.5, 41.0),
        /** How long a home network sighting (see [onHomeNetwork]) counts as evidence. */
        val homeNetworkMaxAgeMs: Long = 180_000,
    )

    /** Admissible home region (lat/lon box). */
    data class Region(val minLat: Double, val maxLat: Double, val minLon: Double, val maxLon: Double) {
        /**
         * Both bounds are inclusive.
         */
        fun contains(p: LatLon): Boolean =
            p.lat in minLat..maxLat && p.lon in minLon..maxLon
    }

    /** A WiFi scan that diverged from GNSS. */
    class WifiScan(val t: Long, val keys: Set<String>, val own: Boolean)

    private var lastGood: GnssFix? = null
    private var clockBaseline: Double? = null
    private var agcBaseline: Double? = null
    private var cn0Baseline: Double? = null
    private var lastSignal: GnssSignal? = null
    private var lastFix: GnssFix? = null            // the previous fix (silence / clock jump)
    private var monoBaseline: Double? = null        // baseline of (gnss - monotonic), if known
    private var monoBaselineT = 0L                  // fix time of that baseline (for a time-proportional drift tolerance)
    private var monoRunStartT: Long? = null         // start of a stable (gnss-mono) run
    private var monoRunLastT = 0L                   // time of the last close fix of the run
    private var monoRunRef = 0L                     // reference gnss-mono of the run (to break on a discrete step)
    private var monoConfirmed = false               // (gnss-mono) baseline was confirmed by a sane clock offset or radio
    private var probationActive = false             // is the recovery probation going on
    private var probationBegan = 0L                 // fix time when it started
    private var probationGapMs = 0L                 // silence duration that triggered it (shown in the report)
    private var probationRecovered = false          // a displaced-stream recovery happened during probation
    private var probationSeriesStart: Long? = null  // start of the current good self-consistent series (in probation)
    private var probationPrev: GnssFix? = null      // previous good fix of probation (for the continuity check)
    private var returnStart: Long? = null           // start of the continuous return series
    private var returnFix: GnssFix? = null          // previous candidate of the return series
    private var verifiedReturnAt: Long? = null      // last successful verification of the return
    private var motionStart: Long? = null           // start of the continuous motion series
    private var motionFix: GnssFix? = null          // previous candidate of the motion series
    private var motionVerifiedAt: Long? = null      // last successful verification of the motion
    private var hardEpisode = false                 // a strong anomaly occurred in this episode
    private var displacedStream = false             // the current GNSS stream looks displaced from the real one
    var alertMode = false   // ALERT: longer hold and stricter recovery
    /**
     * Starts far in the past but only at half of Long.MIN_VALUE, so "fix.t - lastStrongIndicatorT"
     * cannot overflow for any non-negative fix time.
     */
    private var lastStrongIndicatorT = Long.MIN_VALUE / 2
    private var cleanStreak = 0
    private var lastStrongReasons: List<Msg> = emptyList()
    private var weakCn0 = false             // hysteresis state of weak C/N0
    private var latchedSuspicious = false   // the SUSPICIOUS latch
    private var divergenceStreakStart: Long? = null // since when a self-consistent divergence persists
    private var divergenceReason: Msg = Msg(Msg.Key.DIVERGE_FUSED, Meters(0.0)) // reason for a self-consistent divergence
    /**
     * Half of Long.MIN_VALUE keeps "t - radioConfirmT" from overflowing, so radioConfirmedAt stays
     * false until the first real confirmation.
     */
    private var radioConfirmT: Long = Long.MIN_VALUE / 2 // when the GNSS fix was last confirmed by a radio fix

    var probationEnabled = PROBATION_ENABLED

    /** Stricter settings used in ALERT mode. */
    private val alertCfg = base.copy(
        suspiciousHoldMs = 40_000,
        cleanFixesToRecover = 10,
        degradedAccuracyM = 15.0,
        divergenceMinM = 150.0,
        radioDivergenceMinM = 600.0,
    )

    /** The last emitted report. */
    var report: IntegrityReport = IntegrityReport(GnssIntegrity.UNAVAILABLE, listOf(Msg(Msg.Key.NO_FIXES)), null)
        private set

    /** The AGC shift in dB of the last AGC anomaly, or null. */
    var lastAgcShiftDb: Double? = null
        private set

    /** The current configuration: the ALERT version when ALERT is on. */
    private fun cfg(): Config = if (alertMode) alertCfg else base

    private var homeNetworkT: Long? = null // when the home network was last seen (see [onHomeNetwork])

    /**
     * Observer of the spatial consistency of WiFi with GNSS. A scan that diverges from GNSS is
     * remembered only if it brings enough networks not seen in the recent diverged scans; a scan
     * that agrees clears the history.
     */
    private val wifiDiverged = ArrayList<WifiScan>() // scans that diverged from GNSS
    /**
     * This is only compared for equality, so MIN_VALUE itself cannot overflow.
     */
    private var wifiLastT = Long.MIN_VALUE     // time of the last ingested scan (ingest only once per scan)
    private var wifiAgreeT = Long.MIN_VALUE / 2 // when wifi last agreed with GNSS

    /** Is wifi currently objecting to GNSS. */
    private val wifiObjecting: Boolean get() = wifiDiverged.isNotEmpty()

    /** Drops the return candidate. */
    private fun clearReturnCandidate() {
        returnStart = null
        returnFix = null
        verifiedReturnAt = null
    }

    /** Drops the motion candidate. */
    private fun clearMotionCandidate() {
        motionStart = null
        motionFix = null
        motionVerifiedAt = null
    }

    /** Records that the home network was seen at [now]. */
    fun onHomeNetwork(now: Long) { homeNetworkT = now }

    /** Resets the good-fix history after a manual intervention. */
    fun onManual() {
        // hardEpisode is set so a following self-consistent divergence is suspicious at once, with
        // no 60 s acceptance, until a TRUSTED report clears it.
        lastGood = null
        displacedStream = false
        clearReturnCandidate()
        clearMotionCandidate()
        hardEpisode = true
        divergenceStreakStart = null
    }

    /**
     * With no region every position counts as inside.
     */
    fun inRegion(p: LatLon): Boolean = cfg().region?.contains(p) ?: true

    private fun clockOk(fix: GnssFix): Boolean {
        val mono = fix.gnssMinusMonoMs
        // With a confirmed baseline or a radio confirmation in the last 10 s, only the monotonic
        // difference is checked. No baseline yet counts as OK.
        if (mono != null && (monoConfirmed || radioConfirmedAt(fix.t))) return monoBaseline == null ||
            abs(mono - monoBaseline!!) <= monoTolerance(fix.t)
        val off = fix.clockOffsetMs
        // While unconfirmed, a monotonic check is allowed only if the absolute offset is within 30
        // s, and it needs an existing baseline. Otherwise the offset alone must be within 1 s.
        return if (mono != null && off != null && abs(off) <= MONO_UNCONFIRMED_MAX_OFFSET_MS) {
            monoBaseline != null && abs(mono - monoBaseline!!) <= monoTolerance(fix.t)
        } else off != null && abs(off) <= MONO_TOLERANCE_MS
    }

    /**
     * Tolerance grows 0.1 ms per second since the baseline was last set. For example, 60 s gives
     * 60000 * 0.0001 + 1000 = 1006 ms.
     */
    private fun monoTolerance(t: Long): Double =
        (t - monoBaselineT).coerceAtLeast(0L) * MONO_DRIFT_PER_MS + MONO_TOLERANCE_MS

    /**
     * True only when the confirmation is at most 10 s before t. A confirmation stamped after t
     * gives a negative difference and does not count.
     */
    private fun radioConfirmedAt(t: Long): Boolean = t - radioConfirmT in 0L..10_000L

    private fun monoJump(first: GnssFix, second: GnssFix): Boolean {
        // If either fix lacks the monotonic difference, no jump is reported.
        val firstMono = first.gnssMinusMonoMs ?: return false
        val secondMono = second.gnssMinusMonoMs ?: return false
        return abs(secondMono - firstMono) > MONO_TOLERANCE_MS
    }

    private fun evaluateBase(fix: GnssFix, fused: FusedContext?, radio: RadioFix?, lastWifi: RadioFix?): IntegrityReport {
        val suspicious = ArrayList<Msg>()
        val degraded = ArrayList<Msg>()
        val prevFix = lastFix // the previous fix: for the clock jump check
        val motionMode = fused?.mode ?: MotionMode.UNKNOWN

        if (fix.isMock) suspicious += Msg(Msg.Key.MOCK)

        // outside the region: suspicious when there is evidence of being home (recent home network
        // or a fused position inside the region), otherwise only a degradation
        cfg().region?.let { region ->
            if (!region.contains(fix.pos)) {
                // A home network seen up to 180 s before or after the fix counts as evidence.
                val homeEvidence = (homeNetworkT?.let { abs(fix.t - it) < cfg().homeNetworkMaxAgeMs } ?: false) ||
                    (fused != null && region.contains(fused.pos))
                if (homeEvidence) suspicious += Msg(Msg.Key.OUT_OF_REGION) else degraded += Msg(Msg.Key.OUT_OF_REGION)
            }
        }

        // reachability from the last good fix: short gaps are judged by the current motion mode,
        // long ones by UNKNOWN
        lastGood?.let { prev ->
            if (fix.t > prev.t) {
                val dtSec = (fix.t - prev.t) / 1000.0
                val distance = Geo.distance(prev.pos, fix.pos)
                // Allows for accuracy jitter. For example, accuracies of 10 m and 5 m give (10 +
                // 5) * 3 + 20 = 65 m.
                val toleranceM = (fix.accuracyM + prev.accuracyM) * 3 + 20 // accuracy jitter is not movement
                val maxSpeed = (if (dtSec < 30.0) motionMode else MotionMode.UNKNOWN).maxPlausibleSpeedMps
                // For example, 500 m in 10 s with 65 m tolerance gives 43.5 m/s, which is compared
                // with the mode's maximum speed.
                if ((distance - toleranceM).coerceAtLeast(0.0) / dtSec > maxSpeed) {
                    suspicious += if (dtSec < 30.0) {
                        Msg(Msg.Key.JUMP, Meters(distance), dtSec)
                    } else {
                        Msg(Msg.Key.UNREACHABLE, Meters(distance), (dtSec / 60).toInt())
                    }
                }
            }
        }

        // divergence from the fused position: a moderate one is only remembered as a self-consistent
        // divergence, a far one is suspicious right away
        var selfConsistent = false
        fused?.let { f ->
            val d = Geo.distance(f.pos, fix.pos)
            val sigma = sqrt(fix.accuracyM * fix.accuracyM + f.sigmaM * f.sigmaM)
            // For example, accuracy 10 m and fused sigma 50 m give sigma ≈ 51 m. Then 5σ ≈ 255 m,
            // so the 300 m minimum applies.
            selfConsistent = d > max(sigma * 5, cfg().divergenceMinM)
            if (selfConsistent) divergenceReason = Msg(Msg.Key.DIVERGE_FUSED, Meters(d))
            // This is independent of selfConsistent: beyond max(30 km, 10 × fused sigma) the fix
            // is suspicious without waiting.
            if (d > max(cfg().farDivergenceM, 10 * f.sigmaM)) suspicious += Msg(Msg.Key.DIVERGE_FUSED, Meters(d))
        }

        // divergence from a fresh radio fix: cells count as suspicious only with enough emitters and a
        // large distance, wifi only with enough emitters
        if (radio != null && fix.t - radio.t in 0L..cfg().radioMaxAgeMs) {
            val d = Geo.distance(radio.pos, fix.pos)
            val sigma = sqrt(fix.accuracyM * fix.accuracyM + radio.sigmaM * radio.sigmaM)
            if (d > max(4 * sigma, cfg().radioDivergenceMinM)) {
                val isWifi = radio.source == RadioKind.WIFI
                // A cell fix is suspicious only with 2 or more emitters and more than 5 km away,
                // otherwise only degraded. Any non-cell source other than a weak WiFi fix is
                // suspicious.
                val suspiciousRadio = if (radio.source == RadioKind.CELL) {
                    radio.emittersUsed >= 2 && d > cfg().cellDivergenceMinM
                } else {
                    !(isWifi && radio.emittersUsed < WIFI_STRONG_MIN_EMITTERS)
                }
                // A WiFi fix with fewer than 2 emitters is not reported at all.
                if (!isWifi || radio.emittersUsed >= WIFI_WEAK_MIN_EMITTERS) {
                    if (suspiciousRadio) suspicious += Msg(Msg.Key.DIVERGE_RADIO, Meters(d)) else degraded += Msg(Msg.Key.DIVERGE_RADIO, Meters(d))
                }
            }
        }

        // wifi that consistently diverges from GNSS (see [wifiObserver])
        wifiObserver(fix, lastWifi)?.let { (confirmed, ownMessage) ->
            if (confirmed) suspicious += ownMessage else degraded += ownMessage
        }

        // clock anomalies
        val mono = fix.gnssMinusMonoMs
        if (mono != null) {
            // This must run before updateMonoBaseline, which reads radioConfirmedAt(fix.t) to
            // decide whether a confirmed baseline may be rebased.
            noteRadioConfirmation(fix, radio, lastWifi)
            updateMonoBaseline(fix)
            val baseline = monoBaseline
            val offset = fix.clockOffsetMs
            // a large absolute offset counts while the monotonic baseline is not confirmed
            if (!monoConfirmed && offset != null && !radioConfirmedAt(fix.t) && abs(offset) > MONO_UNCONFIRMED_MAX_OFFSET_MS) {
                degraded += Msg(Msg.Key.CLOCK, offset / 1000.0)
            }
            if (baseline != null &&
                abs(mono - baseline) > (fix.t - monoBaselineT).coerceAtLeast(0L) * MONO_DRIFT_PER_MS + cfg().clockJumpMs
            ) {
                degraded += Msg(Msg.Key.CLOCK, (mono - baseline) / 1000.0)
            } else if (prevFix != null && fix.t - prevFix.t in 1L..5000L && monoJump(prevFix, fix)) {
                degraded += Msg(Msg.Key.CLOCK, (mono - prevFix.gnssMinusMonoMs!!) / 1000.0)
            }
        } else {
            // fallback to the (GNSS - local) clock offset
            fix.clockOffsetMs?.let { off ->
                clockBaseline?.let { b ->
                    val d = off.toDouble()
                    // Both conditions are needed: the offset must move away from the baseline, and
                    // the offset itself must exceed clockJumpMs.
                    if (abs(d - b) > cfg().clockJumpMs && abs(off) > cfg().clockJumpMs) {
                        degraded += Msg(Msg.Key.CLOCK, (d - b) / 1000.0)
                    }
                }
                // In this fallback the baseline is replaced, not averaged, but only by small
                // offsets. A large offset never becomes the baseline here.
                if (abs(off) <= cfg().clockJumpMs) clockBaseline = off.toDouble()
            }
        }

        // satellite signal (age-limited snapshot)
        val snap = lastSignal?.takeIf { fix.t - it.t in 0L..4999L }
        var agcMessage: Msg? = null
        var agcIndex = 0
        if (snap != null) {
            val sd = snap.cn0Std
            val top = snap.cn0Top4
            // Strong, near-identical C/N0 across at least 6 satellites: standard deviation under
            // 1.5 dB and top-four mean above 45.
            if (sd != null && top != null && snap.satsUsed >= 6 && sd < 1.5 && top > 45.0) degraded += Msg(Msg.Key.CN0_UNIFORM)
            val agc = snap.agcDb
            val agcBase = agcBaseline
            if (agc != null && agcBase != null && abs(agc - agcBase) > cfg().agcJumpDb) {
                agcMessage = Msg(Msg.Key.AGC, agc - agcBase)
                // agcIndex records where the AGC message would have been appended, so a later
                // insert keeps it ahead of reasons added after it.
                agcIndex = degraded.size
            }
            if (snap.satsUsed < cfg().degradedMinSats) degraded += Msg(Msg.Key.FEW_SATS, snap.satsUsed)
        }
        // This is set whenever the shift exceeds agcJumpDb, even when the AGC message is not added
        // to the report.
        lastAgcShiftDb = agcMessage?.args?.firstOrNull() as? Double
        if (fix.accuracyM > cfg().degradedAccuracyM) degraded += Msg(Msg.Key.ACCURACY, Meters(fix.accuracyM))

        // weak C/N0 with hysteresis; the baseline learns only from clean, accurate fixes
        val top = snap?.cn0Top4
        if (snap != null && top != null) {
            val prevCn0 = cn0Baseline
            // For example, baseline 40 gives min(28, 34) = 28, and baseline 32 gives 26. A
            // low-signal environment lowers the threshold.
            val threshold = if (prevCn0 != null) min(cfg().degradedCn0, prevCn0 - 6.0) else cfg().degradedCn0
            // Hysteresis: entering weak needs top < threshold, and leaving needs top ≥ threshold +
            // 2, for example below 28 in and 30 or above out.
            weakCn0 = if (weakCn0) top < threshold + 2.0 else top < threshold
            // This runs before WEAK_CN0 is added for this fix. The baseline is a 2% moving average
            // learned from fixes of 10 m or better with at least 8 satellites.
            if (suspicious.isEmpty() && degraded.isEmpty() && fix.accuracyM <= 10.0 && snap.satsUsed >= 8) {
                cn0Baseline = if (prevCn0 != null) prevCn0 * 0.98 + top * 0.02 else top
            }
            if (weakCn0) degraded += Msg(Msg.Key.WEAK_CN0, top)
        } else {
            weakCn0 = false
        }

        // an AGC shift is reported only together with another signal quality reason
        if (agcMessage != null && degraded.isNotEmpty()) {
            if (degraded.any {
                    it.key == Msg.Key.CN0_UNIFORM || it.key == Msg.Key.FEW_SATS ||
                        it.key == Msg.Key.ACCURACY || it.key == Msg.Key.WEAK_CN0
                }
            ) {
                degraded.add(min(agcIndex, degraded.size), agcMessage)
            }
        }

        // This is set after the clock checks that read the previous fix through prevFix, and
        // before any return.
        lastFix = fix

        // a large clock displacement together with an out-of-region fix marks the stream as displaced
        val offset = fix.clockOffsetMs
        val timeAnomaly = if (mono != null) {
            // Against the monotonic baseline when one exists, otherwise against the absolute
            // offset. Both use a 10 s threshold.
            monoBaseline?.let { abs(mono - it) >= 10_000.0 } ?: (offset != null && abs(offset) >= 10_000L)
        } else {
            offset != null && abs(offset) >= 10_000L
        }
        // The stream is marked displaced only when OUT_OF_REGION was suspicious, which requires
        // home evidence, and the fix is not mock.
        if (!fix.isMock && suspicious.any { it.key == Msg.Key.OUT_OF_REGION } && timeAnomaly) {
            displacedStream = true
        }

        // Short-circuit: the return series is only updated while the stream is flagged displaced.
        val returned = displacedStream && updateReturnCandidate(fix, snap, suspicious, degraded)
        val unconfirmedDivergence = selfConsistent && fused != null && fused.unconfirmed
        // The motion series runs only if the return series did not already verify, and only while
        // the divergence is against an unconfirmed fused position.
        val motionReturned = !returned && unconfirmedDivergence && updateMotionReturn(fix, snap, suspicious, degraded)
        if (!unconfirmedDivergence) clearMotionCandidate()

        if (!returned && !motionReturned) {
            if (suspicious.isNotEmpty()) hardEpisode = true
            if (selfConsistent) {
                // A divergence with no other reason and no hard episode is suspicious for
                // selfConsistentAcceptMs (60 s), then it is reported as ACCEPTED_AFTER. Any other
                // reason keeps it suspicious and restarts the 60 s.
                if (suspicious.isEmpty() && degraded.isEmpty() && !hardEpisode) {
                    if (divergenceStreakStart == null) divergenceStreakStart = fix.t
                    if (fix.t - divergenceStreakStart!! < cfg().selfConsistentAcceptMs) {
                        suspicious += divergenceReason
                    } else {
                        degraded += Msg(Msg.Key.ACCEPTED_AFTER, cfg().selfConsistentAcceptMs / 1000)
                    }
                } else {
                    if (suspicious.none { it.key == Msg.Key.DIVERGE_FUSED }) suspicious += divergenceReason
                    divergenceStreakStart = null
                }
            } else {
                divergenceStreakStart = null
            }
            // Degraded fixes also become lastGood. Only suspicious fixes are excluded from the
            // reachability reference.
            if (suspicious.isEmpty()) lastGood = fix
            if (suspicious.isNotEmpty()) {
                latchedSuspicious = true
                lastStrongIndicatorT = fix.t
                lastStrongReasons = suspicious
                cleanStreak = 0
                report = IntegrityReport(GnssIntegrity.SUSPICIOUS, suspicious + degraded, null)
                return report
            }
            if (latchedSuspicious) {
                cleanStreak++
                if (fix.t - lastStrongIndicatorT <= cfg().suspiciousHoldMs || cleanStreak < cfg().cleanFixesToRecover) {
                    report = IntegrityReport(
                        GnssIntegrity.SUSPICIOUS,
                        listOf(Msg(Msg.Key.HOLD, cleanStreak, cfg().cleanFixesToRecover)) + lastStrongReasons,
                        max(fix.accuracyM * 4, 40.0),
                    )
                    return report
                }
                latchedSuspicious = false
            }
            // Only this path learns baselines and ends the episode. Degraded fixes keep
            // hardEpisode and displacedStream as they are.
            report = if (degraded.isEmpty()) {
                learnBaselines(fix, snap)
                hardEpisode = false
                displacedStream = false
                clearReturnCandidate()
                IntegrityReport(GnssIntegrity.TRUSTED, emptyList(), max(fix.accuracyM, 3.0))
            } else {
                // For example, 5 m reports 15 m and 20 m reports 40 m.
                IntegrityReport(GnssIntegrity.DEGRADED, degraded, max(fix.accuracyM * 2, 15.0))
            }
            return report
        }

        // a verified return: the first fix of the verification marks the recovery
        val firstVerification = if (returned) verifiedReturnAt == null else motionVerifiedAt == null
        if (firstVerification) {
            if (returned) verifiedReturnAt = fix.t else motionVerifiedAt = fix.t
        }
        // While the fix still diverges from the fused position, the displaced flag and the return
        // series are kept.
        if (!selfConsistent) {
            displacedStream = false
            clearReturnCandidate()
        }
        hardEpisode = false
        latchedSuspicious = false
        divergenceStreakStart = null
        cleanStreak = 0
        lastGood = fix
        report = IntegrityReport(GnssIntegrity.TRUSTED, emptyList(), max(fix.accuracyM, 3.0), firstVerification)
        return report
    }

    private fun learnBaselines(fix: GnssFix, signal: GnssSignal?) {
        fix.clockOffsetMs?.let { off ->
            val b = clockBaseline
            clockBaseline = if (b != null) off * 0.1 + b * 0.9 else off.toDouble()
        }
        signal?.agcDb?.let { agc ->
            val b = agcBaseline
            agcBaseline = if (b != null) {
                // a shifted AGC is learned only very slowly
                val rate = if (abs(agc - b) <= cfg().agcJumpDb) 0.05 else AGC_SLOW_LEARN
                agc * rate + (1 - rate) * b
            } else {
                agc
            }
        }
    }

    private fun learnMono(fix: GnssFix) {
        val mono = fix.gnssMinusMonoMs ?: return
        val b = monoBaseline ?: return
        val d = mono.toDouble()
        // Only in-tolerance values are learned, at 10%. Advancing monoBaselineT also resets the
        // drift allowance.
        if (!(abs(d - b) > monoTolerance(fix.t))) {
            monoBaseline = d * 0.1 + b * 0.9
            monoBaselineT = fix.t
        }
    }

    private fun noteRadioConfirmation(fix: GnssFix, radio: RadioFix?, lastWifi: RadioFix?) {
        // WiFi confirms only if the scan is at most 10 s old, sigma is at most 60 m, it has 3 or
        // more own emitters, and it lies within max(150 m, 4σ).
        val wifi = lastWifi?.takeIf {
            it.source == RadioKind.WIFI && fix.t - it.t in 0L..WIFI_OBSERVER_MAX_AGE_MS &&
                it.sigmaM <= WIFI_OBSERVER_MAX_SIGMA_M && (it.ownEmitters ?: 0) >= WIFI_OBSERVER_MIN_KNOWN
        }
        if (wifi != null) {
            val d = Geo.distance(wifi.pos, fix.pos)
            val sigma = sqrt(fix.accuracyM * fix.accuracyM + wifi.sigmaM * wifi.sigmaM)
            if (d <= max(WIFI_OBSERVER_MIN_M, sigma * WIFI_OBSERVER_SIGMAS)) radioConfirmT = fix.t
        }
        val cell = radio?.takeIf {
            it.source == RadioKind.CELL && fix.t - it.t in 0L..cfg().radioMaxAgeMs && it.emittersUsed >= 2
        }
        if (cell != null) {
            val d = Geo.distance(cell.pos, fix.pos)
            val sigma = sqrt(fix.accuracyM * fix.accuracyM + cell.sigmaM * cell.sigmaM)
            // A cell confirms only if it is within 5 km and also within max(4σ,
            // radioDivergenceMinM).
            if (d <= cfg().cellDivergenceMinM && d <= max(sigma * 4, cfg().radioDivergenceMinM)) {
                radioConfirmT = fix.t
            }
        }
    }

    private fun updateMonoBaseline(fix: GnssFix) {
        val mono = fix.gnssMinusMonoMs ?: return
        // A run restarts after more than 5 s without a fix, or on a step of more than 1 s from the
        // run's reference value. A discrete clock step therefore starts a new settling period.
        if (monoRunStartT == null || fix.t - monoRunLastT > MONO_RUN_GAP_MS || abs(mono - monoRunRef) > MONO_TOLERANCE_MS) {
            monoRunStartT = fix.t
            monoRunRef = mono
        }
        monoRunLastT = fix.t
        val offset = fix.clockOffsetMs
        val baseline = monoBaseline
        val offsetSane = offset != null && abs(offset) <= cfg().clockJumpMs
        val settled = fix.t - (monoRunStartT ?: fix.t) >= MONO_SETTLE_MS
        val withinTolerance = baseline != null && abs(mono - baseline) <= monoTolerance(fix.t)
        val offsetPlausible = offset != null && abs(offset) <= MONO_UNCONFIRMED_MAX_OFFSET_MS
        if (offsetSane) {
            // A sane offset (at most clockJumpMs) confirms the baseline. The baseline is rebased
            // only when the fix is outside tolerance, and a confirmed baseline is moved only with
            // a fresh radio confirmation.
            if (baseline == null || withinTolerance || !monoConfirmed || radioConfirmedAt(fix.t)) {
                if (!withinTolerance) {
                    monoBaseline = mono.toDouble()
                    monoBaselineT = fix.t
                }
                monoConfirmed = true
            }
        } else if (!monoConfirmed && settled && (offsetPlausible || radioConfirmedAt(fix.t)) && !withinTolerance) {
            // an unconfirmed baseline is taken from a settled run
            monoBaseline = mono.toDouble()
            monoBaselineT = fix.t
        }
    }

    /** Continuous plausible motion while the fused position is unconfirmed. */
    private fun updateMotionReturn(fix: GnssFix, signal: GnssSignal?, suspicious: List<Msg>, degraded: List<Msg>): Boolean {
        val offset = fix.clockOffsetMs
        val speed = fix.speedMps
        if (suspicious.isEmpty()) {
            // Weak C/N0 alone does not break the motion series; any other degradation does.
            if (degraded.any { it.key != Msg.Key.WEAK_CN0 }) {
                clearMotionCandidate()
                return false
            }
            if ((fix.gnssMinusMonoMs != null || offset != null) && clockOk(fix) && !(fix.accuracyM > 15.0) &&
                signal != null && fix.t - signal.t <= 2000L && signal.satsUsed >= 6 && speed != null &&
                speed in 5.0..70.0
            ) {
                val prev = motionFix
                // A non-increasing timestamp is ignored without clearing the series.
                if (prev != null && fix.t <= prev.t) return false
                val dtSec = prev?.let { (fix.t - it.t) / 1000.0 }
                if (prev != null && dtSec != null && !(dtSec > 3.0)) {
                    val verifiedAt = motionVerifiedAt
                    // A verification lasts 30 s. After that the series restarts and must be
                    // verified again.
                    if (verifiedAt != null && fix.t - verifiedAt > 30_000L) {
                        motionVerifiedAt = null
                        motionStart = fix.t
                    } else {
                        // the distance must match the mean reported speed
                        val distance = Geo.distance(prev.pos, fix.pos)
                        // prev was stored only after passing the same speed check, so its speed is
                        // non-null.
                        val expected = dtSec * (speed + prev.speedMps!!) / 2
                        // For example, 1 s at 20 and 22 m/s expects 21 m. With accuracies of 5 m
                        // and 5 m the allowance is max(10, 20) = 20 m.
                        if (abs(distance - expected) > max(10.0, (fix.accuracyM + prev.accuracyM) * 2)) {
                            motionVerifiedAt = null
                            motionStart = fix.t
                        }
                    }
                } else {
                    motionVerifiedAt = null
                    motionStart = fix.t
                }
                motionFix = fix
                // That is 15 s of continuous motion, or 25 s in ALERT.
                return fix.t - (motionStart ?: fix.t) >= (if (alertMode) 25_000 else 15_000)
            }
        }
        clearMotionCandidate()
        return false
    }

    /** Continuous clean series after a displaced stream. */
    private fun updateReturnCandidate(fix: GnssFix, signal: GnssSignal?, suspicious: List<Msg>, degraded: List<Msg>): Boolean {
        val offset = fix.clockOffsetMs
        val speed = fix.speedMps
        val speedAcc = fix.speedAccMps
        // This is stricter than the motion series: no degradation at all, accuracy 1–12 m, 8 or
        // more satellites, C/N0 of 30 or more (a missing value fails), and speed accuracy at most
        // 2 m/s.
        if (suspicious.isEmpty() && degraded.isEmpty() && (fix.gnssMinusMonoMs != null || offset != null) && clockOk(fix) &&
            fix.accuracyM in 1.0..12.0 && signal != null && fix.t - signal.t <= 2000L && signal.satsUsed >= 8 &&
            !((signal.cn0Top4 ?: 0.0) < 30.0) && speed != null && speed in 0.0..70.0 &&
            speedAcc != null && speedAcc in 0.0..2.0
        ) {
            val prev = returnFix
            if (prev != null && fix.t <= prev.t) return false
            val dtSec = prev?.let { (fix.t - it.t) / 1000.0 }
            // A gap of more than 2 s between candidates restarts the series.
            if (prev != null && dtSec != null && !(dtSec > 2.0)) {
                val verifiedAt = verifiedReturnAt
                if (verifiedAt != null && fix.t - verifiedAt > 30_000L) {
                    verifiedReturnAt = null
                    returnStart = fix.t
                } else {
                    // the distance must match the mean reported speed
                    val distance = Geo.distance(prev.pos, fix.pos)
                    val expected = dtSec * (speed + prev.speedMps!!) / 2
                    if (abs(distance - expected) > max(10.0, (fix.accuracyM + prev.accuracyM) * 2)) {
                        verifiedReturnAt = null
                        returnStart = fix.t
                    }
                }
            } else {
                verifiedReturnAt = null
                returnStart = fix.t
            }
            returnFix = fix
            // That is 12 s of continuous clean fixes, or 18 s in ALERT.
            return fix.t - (returnStart ?: fix.t) >= (if (alertMode) 18_000 else 12_000)
        }
        clearReturnCandidate()
        return false
    }

    /**
     * Returns (suspicious, reason) when wifi consistently diverges from GNSS, or null. It is
     * suspicious only when the last scans each bring their own networks and all are own networks.
     */
    private fun wifiObserver(fix: GnssFix, lastWifi: RadioFix?): Pair<Boolean, Msg>? {
        // The history is dropped 120 s after the last diverged scan.
        if (wifiDiverged.isNotEmpty() && fix.t - wifiDiverged.last().t > WIFI_OBSERVER_FORGET_MS) {
            wifiDiverged.clear()
        }
        val scan = lastWifi?.takeIf {
            it.source == RadioKind.WIFI && fix.t - it.t in 0L..WIFI_OBSERVER_MAX_AGE_MS &&
                it.sigmaM <= WIFI_OBSERVER_MAX_SIGMA_M && it.emittersUsed >= WIFI_STRONG_MIN_EMITTERS
        }
        // Each scan is ingested only once, even if several fixes arrive while it is current.
        if (scan != null && scan.t != wifiLastT) {
            wifiLastT = scan.t
            val d = Geo.distance(scan.pos, fix.pos)
            val sigma = sqrt(fix.accuracyM * fix.accuracyM + scan.sigmaM * scan.sigmaM)
            val limit = max(WIFI_OBSERVER_MIN_M, sigma * WIFI_OBSERVER_SIGMAS)
            val provenance: Set<String> = scan.provenance ?: emptySet()
            if (d <= limit) {
                wifiDiverged.clear()
                wifiAgreeT = scan.t
            } else {
                val recent = wifiDiverged.takeLast(2)
                // New keys are counted against the last two recorded scans. A scan with no
                // provenance is never recorded.
                val newKeys = provenance.count { key -> recent.none { key in it.keys } }
                if (newKeys >= WIFI_OBSERVER_NEW_KEYS) {
                    wifiDiverged.add(WifiScan(scan.t, provenance, (scan.ownEmitters ?: 0) >= WIFI_OBSERVER_MIN_KNOWN))
                }
            }
        }
        if (wifiDiverged.isEmpty()) return null
        if (lastWifi == null) return null
        // Divergence is reported only while the last diverged scan is at most 10 s old.
        if (fix.t - wifiDiverged.last().t > WIFI_OBSERVER_MAX_AGE_MS) return null
        val distance = Geo.distance(lastWifi.pos, fix.pos)
        val recent = wifiDiverged.takeLast(WIFI_OBSERVER_SCANS)
        // every scan must bring networks that the other recent scans do not have
        val consistent = recent.size == WIFI_OBSERVER_SCANS && recent.all { s ->
            s.keys.count { key -> recent.none { other -> other !== s && key in other.keys } } >= WIFI_OBSERVER_NEW_KEYS
        }
        val message = Msg(Msg.Key.DIVERGE_RADIO, Meters(distance))
        if (consistent && recent.all { it.own }) return Pair(true, message)
        // Two or more diverged scans without full consistency only degrade.
        if (wifiDiverged.size >= 2) return Pair(false, message)
        return null
    }

    /** Recovery probation after a long silence: the fix must form a self-consistent series first. */
    private fun probation(fix: GnssFix, fused: FusedContext?, signal: GnssSignal?, report: IntegrityReport): IntegrityReport {
        if (report.recoveredAfterDisplacedStream) probationRecovered = true
        // Reasons from divergence, hold or earlier history alone do not break the series.
        val strongSuspicious = report.state == GnssIntegrity.SUSPICIOUS && report.reasons.any {
            it.key != Msg.Key.DIVERGE_FUSED && it.key != Msg.Key.HOLD && it.key != Msg.Key.EARLIER
        }
        val prev = probationPrev
        val speed = fix.speedMps
        val good = !strongSuspicious && fix.accuracyM <= 15.0 && signal != null && signal.satsUsed >= 6 &&
            clockOk(fix) && speed != null
        // Continuity needs at most 3 s between good fixes and a distance matching the mean speed.
        // A missing previous speed counts as 0.
        val continuous = good && prev != null && fix.t > prev.t && fix.t - prev.t <= 3000L && run {
            val distance = Geo.distance(prev.pos, fix.pos)
            // Milliseconds divided by 2000 gives the mean speed times seconds.
            val expected = (speed!! + (prev.speedMps ?: 0.0)) * (fix.t - prev.t) / 2000.0
            abs(distance - expected) <= max(10.0, (fix.accuracyM + prev.accuracyM) * 2) && !monoJump(prev, fix)
        }
        if (!good) {
            probationSeriesStart = null
        } else if (!continuous) {
            probationSeriesStart = fix.t
        }
        probationPrev = if (good) fix else null
        val seriesMs = probationSeriesStart?.let { fix.t - it } ?: 0L
        val wifiAgreed = fix.t - wifiAgreeT in 0L..10_000L
        // a fix far from a confirmed fused position needs a longer series
        val requiredMs = if (fused != null && !fused.unconfirmed && !wifiAgreed) {
            val distance = Geo.distance(fused.pos, fix.pos)
            val sigma = min(fused.sigmaM, PROBATION_MAX_SIGMA_M)
            if (distance > sqrt(fix.accuracyM * fix.accuracyM + sigma * sigma) * PROBATION_SIGMAS) {
                PROBATION_FAR_SERIES_MS
            } else {
                PROBATION_SERIES_MS
            }
        } else {
            PROBATION_SERIES_MS
        }
        // A suspicious report passes through unchanged apart from the accuracy being dropped.
        if (report.state == GnssIntegrity.SUSPICIOUS) {
            return report.copy(useSigmaM = null, learnFrozen = true)
        }
        // Recovery needs the series length and no current WiFi objection.
        if (!wifiObjecting && seriesMs >= requiredMs) {
            probationActive = false
            val result = report.copy(
                recoveredAfterDisplacedStream = report.recoveredAfterDisplacedStream || probationRecovered,
                learnFrozen = wifiObjecting,
            )
            probationRecovered = false
            return result
        }
        // Until then the report is DEGRADED with no accuracy, and it shows the series progress and
        // the silence that started probation.
        return IntegrityReport(
            GnssIntegrity.DEGRADED,
            listOf(
                Msg(Msg.Key.PROBATION, seriesMs / 1000, requiredMs / 1000),
                Msg(Msg.Key.EARLIER, listOf(Msg(Msg.Key.NO_FIXES_FOR, probationGapMs / 1000))),
            ),
            null,
            learnFrozen = true,
        )
    }

    fun evaluate(fix: GnssFix, fused: FusedContext?, radio: RadioFix?, lastWifi: RadioFix? = null): IntegrityReport {
        val previousT = lastFix?.t
        // This runs only when probation is enabled, after more than 90 s between consecutive
        // fixes, and it restarts the series from scratch.
        if (probationEnabled && previousT != null && fix.t - previousT > PROBATION_AFTER_GAP_MS) {
            probationActive = true
            probationBegan = fix.t
            probationGapMs = fix.t - previousT
            probationSeriesStart = null
            probationPrev = null
            probationRecovered = false
        }
        // Probation uses a 2 s snapshot window, narrower than the 5 s window in evaluateBase.
        val signal = lastSignal?.takeIf { fix.t - it.t in 0L..2000L }
        val baseReport = evaluateBase(fix, fused, radio, lastWifi)
        report = if (probationActive) {
            probation(fix, fused, signal, baseReport)
        } else {
            baseReport.copy(learnFrozen = wifiObjecting)
        }
        // Mono learning follows the final report, so a fix held back by probation does not train
        // the baseline.
        if (report.state == GnssIntegrity.TRUSTED) learnMono(fix)
        return report
    }

    /** Stores the latest satellite signal snapshot. */
    fun onSignal(s: GnssSignal) { lastSignal = s }

    /** Periodic evaluation: reports UNAVAILABLE after a silence. */
    fun tick(nowT: Long): IntegrityReport {
        val fix = lastFix
        // Before 4 s of silence the last report is returned unchanged.
        if (fix == null || nowT - fix.t > cfg().unavailableAfterMs) {
            val reasons = arrayListOf(
                if (fix == null) Msg(Msg.Key.NO_FIXES) else Msg(Msg.Key.NO_FIXES_FOR, (nowT - fix.t) / 1000)
            )
            // Satellite counts are included only from a snapshot under 5 s old.
            lastSignal?.takeIf { nowT - it.t < 5_000L }?.let { reasons += Msg(Msg.Key.SATS, it.satsVisible, it.satsUsed) }
            if (latchedSuspicious) reasons += Msg(Msg.Key.EARLIER, lastStrongReasons)
            lastAgcShiftDb = null // the stale shift is not carried over a silence
            report = IntegrityReport(GnssIntegrity.UNAVAILABLE, reasons, null)
        }
        return report
    }

    companion object {
        const val AGC_SLOW_LEARN = 0.0003
        const val MONO_DRIFT_PER_MS = 0.0001
        const val MONO_RUN_GAP_MS = 5000L
        const val MONO_SETTLE_MS = 12000L
        const val MONO_TOLERANCE_MS = 1000L
        const val MONO_UNCONFIRMED_MAX_OFFSET_MS = 30000L
        const val PROBATION_AFTER_GAP_MS = 90000L
        const val PROBATION_ENABLED = false
        const val PROBATION_FAR_SERIES_MS = 25000L
        const val PROBATION_MAX_SIGMA_M = 2000.0
        const val PROBATION_SERIES_MS = 12000L
        const val PROBATION_SIGMAS = 3.0
        const val WIFI_OBSERVER_FORGET_MS = 120000L
        const val WIFI_OBSERVER_MAX_AGE_MS = 10000L
        const val WIFI_OBSERVER_MAX_SIGMA_M = 60.0
        const val WIFI_OBSERVER_MIN_KNOWN = 3
        const val WIFI_OBSERVER_MIN_M = 150.0
        const val WIFI_OBSERVER_NEW_KEYS = 2
        const val WIFI_OBSERVER_SCANS = 3
        const val WIFI_OBSERVER_SIGMAS = 4.0
        const val WIFI_STRONG_MIN_EMITTERS = 3
        const val WIFI_WEAK_MIN_EMITTERS = 2
    }
}
