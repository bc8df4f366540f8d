/*
 * Fuses timestamped measurements (satellite and radio fixes, steps, gyro yaw, compass and sky
 * headings, road and along-track constraints, car and curve speeds, ranges, vibration) into an
 * extended Kalman filter whose state is east and north metres in a local frame, speed and heading.
 * process either handles a measurement at once or buffers it in a time-ordered queue released
 * reorderDelayMs behind the newest time. processNow first predicts the filter to the measurement
 * time and then dispatches by type. Absolute fixes pass through absoluteUpdate, which gates them
 * and re-anchors after three consistent rejections. tick releases due measurements, refreshes
 * integrity and motion mode, predicts to the requested time, builds a NavState and then rolls the
 * prediction back.
 */
package ua.zalneria.core.fusion

import java.util.PriorityQueue
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import ua.zalneria.core.Meters
import ua.zalneria.core.Msg
import ua.zalneria.core.geo.Geo
import ua.zalneria.core.geo.LatLon
import ua.zalneria.core.geo.LocalFrame
import ua.zalneria.core.integrity.FusedContext
import ua.zalneria.core.integrity.GnssIntegrity
import ua.zalneria.core.integrity.GnssIntegrityMonitor
import ua.zalneria.core.integrity.IntegrityReport
import ua.zalneria.core.model.AlongTrackFix
import ua.zalneria.core.model.CarSpeed
import ua.zalneria.core.model.CurveSpeed
import ua.zalneria.core.model.GnssFix
import ua.zalneria.core.model.GnssSignal
import ua.zalneria.core.model.HandlingEvent
import ua.zalneria.core.model.LandmarkFix
import ua.zalneria.core.model.LightLevel
import ua.zalneria.core.model.MagHeading
import ua.zalneria.core.model.ManualFix
import ua.zalneria.core.model.Measurement
import ua.zalneria.core.model.NoiseLevel
import ua.zalneria.core.model.PeerFix
import ua.zalneria.core.model.RadioFix
import ua.zalneria.core.model.RadioKind
import ua.zalneria.core.model.RangeObs
import ua.zalneria.core.model.RoadConstraint
import ua.zalneria.core.model.SignText
import ua.zalneria.core.model.SkyHeading
import ua.zalneria.core.model.SkyObs
import ua.zalneria.core.model.SpeedObs
import ua.zalneria.core.model.Stationary
import ua.zalneria.core.model.StepEvent
import ua.zalneria.core.model.TransitionEvent
import ua.zalneria.core.model.VibrationLevel
import ua.zalneria.core.model.YawDelta
import ua.zalneria.core.motion.MotionClassifier
import ua.zalneria.core.motion.MotionMode
import ua.zalneria.core.motion.MotionPreference
import ua.zalneria.core.motion.StepLength
import ua.zalneria.core.motion.TravelEvidence
import ua.zalneria.core.radio.Provenance

/**
 * Every field is plain mutable state with no synchronization. Measurements enter through process
 * and results leave through tick. log receives diagnostic messages and defaults to a no-op.
 */
class FusionEngine(private val log: (Msg) -> Unit = {}, motionPreference: MotionPreference = MotionPreference.AUTO) {

  // Passed to the motion classifier on each tick, except within 15 s of a car speed reading, when
  // VEHICLE is forced instead.
  var motionPreference: MotionPreference = motionPreference
  // x[0] and x[1] are east and north metres in frame. x[2] is speed in m/s. x[3] is heading in
  // radians, clockwise from north, since east is advanced by sin(heading) and north by
  // cos(heading).
  val ekf: Ekf = Ekf()

  // Judges every GNSS fix. When its report's useSigmaM is null, the fix's position is not used.
  val integrity: GnssIntegrityMonitor = GnssIntegrityMonitor()

  val motion: MotionClassifier = MotionClassifier()

  // Speed and course evidence built from GNSS and radio fixes, read by radioStart, coarseInMotion,
  // fusedContext and the motion classifier.
  private val travel: TravelEvidence = TravelEvidence()

  // When set, cell fixes and network fixes of 400 m or more taken while driving get their sigma
  // raised to at least 1500 m.
  var coarseRadioInflate: Boolean = true

  // When set, coarse radio fixes taken within 5 s of a road constraint, while driving without
  // GNSS, correct only the along-road position.
  var roadHoldRadio: Boolean = true

  // Enables heading updates from road constraints and lowers how much heading uncertainty handling
  // adds while on a road.
  var roadHoldHeading: Boolean = true

  // Used inverted as the residual-angle clamp flag of the along-road radio update.
  var roadHoldSpeed: Boolean = true

  // When set, a GNSS travel course more than 45° from the filter heading forces the heading onto
  // that course.
  var courseReanchor: Boolean = true

  // Together with alongFloorRel, keeps the along-track position spread from falling below a share
  // of the distance driven without GNSS since the last precise fix.
  var alongFloor: Boolean = true

  // At 0.03, 1000 m driven puts the along-track floor at 30 m.
  var alongFloorRel: Double = 0.03

  // Added in quadrature to the reported position sigma per metre driven on fresh car speed. With
  // 0.01, 2000 m adds 20 m.
  var carOdoRel: Double = 0.01

  var radioStartEnabled: Boolean = true

  // Learned ratio of trusted GNSS speed to car speed. It moves 2% toward each agreeing sample and
  // scales every car speed update.
  var carScale: Double = 1.0
    private set

  // When set, a road bend keeps the along-track variance the previous road direction had.
  var keepAlongOnBend: Boolean = false

  // Calibrated from trusted GNSS distance per step count while walking. Its length and relative
  // sigma drive the step-speed updates.
  val stepLength: StepLength = StepLength()

  // When set, a detected stop shifts the estimate along track by minus v²/5 and halves the assumed
  // roll distance.
  var brakeShift: Boolean = false

  // When set, radio fixes are grouped into RadioAnchor entries by emitter overlap. Each anchor is
  // applied in full only once, and later fixes from it use the information-deficit update.
  var radioLimit: Boolean = true

  // emitters is null for fixes without provenance. applied becomes true after the first update
  // from this anchor that is not rejected.
  class RadioAnchor(val id: Long, val kind: RadioKind, var emitters: Set<String>?, var applied: Boolean = false)

  // A rejected fix kept for the re-anchoring test. anchor ties it to its RadioAnchor so one anchor
  // counts once.
  class Rejected(val t: Long, val pos: LatLon, val anchor: Long?)

  enum class UpdateOutcome { ACCEPTED, REJECTED, REANCHORED }

  // Kept in use order, with the most recently matched anchor at the end. The front is dropped once
  // the size exceeds maxRadioAnchors.
  private val radioAnchors = ArrayDeque<RadioAnchor>()

  private var nextAnchorId = 1L

  internal var maxRadioAnchors: Int = 2000

  internal var lastRadioAnchorId: Long? = null
    private set

  // Starts wide at 45°. Each learning step shrinks it by 0.9 down to 5°, and handling or phone
  // moves widen it back to at least 40°.
  private var magOffsetSigma: Double = Math.toRadians(45.0)

  // Half of Long.MIN_VALUE lets t minus this field stay free of overflow while still passing the
  // first rate-limit check.
  private var lastMagUpdateT: Long = Long.MIN_VALUE / 2

  // Called with every GNSS fix and its integrity report, before the fix is used.
  var gnssVerdict: ((GnssFix, IntegrityReport) -> Unit)? = null

  // Holds the last five step times and gives the cadence for step-speed updates.
  private val stepTimes = ArrayDeque<Long>()

  private var vibRms: Double = Double.NaN

  private var vibT: Long = Long.MIN_VALUE / 2

  var stopByVibration: Boolean = true

  var resumeAtPrevSpeed: Boolean = true

  // Histogram of vibration RMS in 100 bins of 0.02, counting only the samples still present in
  // vibMovingRing.
  private val vibMovingHist = IntArray(100)

  // Ring of the last 900 bin indices learned while driving fast on trusted GNSS. It lets the
  // oldest sample be removed from the histogram.
  private val vibMovingRing = IntArray(900)

  private var vibMovingN = 0

  // The last eight (time, rms) vibration samples, used for the median in vibLow.
  private val vibRecent = ArrayDeque<Pair<Long, Double>>()

  // Gyro yaw is fed to prediction only when a YawDelta arrived within the last second.
  private var gyroSeenT: Long? = null

  private var handlingT: Long = Long.MIN_VALUE / 2

  // Per-source queues of up to three recent rejected fixes, at most 60 s apart, for re-anchoring.
  private val rejected = HashMap<FixSource, ArrayDeque<Rejected>>()

  // ordered by measurement time, then by arrival order
  private val reorder = PriorityQueue<Pair<Long, Measurement>>(compareBy<Pair<Long, Measurement>> { it.second.t }.thenBy { it.first })

  // Newest measurement time seen. Measurements up to newestT minus reorderDelayMs are released.
  private var newestT = Long.MIN_VALUE

  private var asleepSince: Long? = null

  // Arrival counter that breaks ties between measurements with equal timestamps in the reorder
  // queue.
  private var reorderSeq = 0L

  // With zero or less, measurements are processed on arrival and the reorder queue is never used.
  var reorderDelayMs: Long = 0

  // Newest GnssFix by timestamp seen on arrival, before any reordering delay. freshGnssSpeed
  // compares it with lastFilterGnss.
  private var arrivedGnss: GnssFix? = null

  // Last trusted or degraded GNSS fix that reached the velocity-update stage of onGnss.
  private var lastFilterGnss: GnssFix? = null
  private var lastGnssSeenPos: LatLon? = null
  private var lastGnssSeenT: Long? = null
  // Time of the last GNSS position correction. gnssFresh and snapshot measure freshness against
  // it.
  private var lastGnssCorrT: Long? = null
  // Set when a fresh GNSS stream stops being usable or gets gated out. While set, rejected GNSS
  // fixes do not count toward re-anchoring. jumpedSince records when it was set.
  private var jumpedStream = false
  private var jumpedSince = 0L

  var lateShifted = 0
    private set

  // Dropped late measurements, counted by class simple name.
  val lateByType = HashMap<String, Int>()

  var lateDropped = 0
    private set

  // Until this time, prediction uses STILL process noise. It is set 1.5 s ahead by non-vehicle
  // still reports.
  private var stillUntil: Long = Long.MIN_VALUE / 2

  var velocityFromRejected = true

  // Time of the last strict still report. GNSS speeds above 2 m/s within 3 s of it are treated as
  // fabricated.
  private var lastStrictStillT: Long = Long.MIN_VALUE / 2

  // For 30 s after a GNSS re-anchor or recovery, GNSS fixes are not counted as trusted and do not
  // set jumpedStream.
  private var gnssProbationUntil: Long = Long.MIN_VALUE / 2

  var velocityFromSuspicious = false

  var radioConsiderVelocity = true

  // When set, a cell or network fix far from the estimate is held in pendingJump until a second
  // fix confirms it.
  var deferRadioJumps = false

  // Set only while a confirmed pending jump is replayed through onRadio, so the replay is not
  // deferred again.
  private var deferBypass = false

  private var pendingJump: RadioFix? = null

  private var lastCorrectionSource: FixSource? = null

  private var lastCorrectionT: Long? = null

  // Range observations from the last 3 s, for multilateration.
  private val rangeBuf = ArrayDeque<RangeObs>()

  private var lastIntegrityState: GnssIntegrity? = null

  private var lastNavMode: NavMode? = null

  // Time trusted, fused GNSS began. snapshot keeps HYBRID for 3 s after it before switching to
  // NORMAL.
  private var trustedModeSince: Long? = null

  // Last correction source other than ROAD, with its time in lastIndependentT.
  private var lastIndependentSource: FixSource? = null

  private var lastIndependentT: Long? = null

  var useCurveSpeed: Boolean = false

  // Incremented on every re-anchor and manual fix and reported in NavState.
  private var anchorEpoch: Int = 0

  // Most recent road constraint. Radio road-hold and heading handling use it for 5 s.
  private var lastRoad: RoadConstraint? = null

  var roadConstrainedT: Long? = null
    private set

  // Road bearing of the last accepted road update. It is used for bend handling for 30 s.
  private var alongRefBearing: Double? = null

  private var alongRefT: Long = 0L

  // Time a vehicle stop was accepted, refreshed by low vibration and handling. While set,
  // resumeAfterStop can reopen speed after 3 s.
  private var vehicleStillT: Long? = null

  // Count of consecutive vibration samples at or above the moving threshold. vibStart needs three.
  private var vibRun: Int = 0

  // Yaw deltas before this time are treated as handling. Each fast turn while driving pushes it 1
  // s ahead.
  private var handlingUntil: Long = Long.MIN_VALUE / 2

  private var skyOffset: Double? = null

  private var skyOffsetSigma: Double = Math.toRadians(10.0)

  private var lastSkyUpdateT: Long = Long.MIN_VALUE / 2

  private var lastSky: SkyHeading? = null

  // Time the filter state refers to. Measurements before it are late and are shifted, clamped or
  // dropped.
  private var lastT: Long? = null

  private var magYaw: Double? = null

  private var magYawT: Long = 0

  private var magOffset: Double? = null

  // Gyro yaw summed since the last prediction step. It is consumed and zeroed by stepTo.
  private var pendingYaw = 0.0

  // Distance predicted since the last precise correction while driving without fresh car speed. It
  // scales the along-track floor.
  private var distSincePrecise = 0.0

  // Distance predicted since the last precise correction while driving without GNSS on fresh car
  // speed. It scales the carOdoRel term.
  private var carDistSincePrecise = 0.0

  // Distance since the last correction made with resetAlong. It drives the growth of step-length
  // variance.
  private var distSinceAbs = 0.0

  // Distance covered on an assumed speed. Its along-track variance grows with it.
  private var distAssumed = 0.0

  private var stepSpeedActive = false

  private var estimateStale = false

  // True while speed comes from a guess rather than a measurement.
  private var speedAssumed = false

  // Speed when the vehicle stopped, if above 3 m/s. vibStart resumes at 80% of it.
  private var speedBeforeStop: Double? = null

  private var resumedSinceMeasure = false

  private var motionUnknownSince: Long? = null

  // Set on wake and cleared by any correction that is neither ROAD nor LANDMARK. It marks the
  // context as stale for integrity checks.
  private var wokeUnverified = false

  // Radio fixes under 400 m sigma count as precise and reset distSincePrecise in markCorrection.
  private var radioIsPrecise = false

  // Last radio fix passed to integrity checks. NETWORK fixes are left out.
  private var lastRadio: RadioFix? = null

  private var lastWifi: RadioFix? = null

  // Time of a first still report while driving. A second report 1 to 2500 ms later confirms the
  // stop.
  private var stillCandidateT: Long? = null

  private var carSpeedT: Long? = null

  // Slow moving average of trusted GNSS speeds above 3 m/s outside walking mode. It sizes the
  // speed uncertainty after a stop.
  private var cruiseSpeed: Double? = null

  private var lastTrusted: GnssFix? = null

  private var lastSaneGnss: GnssFix? = null

  // Origin of the local east-north frame. It is created by the first enu call and moved by
  // recenterIfFar or a far manual fix.
  private var frame: LocalFrame? = null

  // Steps since the last trusted GNSS fix, used to calibrate step length between trusted fixes.
  private var stepsSinceTrusted = 0

  private val lastAppliedRadio = HashMap<FixSource, RadioFix>()

  private val lastAcceptedRadio = HashMap<FixSource, RadioFix>()

  // Tries a position update and returns ACCEPTED on success. Otherwise the fix may join the
  // per-source rejected queue, and three mutually consistent rejects re-anchor the filter on the
  // current fix, giving REANCHORED. applied selects the information-deficit update for fixes
  // already used once. captiveRef false blocks re-anchoring.
  private fun absoluteUpdate(src: FixSource, t: Long, pos: LatLon, enu: DoubleArray, sigma: Double, anchor: Long? = null, applied: Boolean = false, captiveRef: Boolean = true): UpdateOutcome {
    // Radio sources clamp the heading residual their position update can induce, as long as
    // radioConsiderVelocity is set.
    val radioPositionOnly = radioConsiderVelocity && src.let { it == FixSource.CELL || it == FixSource.NETWORK || it == FixSource.WIFI || it == FixSource.BLE }
    val gateRes: Ekf.GateResult
    if (applied) {
      // informative reports whether the update added information. An accepted update that added
      // none leaves the correction bookkeeping alone.
      val (res, informative) = ekf.updatePositionInfoDeficit(enu[0], enu[1], sigma, clampResidualAngle = radioPositionOnly)
      gateRes = res
      if (res.accepted) {
        // Any success clears this source's rejection history, so re-anchoring needs three fresh
        // rejects in a row.
        rejected[src]?.clear()
        if (informative) markCorrection(src, t)
        return UpdateOutcome.ACCEPTED
      }
    } else {
      gateRes = ekf.updatePosition(enu[0], enu[1], sigma, clampResidualAngle = radioPositionOnly)
      if (gateRes.accepted) {
        rejected[src]?.clear()
        markCorrection(src, t)
        return UpdateOutcome.ACCEPTED
      }
    }
    // The sources and cases below may fail the gate but can never re-anchor the filter.
    if (src == FixSource.PEER) return UpdateOutcome.REJECTED
    if (src == FixSource.WIFI && applied && anchor == null) return UpdateOutcome.REJECTED
    if (src == FixSource.LANDMARK) return UpdateOutcome.REJECTED
    if (!captiveRef) return UpdateOutcome.REJECTED
    if (src == FixSource.GNSS && jumpedStream) return UpdateOutcome.REJECTED
    val q = rejected.getOrPut(src) { ArrayDeque() }
    // One entry per anchor, so repeated fixes from a single anchor never count as three
    // confirmations.
    if (anchor != null) q.removeIf { it.anchor == anchor }
    q.addLast(Rejected(t, pos, anchor))
    // Only rejects within 60 s of the newest one, and at most three of them, are kept.
    while (q.isNotEmpty() && t - q.first().t > 60_000L) q.removeFirst()
    while (q.size > 3) q.removeFirst()
    // three consistent rejected fixes: the filter is the one that is off, so re-anchor on them
    if (q.size == 3) {
      val positions = q.map { it.pos }
      val dtS = (q.last().t - q.first().t) / 1000.0
      // All pairwise distances, with zero self-distances included. Only their maximum matters.
      val pairDists = positions.flatMap { a -> positions.map { b -> Geo.distance(a, b) } }
      val spreadMax = pairDists.maxOrNull()!!
      // Consistent means no pair is farther apart than the mode's top speed can cover in the span
      // plus three sigmas. With a 40 m/s limit, 10 s and 50 m sigma, the spread may reach 550 m.
      if (spreadMax <= motion.mode.maxPlausibleSpeedMps * dtS + 3 * sigma) {
        // Covariance is widened to reach the current fix, which is then applied with an unbounded
        // gate. Speed and heading are loosened because the old trajectory is no longer believed.
        ekf.inflatePositionToInclude(enu[0], enu[1], sigma)
        ekf.updatePosition(enu[0], enu[1], sigma, Double.MAX_VALUE, radioPositionOnly)
        ekf.inflate(3, Math.toRadians(45.0))
        ekf.inflate(2, 3.0)
        q.clear()
        markCorrection(src, t)
        log(Msg(Msg.Key.REANCHOR, src, gateRes.mahalanobis2))
        anchorEpoch++
        return UpdateOutcome.REANCHORED
      }
    }
    return UpdateOutcome.REJECTED
  }

  // Fixes with provenance join the anchor of the same kind whose emitter set overlaps best, at 0.5
  // or more, and the anchor takes on the new emitter set. Fixes without provenance share a single
  // emitter-less anchor per kind. A matched anchor moves to the back of the queue, while a new one
  // may push the oldest out.
  private fun anchorFor(r: RadioFix): RadioAnchor {
    val emitters = r.provenance?.takeIf { it.isNotEmpty() }
    val best = if (emitters == null)
      radioAnchors.firstOrNull { it.kind == r.source && it.emitters == null }
    else
      radioAnchors.filter { it.kind == r.source && it.emitters != null }
        .map { it to Provenance.overlap(emitters, it.emitters!!) }
        .filter { it.second >= 0.5 }
        .maxByOrNull { it.second }?.first
    val anchor = best ?: RadioAnchor(nextAnchorId++, r.source, emitters)
    if (best != null) { if (emitters != null) anchor.emitters = emitters; radioAnchors.remove(best); radioAnchors.addLast(best) }
    else { radioAnchors.addLast(anchor); while (radioAnchors.size > maxRadioAnchors) radioAnchors.removeFirst() }
    return anchor
  }

  private fun carSpeedFresh(t: Long): Boolean {
    // Fresh means a car speed reading 0 to 3 s old. A timestamp after t does not count.
    return carSpeedT?.let { t - it in 0..3000 } ?: false
  }

  private fun coarseInMotion(r: RadioFix): Boolean {
    val coarse = r.source == RadioKind.CELL || (r.source == RadioKind.NETWORK && r.sigmaM >= 400.0)
    // Moving means the filter speed exceeds 5 m/s, or travel evidence is present. A confirmed stop
    // (vehicleStillT set) suppresses it.
    return coarseRadioInflate && coarse && motion.mode == MotionMode.VEHICLE && vehicleStillT == null &&
      ((ekf.initialized && ekf.x[2] > 5.0) || travel.current(r.t) != null)
  }

  // True when the filter runs without fresh trusted GNSS while in VEHICLE mode, or in UNKNOWN mode
  // when the last trusted GNSS speed exceeded 3 m/s.
  private fun drivingWithoutGnss(t: Long): Boolean {
    if (!ekf.initialized || gnssFresh(t)) return false
    return when (motion.mode) {
      MotionMode.VEHICLE -> true
      MotionMode.UNKNOWN -> (lastTrusted?.speedMps ?: 0.0) > 3.0
      else -> false
    }
  }

  // Removes buffered GNSS fixes and signals at or after sinceT from the reorder queue and returns
  // how many were removed. Measurements already processed stay in effect.
  fun dropPendingGnss(sinceT: Long): Int {
    val n = reorder.size
    reorder.removeIf { (it.second is GnssFix || it.second is GnssSignal) && it.second.t >= sinceT }
    return n - reorder.size
  }

  private fun enu(pos: LatLon): DoubleArray {
    // The first position ever converted becomes the frame origin, so it maps to (0, 0).
    val f = frame ?: LocalFrame(pos).also { frame = it }
    return f.toEnu(pos)
  }

  private fun fabricatedMotion(verdict: IntegrityReport, ev: GnssFix): Boolean =
    verdict.reasons.any { it.key == Msg.Key.OUT_OF_REGION || it.key == Msg.Key.UNREACHABLE } ||
      ((ev.speedMps ?: 0.0) > 2.0 && ev.t - lastStrictStillT < 3000L)

  private fun flushReorder(horizon: Long) {
    // Releases in measurement-time order every buffered item at or before horizon.
    while (reorder.isNotEmpty() && reorder.peek().second.t <= horizon) {
      val (_, m) = reorder.poll()
      processNow(m)
    }
  }

  // Returns the newest arrived GNSS speed only if it is plausible from the last filtered fix's
  // speed. For a 1 s gap from 10 m/s, speeds from 0 to 15 m/s pass. Mock fixes and fixes more than
  // 2.2 s old are excluded.
  private fun freshGnssSpeed(t: Long, verdict: IntegrityReport): Double? {
    if (verdict.state != GnssIntegrity.TRUSTED && verdict.state != GnssIntegrity.DEGRADED) return null
    val f = lastFilterGnss?.takeIf { t - it.t in 0..(reorderDelayMs + 2200) } ?: return null
    val a = arrivedGnss?.takeIf { !it.isMock && it.t > f.t && t - it.t in 0..<2201L } ?: return null
    val fv = f.speedMps ?: return null
    val av = a.speedMps?.takeIf { it.isFinite() && it >= 0.0 } ?: return null
    val dtF = (a.t - f.t) / 1000.0
    if (av - fv > 4.0 * dtF + 1.0) return null  // speed rose faster than about 4 m/s² allows
    if (fv - av > (dtF * 9.0 + 1.0)) return null  // speed fell faster than about 9 m/s² allows
    return av
  }

  private fun fusedContext(): FusedContext? {
    val frame = frame ?: return null
    if (!ekf.initialized) return null
    val estSpeed = lastT?.let { travel.gnssSpeed(it) }
    val estCourse = lastT?.let { travel.gnssCourse(it) }
    // Once estimateStale is set, it only clears when travel has no GNSS speed, or when a GNSS fix
    // is accepted in onGnss. It is set when speed is assumed, when speed is under half the GNSS
    // travel speed, or when heading is off by more than 60°.
    if (estSpeed==null) estimateStale=false else if(speedAssumed||ekf.x[2]<estSpeed*0.5||(estCourse!=null&&abs(Geo.wrapPi(ekf.x[3]-estCourse))>Math.toRadians(60.0)))estimateStale=true
    // The context returned is the fused position and sigma, the motion mode, and a stale flag that
    // also reflects an unverified wake.
    return FusedContext(frame.fromEnu(ekf.x[0], ekf.x[1]), ekf.posSigma(), motion.mode, estimateStale||wokeUnverified)
  }

  // Fresh means integrity is currently TRUSTED and a GNSS correction landed within 3 s. Many
  // secondary aids stand down while this holds.
  private fun gnssFresh(t: Long) = integrity.report.state == GnssIntegrity.TRUSTED && lastGnssCorrT?.let { t - it < 3000 } == true

  // Called for measurements more than 100 ms older than the filter time. Yaw, step and signal
  // items are kept up to 2 s late, and other rate and state items up to 1 s. Fixes are moved
  // forward to now by lateShift. Null means drop.
  private fun lateMeasurement(m: Measurement, now: Long): Measurement? {
    val dts = (now - m.t) / 1000.0
    return when (m) {
      is YawDelta, is StepEvent, is GnssSignal -> if (dts <= 2.0) m else null
      is Stationary, is MagHeading, is SpeedObs, is CarSpeed, is SkyHeading, is HandlingEvent, is VibrationLevel ->
        if (dts <= 1.0) m else null
      is GnssFix -> lateShift(dts, m.pos, m.accuracyM)?.let { (p, s) -> m.copy(t = now, pos = p, accuracyM = s) }
      is RadioFix -> lateShift(dts, m.pos, m.sigmaM)?.let { (p, s) -> m.copy(t = now, pos = p, sigmaM = s) }
      is LandmarkFix -> lateShift(dts, m.pos, m.sigmaM)?.let { (p, s) -> m.copy(t = now, pos = p, sigmaM = s) }
      is PeerFix -> lateShift(dts, m.pos, m.sigmaM)?.let { (p, s) -> m.copy(now, p, s) }
      is ManualFix -> lateShift(dts, m.pos, m.sigmaM)?.let { (p, s) -> m.copy(now, p, s) }
      else -> null
    }
  }

  // moves a late fix forward along the current velocity and widens its sigma accordingly
  private fun lateShift(dts: Double, pos: LatLon, sigma: Double): Pair<LatLon, Double>? {
    // Fixes more than 2 s late are dropped.
    if (dts > 2.0) return null
    // Without a frame or an initialized filter, the fix passes through unshifted.
    val f = frame ?: return pos to sigma
    if (!ekf.initialized) return pos to sigma
    val speed = ekf.x[2]
    val head = ekf.x[3]
    val z = f.toEnu(pos)
    val speedSigma = sqrt(ekf.p[2][2].coerceAtLeast(0.0))
    val headSigma = sqrt(ekf.p[3][3].coerceAtLeast(0.0))
    // Along-track error comes from speed uncertainty and cross-track error from heading
    // uncertainty. At 20 m/s, 1 s late, speed sigma 1, heading sigma 0.1 rad and a 5 m fix, they
    // give sqrt(4 + 1 + 25) ≈ 5.5 m.
    val alongErr = speedSigma * dts
    val crossErr = headSigma * speed * dts
    lateShifted++
    val dist = speed * dts
    val prop = f.fromEnu(sin(head) * dist + z[0], cos(head) * dist + z[1])
    return prop to sqrt(crossErr * crossErr + (alongErr * alongErr + sigma * sigma))
  }

  // Learns the compass-to-true heading offset as a circular moving average with weight 0.1. The
  // compass reading must be under 1 s old. For example, a previous 0° offset and a new 90°
  // difference give about 6.3°.
  private fun learnMagOffset(gnssHeading: Double, t: Long) {
    val mag = magYaw ?: return
    if (t - magYawT > 1000) return
    val d = Geo.wrapPi(gnssHeading - mag)
    magOffset = magOffset?.let { prev -> atan2(0.9 * sin(prev) + 0.1 * sin(d), 0.9 * cos(prev) + 0.1 * cos(d)) } ?: d
    magOffsetSigma = max(Math.toRadians(5.0), magOffsetSigma * 0.9)
  }

  // Learns the sky-heading offset in the same way with weight 0.2. The sky reading must be under 2
  // s old, and its sigma shrinks toward a 2° floor.
  private fun learnSkyOffset(gnssHeading: Double, t: Long) {
    val sky = lastSky ?: return
    if (t - sky.t > 2000) return
    var d = Geo.wrapPi(gnssHeading - sky.yawRad)
    skyOffset?.let { prev -> d = atan2(0.8 * sin(prev) + 0.2 * sin(d), 0.8 * cos(prev) + 0.2 * cos(d)) }
    skyOffset = d
    skyOffsetSigma = max(Math.toRadians(2.0), skyOffsetSigma * 0.8)
  }

  // Records that src corrected the filter. GNSS, manual, WiFi, peer and precise radio reset the
  // precise-distance counters. Manual, cell, WiFi and BLE clear jumpedStream. resetAlong false
  // keeps distSinceAbs and distAssumed running.
  private fun markCorrection(src: FixSource, t: Long, resetAlong: Boolean = true) {
    if (src == FixSource.GNSS) lastGnssCorrT = t
    if (src != FixSource.ROAD && src != FixSource.LANDMARK) wokeUnverified = false
    if (src == FixSource.GNSS || src == FixSource.MANUAL || src == FixSource.WIFI || src == FixSource.PEER || ((src == FixSource.NETWORK || src == FixSource.CELL || src == FixSource.BLE) && radioIsPrecise)) { distSincePrecise = 0.0; carDistSincePrecise=0.0 }
    if (src != FixSource.ROAD) {
      lastIndependentSource = src
      lastIndependentT = t
    }
    lastCorrectionSource = src
    lastCorrectionT = t
    if (resetAlong) distSinceAbs = 0.0
    if (resetAlong && src != FixSource.ROAD) distAssumed = 0.0
    if (src == FixSource.MANUAL || src == FixSource.CELL || src == FixSource.WIFI || src == FixSource.BLE) jumpedStream = false
  }

  // Solves position from ranges to at least three anchors in a frame centred on the first anchor.
  // Gauss-Newton starts from the current estimate and from the anchor centroid, and the solution
  // with the lowest chi-square wins. Null is returned when the fit or the geometry is poor.
  private fun multilaterate(obs: List<RangeObs>): Pair<LatLon, Double>? {
    val f0 = LocalFrame(obs.first().anchor)
    val towers = obs.map { f0.toEnu(it.anchor) }
    val guess = frame?.let { f0.toEnu(it.fromEnu(ekf.x[0], ekf.x[1])) }
    val seeds = buildList { guess?.let { add(it) }; add(doubleArrayOf(towers.sumOf { it[0] } / towers.size, towers.sumOf { it[1] } / towers.size)) }
    var best: Triple<Double, Double, Double>? = null
    for (seed in seeds) {
      var x = seed[0]; var y = seed[1]
      // Gauss-Newton on weighted range residuals
      repeat(30) {
        var a00 = 0.0; var a01 = 0.0; var a11 = 0.0; var bx = 0.0; var by = 0.0
        obs.forEachIndexed { i, o ->
          val dx = x - towers[i][0]; val dy = y - towers[i][1]
          // A 0.5 m floor avoids division by zero when the iterate sits on an anchor.
          val d = sqrt(dx * dx + dy * dy).coerceAtLeast(0.5)
          val w = 1.0 / (o.sigmaM * o.sigmaM)
          val ux = dx / d; val uy = dy / d; val r = o.rangeM - d
          a00 += w * ux * ux; a01 += w * ux * uy; a11 += w * uy * uy
          bx += w * ux * r; by += w * uy * r
        }
        val det = a00 * a11 - a01 * a01
        // With near-singular normal equations, for example collinear anchors, the step is skipped
        // and the iterate stays where it is.
        if (det < 1e-12) return@repeat
        // Cramer's rule solves the 2×2 weighted normal equations for the position step.
        x += (a11 * bx - a01 * by) / det; y += (a00 * by - a01 * bx) / det
      }
      val cost = obs.indices.sumOf { i -> val h = hypot(x - towers[i][0], y - towers[i][1]); val z = (obs[i].rangeM - h) / obs[i].sigmaM; z * z }
      if (best == null || cost < best.third) best = Triple(x, y, cost)
    }
    val (x, y, cost) = best ?: return null
    // The fit is rejected when chi-square exceeds 3n + 6, for example 15 with three anchors.
    if (cost > 3.0 * obs.size + 6) return null
    var a00 = 0.0; var a01 = 0.0; var a11 = 0.0
    obs.forEachIndexed { i, o ->
      val dx = x - towers[i][0]; val dy = y - towers[i][1]
      val d = sqrt(dx * dx + dy * dy).coerceAtLeast(0.5)
      val w = 1.0 / (o.sigmaM * o.sigmaM)
      a00 += w * dx * dx / (d * d); a01 += w * dx * dy / (d * d); a11 += w * dy * dy / (d * d)
    }
    val det = a00 * a11 - a01 * a01
    if (det < 1e-12) return null
    // Covariance is inflated by the reduced chi-square when it exceeds 1.
    val chi = max(1.0, cost / obs.size)
    // The radius is the RMS of the two axis sigmas from the inverse information matrix. Fixes
    // wider than 50 m are discarded.
    val radius = sqrt(chi * ((a00 + a11) / det / 2))
    if (radius > 50.0) return null
    return f0.fromEnu(x, y) to radius
  }

  private fun noise(): ProcessNoise {
    // A recent non-vehicle still report forces STILL noise regardless of mode.
    if ((lastT ?: 0L) < stillUntil) return ProcessNoise.STILL
    return when (motion.mode) {
      MotionMode.WALK -> ProcessNoise.WALK
      MotionMode.VEHICLE -> ProcessNoise.VEHICLE
      MotionMode.UNKNOWN -> ProcessNoise.UNKNOWN
    }
  }

  // Handles one GNSS fix: tracks stream continuity, asks integrity for a verdict, then initializes
  // or updates position. It may re-anchor heading to the travel course, applies speed and bearing
  // with sigmas widened by trust level, and finally calibrates step length, compass and sky
  // offsets and cruise speed from trusted fixes.
  private fun onGnss(ev: GnssFix) {
    // A gap of 10 s or more in the stream clears the displaced-stream flag.
    if (lastGnssSeenT?.let { ev.t - it >= 10000L } == true) jumpedStream = false
    val prevT = lastGnssSeenT
    val prevPos = lastGnssSeenPos
    if (prevPos != null) {
      val dtS = (ev.t - (prevT ?: ev.t)) / 1000.0
      val d = Geo.distance(prevPos, ev.pos)
      // Unreachable means farther than the mode's top speed allows plus three accuracies plus 20
      // m. If jumpedStream was set at least 5 s earlier, this clears it.
      val unreachable = d > motion.mode.maxPlausibleSpeedMps * dtS + (ev.accuracyM * 3 + 20.0)
      if (unreachable && jumpedStream && ev.t - jumpedSince >= 5000) jumpedStream = false
    }
    lastGnssSeenPos = ev.pos
    lastGnssSeenT = ev.t
    // The stream counts as fresh when both the previous fix and the last GNSS correction are under
    // 3 s old.
    val streamFresh = prevT?.let { ev.t - it < 3000 } == true && lastGnssCorrT?.let { ev.t - it < 3000 } == true
    // The fix counts as travel evidence only if it is not mocked, lies in region, and is not
    // within 3 s of a strict still report.
    travel.onGnss(ev, !ev.isMock && integrity.inRegion(ev.pos) && ev.t - lastStrictStillT >= 3000)
    val verdict = integrity.evaluate(ev, fusedContext(), lastRadio, lastWifi)
    gnssVerdict?.invoke(ev, verdict)
    if (verdict.state == GnssIntegrity.TRUSTED || verdict.state == GnssIntegrity.DEGRADED) {
      lastSaneGnss = ev
    }
    val sigma = verdict.useSigmaM
    // No usable sigma means the position is not used. Speed and bearing may still be applied from
    // SUSPICIOUS fixes at three times their sigma.
    if (sigma == null) {
      // A fresh stream that suddenly becomes unusable is marked displaced, outside the probation
      // window.
      if (streamFresh && !jumpedStream && ev.t >= gnssProbationUntil) { jumpedStream = true; jumpedSince = ev.t }
      stepsSinceTrusted = 0
      stepLength.resetSegment()
      if (velocityFromSuspicious && ekf.initialized) {
        if (verdict.state == GnssIntegrity.SUSPICIOUS && !fabricatedMotion(verdict, ev)) {
          ev.speedMps?.let { v -> ekf.updateScalar(2, v, max(ev.speedAccMps ?: 0.5, 0.3) * 3.0) }
          val min = if (motion.mode == MotionMode.VEHICLE) 3.0 else 1.0
          ev.bearingRad?.takeIf { (ev.speedMps ?: 0.0) > min }?.let { b ->
            ekf.updateScalar(3, b, max(ev.bearingAccRad ?: Math.toRadians(10.0), Math.toRadians(3.0)) * 3.0, clampResidualAngle = true)
          }
        }
      }
      return
    }
    // Integrity saw the stream recover from a displaced state. Old GNSS rejects are discarded and
    // a 30 s probation starts.
    if (verdict.recoveredAfterDisplacedStream) {
      jumpedStream = false
      rejected.remove(FixSource.GNSS)
      gnssProbationUntil = ev.t + 30000
    }
    val z = enu(ev.pos)
    var gateOk = true
    if (!ekf.initialized) {
      // Speed sigma is 1 m/s when speed is known and 3 otherwise. Heading sigma is 20° when
      // bearing is known and π otherwise.
      ekf.init(z[0], z[1], sigma, ev.speedMps ?: 0.0, if (ev.speedMps != null) 1.0 else 3.0, ev.bearingRad ?: 0.0, if (ev.bearingRad != null) Math.toRadians(20.0) else PI)
      markCorrection(FixSource.GNSS, ev.t)
      log(Msg(Msg.Key.START_GNSS, Meters(sigma)))
    } else {
      val outcome = absoluteUpdate(FixSource.GNSS, ev.t, ev.pos, z, sigma)
      gateOk = outcome != UpdateOutcome.REJECTED
      if (gateOk) estimateStale = false
      // A rejection of a fresh stream marks it displaced, so its later rejects cannot re-anchor.
      if (outcome==UpdateOutcome.REJECTED&&streamFresh&&!jumpedStream&&ev.t>=gnssProbationUntil){jumpedStream=true;jumpedSince=ev.t}
      if (outcome==UpdateOutcome.ACCEPTED) {
        jumpedStream=false
      }
      if (outcome==UpdateOutcome.REANCHORED) gnssProbationUntil=ev.t+30000
    }
    travel.gnssCourse(ev.t)?.let { course ->
      if (courseReanchor && abs(Geo.wrapPi(ekf.x[3] - course)) > Math.toRadians(45.0)) {
        ekf.inflate(3, Math.toRadians(90.0))
        ekf.updateScalar(3, course, Math.toRadians(15.0), Double.MAX_VALUE, true)
        phoneMoved(ev.t)
        log(Msg(Msg.Key.REANCHOR, FixSource.GNSS, -1.0))
      }
    }
    // A rejected fix stops here unless velocity from rejected fixes is allowed and its motion is
    // not fabricated.
    if (!gateOk && (!velocityFromRejected || fabricatedMotion(verdict, ev))) {
      stepsSinceTrusted = 0
      stepLength.resetSegment()
      return
    }
    if (verdict.state == GnssIntegrity.TRUSTED || verdict.state == GnssIntegrity.DEGRADED) {
      lastFilterGnss = ev
    }
    // Trusted requires an accepted gate, a TRUSTED verdict and the end of probation.
    val trusted = gateOk && verdict.state == GnssIntegrity.TRUSTED && ev.t >= gnssProbationUntil
    // The speed sigma floor is 0.3 m/s, scaled by 1 when trusted, 2 when gated in and 3 when
    // rejected. An accepted trusted speed ends any assumed or unknown motion.
    ev.speedMps?.let { v -> if (ekf.updateScalar(2, v, max(ev.speedAccMps ?: 0.5, 0.3) * (if (trusted) 1.0 else if (gateOk) 2.0 else 3.0)).accepted && trusted) { speedAssumed=false; motionUnknownSince=null; resumedSinceMeasure=false } }
    val minSpeed = if (motion.mode == MotionMode.VEHICLE) 3.0 else 1.0
    // Bearing is used only above 3 m/s in a vehicle or 1 m/s otherwise, where GNSS course is
    // meaningful.
    ev.bearingRad?.takeIf { (ev.speedMps ?: 0.0) > minSpeed }?.let { b ->
      ekf.updateScalar(3, b, max(ev.bearingAccRad ?: Math.toRadians(10.0), Math.toRadians(3.0)) * (if (gateOk) 1.0 else 3.0), clampResidualAngle = true)
      if (trusted) { learnMagOffset(b, ev.t); learnSkyOffset(b, ev.t) }
    }
    if (trusted) {
      val prevGnss = lastTrusted
      // Steps are calibrated against the distance between consecutive trusted walking fixes less
      // than 10 s apart.
      if (prevGnss != null && motion.mode == MotionMode.WALK && stepsSinceTrusted > 0 && ev.t - prevGnss.t < 10_000L) {
        stepLength.addCalibrationSegment(Geo.distance(prevGnss.pos, ev.pos), stepsSinceTrusted)
      }
      stepsSinceTrusted = 0
      lastTrusted = ev
      val v = ev.speedMps
      if (motion.mode != MotionMode.WALK && v != null && v > 3.0) cruiseSpeed = cruiseSpeed?.let { it * 0.98 + v * 0.02 } ?: v
    }
  }

  // Compass heading updates are rate-limited to one per 2 s and need field quality of at least
  // 0.5. Without a learned offset, only walking uses the raw compass, with a 25° offset sigma.
  // Vehicle mode adds 10°. For example, quality 0.5 while walking gives about 15° + 26° = 41°.
  private fun onMag(m: MagHeading, t: Long) {
    magYaw = m.yawRad
    magYawT = t
    if (!ekf.initialized || m.fieldQuality < 0.5) return
    if (t - lastMagUpdateT < 2000) return
    val offset = magOffset
    var offsetSigma = if (offset != null) magOffsetSigma
      else if (motion.mode == MotionMode.WALK) Math.toRadians(25.0)
      else return
    if (motion.mode == MotionMode.VEHICLE) offsetSigma += Math.toRadians(10.0)
    val magNoise = Math.toRadians(8.0)
    val sigma = Math.toRadians(30.0) * (1 - m.fieldQuality) + sqrt(offsetSigma * offsetSigma + magNoise * magNoise)
    ekf.updateScalar(3, Geo.wrap2Pi(m.yawRad + (offset ?: 0.0)), sigma, clampResidualAngle = true)
    lastMagUpdateT = t
  }

  private fun onManual(m: ManualFix) {
    integrity.onManual()
    // A manual fix more than 50 km from the estimate discards the frame and filter, and starts
    // again from that fix.
    fusedContext()?.let { ctx -> if (Geo.distance(ctx.pos, m.pos) > 50_000.0) { frame = null; ekf.reset() } }
    val z = enu(m.pos)
    if (!ekf.initialized) ekf.init(z[0], z[1], m.sigmaM, 0.0, 3.0, 0.0, PI)
    else { ekf.inflatePositionToInclude(z[0], z[1], m.sigmaM); ekf.updatePosition(z[0], z[1], m.sigmaM, Double.MAX_VALUE) }
    markCorrection(FixSource.MANUAL, m.t)
    anchorEpoch++
    log(Msg(Msg.Key.MANUAL, Meters(m.sigmaM)))
  }

  // Applies a radio fix in several stages. Out-of-region fixes are ignored, and the first fix
  // initializes the filter. Fixes are skipped while GNSS is fresh, or when they duplicate or are
  // weaker than the other coarse source. Far coarse jumps may be deferred until confirmed. Near
  // roads while driving, only the along-road part is used. Otherwise the fix goes to
  // absoluteUpdate, tracked by anchor or by last accepted fix.
  private fun onRadio(r: RadioFix) {
    if (!integrity.inRegion(r.pos)) return
    travel.onRadio(r)
    radioStart(r.t)
    // For example, a 900 m cell fix taken while driving becomes a 1500 m fix.
    val radio = if (coarseInMotion(r) && r.sigmaM < 1500.0) r.copy(sigmaM = 1500.0) else r
    if (radio.source != RadioKind.NETWORK) lastRadio = radio
    if (radio.source == RadioKind.WIFI) lastWifi = radio
    radioIsPrecise = radio.sigmaM < 400.0
    val src = when (radio.source) {
      RadioKind.CELL -> FixSource.CELL
      RadioKind.WIFI -> FixSource.WIFI
      RadioKind.BLE -> FixSource.BLE
      RadioKind.NETWORK -> FixSource.NETWORK
    }
    val z = enu(radio.pos)
    if (!ekf.initialized) {
      ekf.init(z[0], z[1], radio.sigmaM, 0.0, 3.0, 0.0, PI)
      if (radioLimit) { val anchor = anchorFor(radio); anchor.applied = true; lastRadioAnchorId = anchor.id }
      lastAcceptedRadio[src] = radio
      markCorrection(src, radio.t)
      log(Msg(Msg.Key.START_RADIO, src, radio.emittersUsed, Meters(radio.sigmaM)))
      return
    }

    // Radio is not used while GNSS is usable and corrected the filter within 3 s.
    if (integrity.report.useSigmaM != null && lastGnssCorrT?.let { radio.t - it < 3000 } == true) return
    val prev = lastAppliedRadio[src]
    // Without anchors, a fix from the same emitter count within a fifth of the smaller sigma is
    // skipped when the filter is already tighter.
    if (!radioLimit&&prev != null && prev.emittersUsed == radio.emittersUsed&&Geo.distance(prev.pos, radio.pos) < min(prev.sigmaM, radio.sigmaM) * 0.2&&ekf.posSigma() < radio.sigmaM) return
    // A cell or network fix is skipped if the other of the two was applied within the last 30 s
    // with equal or smaller sigma.
    if (src==FixSource.CELL||src==FixSource.NETWORK) { val other=lastAppliedRadio[if(src==FixSource.CELL)FixSource.NETWORK else FixSource.CELL]; if(other!=null&&(radio.t-other.t) in 0..30000&&other.sigmaM<=radio.sigmaM) return }
    // a far coarse fix is held back until a second fix confirms the jump
    if (deferRadioJumps && !deferBypass && (src==FixSource.CELL||src==FixSource.NETWORK)) {
      val cur = frame!!.fromEnu(ekf.x[0], ekf.x[1])
      if (Geo.distance(cur, radio.pos) > max(3 * ekf.posSigma(), 400.0)) {
        val p = pendingJump
        // A pending jump expires after 90 s.
        val fresh = p != null && radio.t - p.t in 1..90_000L
        val same = p != null && Geo.distance(p.pos, r.pos) <= min(p.sigmaM, r.sigmaM) * 0.2
        // Repeating the pending position confirms it after 20 s. A different position confirms if
        // a vehicle could reach it from the pending one within both sigmas.
        val confirmed = p != null && fresh && (if (same) radio.t - p.t >= 20_000L
          else Geo.distance(p.pos, r.pos) <= MotionMode.VEHICLE.maxPlausibleSpeedMps * (radio.t - p.t) / 1000.0 + (r.sigmaM + p.sigmaM))
        if (p == null || !confirmed) {
          // An unconfirmed fix replaces the pending one, unless it repeats a fresh pending fix, so
          // the 20 s clock keeps running.
          if (!(fresh && same)) pendingJump = r
          return
        }
        pendingJump = null
        // When the confirming fix differs, the pending fix is first applied at the current time,
        // then processing continues with the new fix.
        if (!same) { deferBypass = true; try { onRadio(p.copy(t = r.t)) } finally { deferBypass = false } }
      } else pendingJump = null
    }
    val road = lastRoad
    if (roadHoldRadio && road != null && radio.t - road.t in 0..5000L && radio.sigmaM >= 400.0 && drivingWithoutGnss(radio.t)) {
      val r0 = enu(road.point)
      val sinH2 = sin(road.bearingRad); val cosH2 = cos(road.bearingRad)
      // Only fixes within 2.5 sigma of the road line in the cross direction are used this way.
      if (abs((z[0] - r0[0]) * cosH2 - (z[1] - r0[1]) * sinH2) <= radio.sigmaM * 2.5) {
        // only the along-road component of the fix is used
        val alongInnov = (z[0] - ekf.x[0]) * sinH2 + (z[1] - ekf.x[1]) * cosH2
        // Predicted variance of the position along the road direction.
        val predVar = sinH2 * sinH2 * ekf.p[0][0] + 2 * sinH2 * cosH2 * ekf.p[0][1] + cosH2 * cosH2 * ekf.p[1][1]
        val totalVar = radio.sigmaM * radio.sigmaM + predVar
        // A large innovation widens the along sigma so the residual sits at 1.5 sigma. A 3000 m
        // innovation on a 1500 m fix with small predicted variance gets about 2000 m.
        val alongSigma = if (alongInnov * alongInnov > totalVar * 2.25) sqrt(alongInnov * alongInnov / 2.25 - predVar) else radio.sigmaM
        val gate = ekf.updateLinear(doubleArrayOf(sinH2, cosH2, 0.0, 0.0), sinH2 * z[0] + cosH2 * z[1], alongSigma, clampResidualAngle = !roadHoldSpeed)
        if (gate.accepted) { rejected[src]?.clear(); lastAppliedRadio[src] = radio; markCorrection(src, radio.t, resetAlong = false); return }
      }
    }
    lastAppliedRadio[src] = radio
    // WiFi fixes from fewer than two emitters may update but cannot re-anchor.
    val allowReanchor = !(src == FixSource.WIFI && radio.emittersUsed < 2)
    if (!radioLimit) {
      val last = lastAcceptedRadio[src]
      val repeated = if (last != null) {
        val dd = Geo.distance(last.pos, radio.pos)
        val lastProv = last.provenance
        val prov = radio.provenance
        if (src == FixSource.WIFI && lastProv != null && prov != null) {
          // A WiFi fix repeats the last one when their emitters overlap by at least 0.7 and they
          // lie within the sum of their sigmas.
          Provenance.overlap(lastProv, prov) >= 0.7 && dd <= radio.sigmaM + last.sigmaM
        } else {
          last.emittersUsed == radio.emittersUsed && last.provenance == radio.provenance && dd < min(last.sigmaM, radio.sigmaM) * 0.2
        }
      } else false
      // Repeated fixes take the information-deficit path. Only non-repeated fixes that are not
      // rejected, or any re-anchor, become the new reference.
      val outcome = absoluteUpdate(src, radio.t, radio.pos, z, radio.sigmaM, null, repeated, allowReanchor)
      if (!repeated && outcome != UpdateOutcome.REJECTED || outcome == UpdateOutcome.REANCHORED) lastAcceptedRadio[src] = radio
    } else {
      val anchor = anchorFor(radio)
      lastRadioAnchorId = anchor.id
      val gate = absoluteUpdate(src, radio.t, radio.pos, z, radio.sigmaM, anchor.id, anchor.applied, allowReanchor)
      if (gate != UpdateOutcome.REJECTED) anchor.applied = true
    }
  }

  // Three or more anchors with readings in the last 3 s are multilaterated into a position fix.
  // Otherwise the newest range is applied alone as a linearised update. Both paths are skipped
  // while GNSS is fresh.
  private fun onRange(obs: RangeObs) {
    if (!ekf.initialized || gnssFresh(obs.t)) return
    rangeBuf.addLast(obs)
    while (rangeBuf.isNotEmpty() && obs.t - rangeBuf.first().t > 3000) rangeBuf.removeFirst()
    // The newest reading from each anchor is used.
    val freshest = rangeBuf.groupBy { it.anchor }.map { it.value.last() }
    if (freshest.size >= 3) multilaterate(freshest)?.let { (pos, sigma) ->
      rangeBuf.clear()
      val z = enu(pos)
      ekf.inflatePositionToInclude(z[0], z[1], sigma)
      if (ekf.updatePosition(z[0], z[1], sigma).accepted) markCorrection(FixSource.CELL_RANGE, obs.t, resetAlong = false)
      return
    }
    val z = enu(obs.anchor)
    val dx = ekf.x[0] - z[0]; val dy = ekf.x[1] - z[1]
    val d = sqrt(dy * dy + dx * dx).coerceAtLeast(1.0)
    // Close to the anchor, the direction to it is too uncertain to linearise, so the range is
    // skipped.
    if (d < ekf.posSigma() * 2) return
    val ux = dx / d; val uy = dy / d
    // This is the range linearised at the current estimate. The measurement is shifted so that H·x
    // equals range − d + u·x.
    val z1 = ekf.updateLinear(doubleArrayOf(ux, uy, 0.0, 0.0), obs.rangeM - d + (ux * ekf.x[0] + uy * ekf.x[1]), obs.sigmaM)
    if (z1.accepted) markCorrection(FixSource.CELL_RANGE, obs.t, resetAlong = false)
  }

  // Pulls the position onto the road line across its direction and aligns heading with the road
  // when moving faster than 3 m/s. Nothing happens while GNSS is fresh.
  private fun onRoad(r: RoadConstraint) {
    if (!ekf.initialized || gnssFresh(r.t)) return
    lastRoad = r
    val z = enu(r.point)
    // normal to the road direction
    val nx = cos(r.bearingRad); val ny = -sin(r.bearingRad)
    val crossVar = nx * nx * ekf.p[0][0] + 2 * nx * ny * ekf.p[0][1] + ny * ny * ekf.p[1][1]
    val halfCross = r.crossSigmaM * 0.5
    // When the cross-road spread is already within half the road's cross sigma, position is left
    // alone. Only heading may be tightened.
    if (crossVar <= halfCross * halfCross) {
      if (roadHoldHeading && ekf.x[2] > 3.0 && sqrt(ekf.p[3][3]) > r.headingSigmaRad) {
        ekf.updateScalar(3, r.bearingRad, r.headingSigmaRad, clampResidualAngle = true)
      }
      return
    }
    val knownBearing = alongRefBearing?.takeIf { r.t - alongRefT in 0..30_000L }
    val beforeAlong = knownBearing?.let { alongVar(it) }
    val res = ekf.updateLinear(doubleArrayOf(nx, ny, 0.0, 0.0), nx * z[0] + ny * z[1], r.crossSigmaM, clampResidualAngle = true)
    if (res.accepted && ekf.x[2] > 3.0) ekf.updateScalar(3, r.bearingRad, r.headingSigmaRad, clampResidualAngle = true)
    if (res.accepted) {
      roadConstrainedT = r.t
      alongRefBearing = r.bearingRad; alongRefT = r.t
      // on a bend, keep the along-track uncertainty the previous road direction had
      if (keepAlongOnBend && beforeAlong != null && knownBearing != null && abs(Geo.wrapPi(r.bearingRad - knownBearing)) > Math.toRadians(3.0)) {
        val along = beforeAlong - alongVar(r.bearingRad)
        if (along > 0) { val s = sin(r.bearingRad); val c = cos(r.bearingRad)
          ekf.p[0][0] += along * s * s; ekf.p[0][1] += along * s * c; ekf.p[1][0] += along * s * c; ekf.p[1][1] += along * c * c }
      }
    }
  }

  // Position variance projected on bearing b.
  private fun alongVar(b: Double): Double {
    val s = sin(b); val c = cos(b)
    return s * s * ekf.p[0][0] + 2 * s * c * ekf.p[0][1] + c * c * ekf.p[1][1]
  }

  private fun onSky(m: SkyHeading, t: Long) {
    lastSky = m
    val offset = skyOffset ?: 0.0
    val baseSigma = if (skyOffset != null) skyOffsetSigma else Math.toRadians(10.0)
    val mag = magYaw
    // When no compass offset exists yet, a recent compass reading seeds it from the sky heading
    // with a 12° sigma.
    if (mag != null && t - magYawT < 1000 && magOffset == null) {
      magOffset = Geo.wrapPi(m.yawRad + offset - mag)
      magOffsetSigma = Math.toRadians(12.0)
    }
    // Sky heading updates the filter at most once every 2 s.
    if (ekf.initialized && t - lastSkyUpdateT >= 2000) {
      val totalSigma = sqrt(baseSigma * baseSigma + m.sigmaRad * m.sigmaRad)
      ekf.updateScalar(3, Geo.wrap2Pi(m.yawRad + offset), totalSigma, clampResidualAngle = true)
      lastSkyUpdateT = t
      log(Msg(Msg.Key.SKY, m.body, Math.toDegrees(totalSigma)))
    }
  }

  // The first call records the sleep start. tick does not predict while asleep.
  fun onSleep(t: Long) {
    if (asleepSince == null) asleepSince = t
  }

  // On wake, held measurements are flushed, and the position is settled with speed reset to zero.
  // Heading is widened by 45° and the estimate is marked unverified until a real correction
  // arrives.
  fun onWake(t: Long) {
    if (asleepSince == null) return
    asleepSince = null
    if (reorderDelayMs > 0) flushReorder(Long.MAX_VALUE)
    if (!ekf.initialized) { lastT = t; return }
    ekf.settlePosition(50.0)
    ekf.resetSpeed(0.0, 1.0)
    ekf.inflate(3, Math.toRadians(45.0))
    pendingYaw = 0.0
    speedAssumed = false
    motionUnknownSince = null
    wokeUnverified = true
    lastT = lastT?.let { maxOf(it, t) } ?: t
  }

  // Adds one RMS sample to the histogram. For example, 0.13 falls in bin 6. Once 900 samples
  // exist, the oldest one is removed.
  private fun vibLearn(rms: Double) {
    val idx = (rms / 0.02).toInt().coerceIn(0, 99)
    val n = vibMovingN
    if (n >= 900) vibMovingHist[vibMovingRing[n % 900]]--
    vibMovingRing[n % 900] = idx
    vibMovingHist[idx]++
    vibMovingN = n + 1
  }

  // Reports low vibration when the median of at least four samples from the last 6 s is below the
  // still threshold, and the latest sample is at most 2 s old.
  private fun vibLow(t: Long): Boolean {
    if (!stopByVibration) return false
    if (t - vibT !in 0..2000) return false
    val th = vibStillThreshold() ?: return false
    val samples = vibRecent.filter { t - it.first <= 6000 }.map { it.second }
    if (samples.size < 4) return false
    val sorted = samples.sorted()
    val r = sorted[sorted.size / 2]
    return r < th
  }

  // Returns the bin lower edge where the cumulative count reaches n·q, or null before 200 learned
  // samples. For example, 900 samples at q = 0.25 target 225.
  private fun vibMovingQuantile(q: Double): Double? {
    val n = minOf(vibMovingN, 900)
    if (n < 200) return null
    val target = (n * q).toInt()
    var acc = 0
    for (i in vibMovingHist.indices) { acc += vibMovingHist[i]; if (acc >= target) return i * 0.02 }
    return 1.98
  }

  private fun vibMovingThreshold(): Double? {
    val still = vibStillThreshold() ?: return null
    val p25 = vibMovingQuantile(0.25) ?: return null
    // The moving threshold is the 25th percentile capped at 0.5, but never below twice the still
    // threshold.
    return max(2 * still, min(0.5, p25))
  }

  // Resumes speed after a stop when vibration has stayed high for three samples while driving
  // without GNSS or car speed. Handling in the last 5 s or a strict still report in the last 3 s
  // blocks it. Speed restarts at 80% of the pre-stop speed and is marked assumed.
  private fun vibStart(t: Long) {
    if (!resumeAtPrevSpeed || vibRun < 3) return
    if (t - handlingT < 5000) return
    if (!drivingWithoutGnss(t) || carSpeedFresh(t)) return
    vibMovingThreshold() ?: return
    val prev = speedBeforeStop ?: return
    if (ekf.x[2] >= 0.4 * prev || t - lastStrictStillT < 3000) return
    predictTo(t)
    vehicleStillT = null
    stillCandidateT = null
    ekf.resetSpeed(0.8 * prev, max(4.0, prev * 0.6))
    speedAssumed = true
    motionUnknownSince = t
    speedBeforeStop = null
    resumedSinceMeasure = true
  }

  private fun onStep(t: Long) {
    motion.onStep(t)
    stepsSinceTrusted++
    stepTimes.addLast(t)
    while (stepTimes.size > 5) stepTimes.removeFirst()
    // Cadence is the mean interval over up to five recent steps. Five steps spread over 2 s give
    // 0.5 s.
    val interval = if (ekf.initialized && motion.mode == MotionMode.WALK && stepTimes.size >= 2)
      (stepTimes.last() - stepTimes.first()) / 1000.0 / (stepTimes.size - 1) else null
    // Only cadences between 0.25 and 1.5 s per step give a speed.
    if (interval != null && interval in 0.25..1.5) {
      val v = stepLength.lengthM / interval
      if (ekf.updateScalar(2, v, 0.08 * v + 0.05, 25.0).accepted) { motionUnknownSince = null; speedAssumed = false }
      stepSpeedActive = true
    }
  }

  // The still threshold is half the 10th moving percentile, capped at 0.2.
  private fun vibStillThreshold(): Double? = vibMovingQuantile(0.1)?.let { min(0.2, it * 0.5) }

  // The phone changed orientation relative to the direction of travel. The sky offset is
  // forgotten, and so is the compass offset in a vehicle.
  private fun phoneMoved(t: Long) {
    if (motion.mode == MotionMode.VEHICLE) magOffset = null
    magOffsetSigma = max(magOffsetSigma, Math.toRadians(40.0))
    skyOffset = null
    skyOffsetSigma = Math.toRadians(10.0)
  }

  // While driving without GNSS or car speed, and not quiet by vibration, a non-GNSS travel speed
  // raises a filter speed below 40% of it. A radio course may also set a very uncertain heading.
  // Both updates use unbounded gates.
  private fun radioStart(t: Long) {
    if (!radioStartEnabled || !drivingWithoutGnss(t) || carSpeedFresh(t) || vibLow(t)) return
    val est = travel.current(t)?.takeIf { !it.fromGnss } ?: return
    if (ekf.x[2] >= est.speedMps * 0.4) return
    ekf.updateScalar(2, est.speedMps, max(3.0, est.speedMps * 0.5), Double.MAX_VALUE)
    travel.radioCourse(t)?.let { b -> if (sqrt(ekf.p[3][3]) > Math.toRadians(30.0)) ekf.updateScalar(3, b, Math.toRadians(35.0), Double.MAX_VALUE, true) }
    speedAssumed = true
    vehicleStillT = null
    log(Msg(Msg.Key.MOTION_MODE, motion.mode))
  }

  // Gaps over 2 s are predicted in 1 s steps. For example, 4.5 s runs as 1, 1, 1 and 1.5 s.
  private fun predictTo(t: Long) {
    val lt = lastT
    if (lt == null) {
      lastT = t
      return
    }
    if (t <= lt) return
    var cur = lt
    while (t - cur > 2000L) {
      stepTo(cur, cur + 1000L)
      cur += 1000L
    }
    stepTo(cur, t)
  }

  // Every GnssFix updates arrivedGnss immediately, even when its processing is delayed.
  fun process(m: Measurement) {
    if (m is GnssFix) {
      val prev = arrivedGnss
      if (prev == null || m.t > prev.t) arrivedGnss = m
    }
    if (reorderDelayMs <= 0) {
      processNow(m)
      return
    }
    reorder.add(reorderSeq++ to m)
    if (m.t > newestT) newestT = m.t
    // Everything at or before newest minus the delay is released in time order.
    flushReorder(newestT - reorderDelayMs)
  }

  private fun processNow(m: Measurement) {
    val lt0 = lastT
    // Measurements over 100 ms behind the filter are shifted or dropped. Dropped ones are counted
    // per type.
    val mm = if (lt0 != null && m.t < lt0 - 100) {
      lateMeasurement(m, lt0) ?: run { lateDropped++; val k = m::class.simpleName ?: "?"; lateByType[k] = (lateByType[k] ?: 0) + 1; return }
    } else m
    // Slightly late measurements are treated as occurring at the filter time.
    val t = if (lt0 != null && mm.t < lt0) lt0 else mm.t

    when (mm) {
      is YawDelta -> {
        gyroSeenT = t
        val rate = if (mm.dtS > 0.0) abs(mm.dYawRad) / mm.dtS else 0.0
        // A turn faster than 0.5 rad/s counts as handling for vibration-based resume.
        if (rate > 0.5) { handlingT = t; vibRun=0 }
        val driving = motion.mode == MotionMode.VEHICLE && ekf.initialized
        // The handling threshold is 9/speed rad/s with a floor of 0.8. At 5 m/s it is 1.8 rad/s,
        // and at 20 m/s it is 0.8.
        val handlingRate = max(0.8, 9.0 / max(ekf.x[2], 1.0))
        if (driving && rate > handlingRate) {
          if(t>=handlingUntil)log(Msg(Msg.Key.HANDLING,Math.toDegrees(rate)))
          handlingUntil=t+1000
        }
        // During handling, the yaw is not integrated. Heading uncertainty grows by the yaw amount,
        // capped at the handling rate, and by only 15% near a recent road.
        if (driving && t < handlingUntil) {
          predictTo(t)
          val crisp = min(abs(mm.dYawRad), mm.dtS * handlingRate)
          val road = lastRoad?.takeIf { roadHoldHeading && t - it.t in 0..5000L }
          ekf.inflate(3, if (road != null) crisp * 0.15 else crisp)
          phoneMoved(t)
          return
        }
        pendingYaw += mm.dYawRad
        predictTo(t)
      }
      is GnssSignal -> integrity.onSignal(mm)
      is GnssFix -> { predictTo(t); onGnss(mm) }
      is RadioFix -> { predictTo(t); onRadio(mm) }
      is ManualFix -> { predictTo(t); onManual(mm) }
      is MagHeading -> { predictTo(t); onMag(mm, t) }
      is StepEvent -> { predictTo(t); onStep(t) }
      is Stationary -> {
        // Still reports in a vehicle give a 0.5 m/s speed sigma only if strict, or if vibration is
        // low while driving without GNSS. Other modes use 0.03 or 0.1. Fresh car speed overrides
        // all of them.
        predictTo(t)
        motion.onStill(t, mm.strict)
        if (mm.strict) lastStrictStillT = t
        if (carSpeedFresh(t)) return
        val sig = when (motion.mode) {
          MotionMode.VEHICLE -> if (mm.strict || (vibLow(t) && drivingWithoutGnss(t))) 0.5 else null
          else -> if (mm.strict) 0.03 else 0.1
        }
        // a stop while driving is accepted only after a second still report
        val candidateOk = sig != null && (vehicleStillT != null || stillCandidateT?.let { t - it in 1..2500L } == true)
        if (sig != null && drivingWithoutGnss(t) && !candidateOk) {
          stillCandidateT = t
          return
        }
        if (sig != null && drivingWithoutGnss(t)) {
          val spd = ekf.x[2]
          if (vehicleStillT == null) speedBeforeStop = if (spd > 3.0&&!resumedSinceMeasure) spd else null
          if (spd > 1.0) {
            // Distance possibly travelled while stopping is added as along-track variance. At 10
            // m/s the roll is 20 m, the larger term 25 m, so 625 m² is added.
            val roll = (spd * spd / 5.0).let { if (brakeShift) { ekf.shiftAlongTrack(-it); it * 0.5 } else it }
            val d = max(roll, 2.5 * spd)
            ekf.addAlongTrackVar(d * d)
          }
          ekf.resetSpeed(0.0, sig)
          vehicleStillT = t
          stillCandidateT = null
          speedAssumed = false
          motionUnknownSince = null
          return
        }
        if (sig != null && ekf.initialized) {
          ekf.updateScalar(2, 0.0, sig, Double.MAX_VALUE)
          if(motion.mode!=MotionMode.VEHICLE){stillUntil=t+1500}
        }
      }
      is HandlingEvent -> {
        phoneMoved(t)
        handlingT = t
        vibRun = 0
        // Handling refreshes the stop time, delaying resumeAfterStop.
        if (stopByVibration && vehicleStillT != null) vehicleStillT = t
        val onRoad = roadHoldHeading && lastRoad?.let { t - it.t in 0..5000L } == true
        if (ekf.initialized) ekf.inflate(3, Math.toRadians(if (onRoad) 8.0 else if (motion.mode == MotionMode.VEHICLE) 30.0 else 15.0))
        magOffsetSigma = max(magOffsetSigma, Math.toRadians(40.0))
      }
      is RoadConstraint -> { predictTo(t); onRoad(mm) }
      is AlongTrackFix -> {
        predictTo(t)
        // Used only when the 2.45-sigma position radius is at most 200 m, that is posSigma ≤ about
        // 82 m.
        if (ekf.initialized && !gnssFresh(t) && ekf.posSigma() * 2.45 <= 200.0) {
          val z = enu(mm.point)
          val sX = sin(mm.bearingRad); val cX = cos(mm.bearingRad)
          // Sets the position along the bearing to the reference point's projection plus offsetM.
          ekf.updateLinear(doubleArrayOf(sX, cX, 0.0, 0.0), mm.offsetM + (sX * z[0] + cX * z[1]), mm.sigmaM, clampResidualAngle = true)
        }
      }
      is CurveSpeed -> {
        predictTo(t)
        if (useCurveSpeed && ekf.initialized && motion.mode == MotionMode.VEHICLE && !gnssFresh(t)) {
          ekf.updateScalar(2, mm.speedMps, mm.sigmaMps, 9.0)
        }
      }
      is LandmarkFix -> { predictTo(t); if (ekf.initialized && !gnssFresh(t)) absoluteUpdate(FixSource.LANDMARK, t, mm.pos, enu(mm.pos), mm.sigmaM) }
      is RangeObs -> { predictTo(t); onRange(mm) }
      is PeerFix -> {
        predictTo(t)
        // A peer fix can start the filter, but afterwards it can never re-anchor it.
        if (!ekf.initialized) { val z=enu(mm.pos); ekf.init(z[0],z[1],mm.sigmaM,0.0,3.0,0.0,PI); markCorrection(FixSource.PEER,t) }
        else if (!gnssFresh(t)) absoluteUpdate(FixSource.PEER, t, mm.pos, enu(mm.pos), mm.sigmaM)
      }
      is VibrationLevel -> {
        vibRms = mm.rms; vibT = t
        vibRecent.addLast(t to mm.rms)
        while (vibRecent.size > 8) vibRecent.removeFirst()
        val mt = vibMovingThreshold()
        // Consecutive samples at or above the moving threshold build vibRun, and any lower sample
        // resets it.
        vibRun = if (mt != null && vibRms >= mt) vibRun + 1 else 0
        // Vibration is learned as moving only while trusted GNSS shows a vehicle faster than 5
        // m/s.
        if (gnssFresh(t) && lastIntegrityState == GnssIntegrity.TRUSTED) {
          val spd = (lastTrusted?.speedMps ?: 0.0)
          if (spd > 5.0 && motion.mode == MotionMode.VEHICLE) vibLearn(mm.rms)
        }
        if (vehicleStillT != null && vibLow(t)) vehicleStillT = t
        vibStart(t)
      }
      is LightLevel, is NoiseLevel, is TransitionEvent, is SignText, is SkyObs -> Unit
      is SkyHeading -> { predictTo(t); onSky(mm, t) }
      is CarSpeed -> {
        predictTo(t)
        carSpeedT = t
        if (ekf.initialized) {
          val v0 = abs(mm.speedMps)
          // The scale is learned only when a trusted fix under 1.5 s old and the car both exceed
          // 10 m/s within 10% of each other. GNSS 20 against car 19 moves a scale of 1 to about
          // 1.001.
          lastTrusted?.takeIf { t - it.t in 0..1500 && lastIntegrityState == GnssIntegrity.TRUSTED }
            ?.speedMps?.takeIf { it>10.0 && v0>10.0 && it / v0 in 0.9..1.1 }?.let { carScale=carScale+0.02*(it/v0-carScale) }
          val sc = v0 * carScale
          // Car speed has a 3% sigma with a 0.3 m/s floor and an unbounded gate. It also ends any
          // stop or assumed motion.
          ekf.updateScalar(2, sc, max(0.3, sc * 0.03), Double.MAX_VALUE)
          speedAssumed = false
          resumedSinceMeasure = false
          motionUnknownSince = null
          vehicleStillT = null
          stillCandidateT = null
        }
      }
      is SpeedObs -> { predictTo(t); if (ekf.initialized && ekf.updateScalar(2, mm.speedMps, mm.sigmaMps).accepted) { speedAssumed=false; motionUnknownSince=null } }
    }
  }

  // Keeps the filter coordinates within 30 km of the origin by moving the frame onto the current
  // position. Covariance is kept.
  private fun recenterIfFar() {
    val f = frame ?: return
    if (abs(ekf.x[0]) < 30_000 && abs(ekf.x[1]) < 30_000) return
    val onMap = f.fromEnu(ekf.x[0], ekf.x[1])
    frame = LocalFrame(onMap)
    ekf.x[0] = 0.0
    ekf.x[1] = 0.0
  }

  // Three seconds after a stop, while still driving without GNSS and near zero speed, speed is
  // reopened with a wide sigma and marked assumed. Fresh car speed simply ends the stop.
  private fun resumeAfterStop(t: Long) {
    val since = vehicleStillT ?: return
    if (carSpeedFresh(t)) { vehicleStillT = null; return }
    if (t - since < 3000) return
    vehicleStillT = null
    if (!drivingWithoutGnss(t) || ekf.x[2] > 1.0) return
    // The sigma is 60% of cruise speed with a 4 m/s floor. Without a cruise speed it is 6 m/s.
    val plausible = (cruiseSpeed ?: 10.0).let { max(4.0, it * 0.6) }
    ekf.resetSpeed(0.0, plausible)
    speedAssumed = true
    motionUnknownSince = t
  }

  private fun snapshot(t: Long, verdict: IntegrityReport): NavState {
    val f = frame
    val has = ekf.initialized && f != null
    val pos = if (has) f!!.fromEnu(ekf.x[0], ekf.x[1]) else null
    // The car-odometer drift term is added to the filter sigma in quadrature.
    val posSigma = if (has) hypot(ekf.posSigma(),carOdoRel*carDistSincePrecise) else Double.POSITIVE_INFINITY
    val speedSigma = if (has) sqrt(ekf.p[2][2]) else Double.POSITIVE_INFINITY
    val speed = if (has) ekf.x[2] else null
    val hdgSigma = if (has) sqrt(ekf.p[3][3]) else null

    // GNSS counts as fused when it is usable and corrected the filter within 3 s plus the reorder
    // delay.
    val fused = verdict.useSigmaM != null && lastGnssCorrT?.let { t - it < (3000 + reorderDelayMs) } == true
    val ghostGate = when (motion.mode) {
      MotionMode.WALK -> 100.0
      MotionMode.VEHICLE -> 250.0
      MotionMode.UNKNOWN -> 150.0
    }
    // The trust start survives across ticks only while trusted fusion continues.
    val trusted = if (verdict.state == GnssIntegrity.TRUSTED && fused) (trustedModeSince ?: t) else null
    trustedModeSince = trusted
    // slight hysteresis when leaving UNCERTAIN
    val gate = if (lastNavMode == NavMode.UNCERTAIN) ghostGate * 0.9 else ghostGate
    // NORMAL needs trusted fusion, held for 3 s when coming from HYBRID. Degraded fusion within
    // the mode gate gives HYBRID. Otherwise the position sigma decides between GPS_FREE and
    // UNCERTAIN.
    val navMode = if (!has) NavMode.UNCERTAIN
      else if (trusted != null && (lastNavMode != NavMode.HYBRID || t - trusted >= 3000)) NavMode.NORMAL
      else if (trusted != null) NavMode.HYBRID
      else if (verdict.state == GnssIntegrity.DEGRADED && fused && posSigma <= ghostGate) NavMode.HYBRID
      else if (posSigma <= gate) NavMode.GPS_FREE
      else NavMode.UNCERTAIN
    val ellipse = if (has) ekf.posEllipse() else null
    val recentTrustedSpeed = lastFilterGnss?.takeIf { (verdict.state==GnssIntegrity.TRUSTED||verdict.state==GnssIntegrity.DEGRADED)&&t-it.t in 0..(reorderDelayMs+2200)}?.speedMps
    val gnssSpeedConfirmed = freshGnssSpeed(t, verdict)
    val recentGnssSpeed = lastSaneGnss?.takeIf { (verdict.state==GnssIntegrity.TRUSTED||verdict.state==GnssIntegrity.DEGRADED)&&t-it.t in 0..(reorderDelayMs+5000)}?.speedMps
    // Speed is reported as measured when not assumed and its sigma is under a quarter of speed
    // plus 0.5 m/s.
    return NavState(
      t,
      pos,
      posSigma,
      ellipse,
      speed,
      has && !speedAssumed && speedSigma < (speed ?: 0.0) * 0.25 + 0.5,
      has && speedAssumed,
      has && motionUnknownSince != null,
      if (has) ekf.x[3] else null,
      hdgSigma,
      navMode,
      motion.mode,
      verdict,
      lastTrusted?.pos,
      lastTrusted?.t,
      lastCorrectionSource,
      lastCorrectionT,
      stepLength.lengthM,
      stepLength.calibrations,
      magOffset != null,
      anchorEpoch,
      lastIndependentSource,
      lastIndependentT,
      if (has) speedSigma else null,
      recentTrustedSpeed,
      recentGnssSpeed,
      gnssSpeedConfirmed
    )
  }

  // Advances the filter by one step and tracks distance-based along-track growth. Step-length
  // error, the drive floor and assumed-speed error each grow with distance, so the spread scales
  // with total distance and not with the square root of step count.
  private fun stepTo(t0: Long, t1: Long) {
    lastT = t1
    val dt = (t1 - t0) / 1000.0
    if (dt <= 0) return
    resumeAfterStop(t1)
    val hasGyro = gyroSeenT?.let { t1 - it < 1000 } == true
    val predictSpeed = ekf.x[2]
    ekf.predict(dt, if (hasGyro) pendingYaw else null, noise())
    pendingYaw = 0.0
    if (ekf.initialized) {
      val ds = predictSpeed * dt
      // The added term equals (d + ds)² − d² times rel², so along sigma tracks rel times the
      // distance since the last absolute fix.
      if (motion.mode == MotionMode.WALK && stepSpeedActive) { val rel = stepLength.relSigma; ekf.addAlongTrackVar((ds * ds + 2 * distSinceAbs * ds) * (rel * rel)) }
      distSinceAbs += ds
      if (drivingWithoutGnss(t1) && carSpeedFresh(t1)) carDistSincePrecise += ds
      else if (alongFloor && drivingWithoutGnss(t1)) { distSincePrecise += ds; val floor = alongFloorRel * distSincePrecise; val s=sin(ekf.x[3]); val c=cos(ekf.x[3]); val trace=s*s*ekf.p[0][0]+2*s*c*ekf.p[0][1]+c*c*ekf.p[1][1]; ekf.addAlongTrackVar(floor*floor-trace) }
      if (speedAssumed) {
        // With unit relative error, the along sigma grows one metre per metre driven on an assumed
        // speed.
        ekf.addAlongTrackVar((ds * ds + 2 * distAssumed * ds) * 1.0)
        distAssumed += ds  // along-track uncertainty of an assumed speed grows with distance
      }
      recenterIfFar()
    }
  }

  fun tick(t: Long): NavState {
    if (reorderDelayMs > 0) flushReorder(t - reorderDelayMs)
    val releaseT = if (reorderDelayMs > 0) t - reorderDelayMs else t
    val verdict = integrity.tick(releaseT)
    // The trusted speed is passed to the classifier only if under 3 s old relative to the release
    // time.
    val spd = lastTrusted?.takeIf { verdict.state == GnssIntegrity.TRUSTED && releaseT - it.t < 3000 }?.speedMps
    val prevMode = motion.mode
    val pref = if (carSpeedT?.let { releaseT - it in 0..15000L } == true) MotionPreference.VEHICLE else motionPreference
    motion.update(releaseT, spd, pref, travel.current(releaseT))
    if (motion.mode != prevMode) log(Msg(Msg.Key.MOTION_MODE, motion.mode))
    // A walk with no step for 2.5 s, or none at all, gets a zero-speed update and step speed ends.
    if (ekf.initialized && motion.mode == MotionMode.WALK && stepSpeedActive && (stepTimes.lastOrNull()
        ?.let { releaseT - it > 2500 } != false)) {
      ekf.updateScalar(2, 0.0, 0.15, Double.MAX_VALUE)
      stepSpeedActive = false
    }
    if (verdict.state != lastIntegrityState) { log(Msg(Msg.Key.GNSS_STATE, verdict.state, verdict.reasons)); lastIntegrityState = verdict.state }
    // predict to now for the snapshot only, then roll the filter back
    val snap = ekf.save()
    // Every field that stepTo and resumeAfterStop change is saved here and restored below, so
    // display prediction leaves filter time and state untouched.
    val keepLastT = lastT
    val keepPendingYaw = pendingYaw
    val keepDistSinceAbs = distSinceAbs
    val keepDistAssumed = distAssumed
    val keepDistSincePrecise = distSincePrecise
    val keepCarDistSincePrecise = carDistSincePrecise
    val keepVehicleStillT = vehicleStillT
    val keepSpeedAssumed = speedAssumed
    val keepFrame = frame
    val keepMotionUnknownSince = motionUnknownSince
    // No prediction while asleep. The snapshot shows the last filtered state.
    if (asleepSince == null) predictTo(t)
    val state = snapshot(t, verdict)
    ekf.restore(snap)
    lastT = keepLastT
    pendingYaw = keepPendingYaw
    distSinceAbs = keepDistSinceAbs
    distAssumed = keepDistAssumed
    distSincePrecise = keepDistSincePrecise
    carDistSincePrecise = keepCarDistSincePrecise
    vehicleStillT = keepVehicleStillT
    speedAssumed = keepSpeedAssumed
    frame = keepFrame
    motionUnknownSince = keepMotionUnknownSince
    // Mode changes are logged once, with the position sigma.
    if (state.navMode != lastNavMode) {
      log(Msg(Msg.Key.NAV_MODE, state.navMode, Meters(state.sigmaM)))
      lastNavMode = state.navMode
    }
    return state
  }

}
