package ua.zalneria.core.radio

import java.util.LinkedHashMap

import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

import ua.zalneria.core.geo.Geo
import ua.zalneria.core.geo.LatLon
import ua.zalneria.core.geo.LocalFrame
import ua.zalneria.core.model.RadioKind

/**
 * Folds one observation into an emitter's learned estimate.
 *
 * The estimate is a weighted centroid: a stronger signal and a more accurate fix pull the mean
 * towards the position of the reading. Alongside the position it tracks visits (distinct moving
 * sessions), whether the emitter was ever seen at rest, and whether it looks like a mobile hotspot.
 */
object EmitterLearning {
    /** Gap between wall-clock hour buckets beyond which a moving sighting counts as a new visit. */
    const val VISIT_GAP_MS = 10_800_000L // 3h

    /** Worst fix accuracy at which a fast reading may mark a network mobile. */
    const val MOBILE_MAX_ACC_M = 15.0
    const val MOVING_MPS = 15.0 * 1000.0 / 3600.0 // 15 km/h, in m/s

    /** Below this speed the reading counts as parked. */
    const val PARKED_MPS = 5.0 * 1000.0 / 3600.0 // 5 km/h
    const val MOVED_M = 400.0

    /** Visits at which a network flagged mobile loses the flag again. */
    const val MOBILE_CLEAR_VISITS = 3
    const val MOBILE_RUN_GAP_MS = 120_000L
    const val MOBILE_RUN_MIN_N = 3
    const val MOBILE_RUN_M = 2000.0

    class Run(var startT: Long, var startLat: Double, var startLon: Double,
              var lastT: Long, var n: Int)

    // Per-network runs of consecutive readings, bounded to the most recently used 4000 networks.
    private val runs = object : LinkedHashMap<String, Run>(256, 0.75f, true) {
        /**
         * The map is access-ordered, so going past 4000 drops the run of the least recently used
         * network.
         */
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Run>?): Boolean = size > 4000
    }

    fun signalWeight(rssiDbm: Int): Double {
        // Clamped so -100 dBm or weaker weighs 1 and -30 dBm or stronger 10^3.5 ≈ 3162; every 20
        // dB is a factor of 10.
        val dbm = (rssiDbm + 100).coerceIn(0, 70)
        return 10.0.pow(dbm / 20.0)
    }

    /**
     * Extends the network's current run, or starts a new one when the gap is too long. True once the run
     * has at least [MOBILE_RUN_MIN_N] readings and has carried the network [MOBILE_RUN_M] from its start.
     */
    private fun ridesAlong(key: String, at: LatLon, timeMs: Long): Boolean = synchronized(runs) {
        val run = runs[key]
        // An out-of-order or late reading restarts the run, so the first reading of a run never
        // qualifies.
        if (run == null || timeMs < run.lastT || timeMs - run.lastT > MOBILE_RUN_GAP_MS) {
            runs[key] = Run(timeMs, at.lat, at.lon, timeMs, 1)
            return false
        }
        run.lastT = timeMs
        run.n++
        run.n >= MOBILE_RUN_MIN_N &&
            Geo.distance(LatLon(run.startLat, run.startLon), at) >= MOBILE_RUN_M
    }

    /** Clears all tracked runs. */
    fun forgetRuns() = synchronized(runs) { runs.clear() }

    /**
     * Folds one observation into a running estimate. Returns the updated [EmitterStats]; pass null for the
     * first sighting of an emitter. [observedMs] is the reading's time; [observedWallMs] is the GPS fix
     * time in ms (0 when unknown) and is what visit bucketing reads.
     */
    fun update(
        prior: EmitterStats?,
        obs: RadioObservation,
        at: LatLon,
        accuracyM: Double,
        observedMs: Long,
        observedWallMs: Long = 0L,
        observedSpeedMps: Double? = null,
    ): EmitterStats {
        val learned = learn(prior, obs, at, accuracyM, observedMs, observedWallMs, observedSpeedMps)

        if (obs.kind != RadioKind.WIFI) return learned

        // A network heard at speed, with an accurate fix, across a long run travels with us.
        if (observedSpeedMps != null && observedSpeedMps >= MOVING_MPS && accuracyM <= MOBILE_MAX_ACC_M &&
            ridesAlong(obs.key, at, observedMs)
        ) {
            // Visits drop to 1, so the flag holds until MOBILE_CLEAR_VISITS fresh visits. The run
            // only grows on fast, accurate readings, because the checks short-circuit.
            return learned.copy(visits = 1, mobile = true)
        }
        // A network flagged mobile keeps the flag until it has been seen on enough visits.
        if (prior?.mobile == true)
            return learned.copy(mobile = learned.visits < MOBILE_CLEAR_VISITS)
        return learned
    }

    /** Combines two independent estimates of the same emitter into one. */
    fun merge(a: EmitterStats, b: EmitterStats): EmitterStats {
        // An estimate with no weight adds no position; only its imported range and mobile flag
        // carry over.
        if (a.sumW <= 0.0) return b.copy(importedRangeM = a.importedRangeM ?: b.importedRangeM,
            sharedN = b.n, mobile = a.mobile || b.mobile)
        if (b.sumW <= 0.0) return a.copy(importedRangeM = a.importedRangeM ?: b.importedRangeM,
            mobile = a.mobile || b.mobile)

        val frame = LocalFrame(a.center)
        val p1 = frame.toEnu(b.center)

        val total = a.sumW + b.sumW
        // Each side pulls by its weight share: with equal weights and b 100 m east, the centre
        // lands 50 m east and m2 gains 1 × 1 × 100² / 2 = 5000.
        val ew = (b.sumW * p1[0]) / total
        val nz = (b.sumW * p1[1]) / total
        val pz = frame.fromEnu(ew, nz)
        // Weighted spread of both, plus the spread between the two centres.
        val m2 = a.m2 + b.m2 + b.sumW * (a.sumW * (p1[1] * p1[1] + p1[0] * p1[0])) / total

        return a.copy(
            n = a.n + b.n,
            sumW = total,
            meanLat = pz.lat,
            meanLon = pz.lon,
            m2 = m2,
            firstSeen = min(a.firstSeen, b.firstSeen),
            lastSeen = max(a.lastSeen, b.lastSeen),
            importedRangeM = a.importedRangeM ?: b.importedRangeM,
            sharedN = a.sharedN + b.n,
            mobile = a.mobile || b.mobile,
        )
    }

    private fun learn(
        prior: EmitterStats?,
        obs: RadioObservation,
        at: LatLon,
        accuracyM: Double,
        observedMs: Long,
        observedWallMs: Long,
        observedSpeedMps: Double?,
    ): EmitterStats {
        // Example: -70 dBm at 10 m accuracy gives 31.6 / 100 * 100 = 31.6; accuracy better than 3
        // m is treated as 3 m.
        val w = signalWeight(obs.rssiDbm) / max(accuracyM, 3.0).pow(2) * 100.0 // scaled for readability
        // Session bucketing needs a real GPS timestamp; without one (0) the reading is not bucketed.
        val moved = observedWallMs > 0 && observedSpeedMps != null && observedSpeedMps >= MOVING_MPS
        // Unknown speed counts as at rest but never as moving; between 5 and 15 km/h a reading is
        // neither.
        val atRest = observedSpeedMps == null || observedSpeedMps < PARKED_MPS
        val moving = observedSpeedMps != null && observedSpeedMps >= MOVING_MPS
        // Start of the wall-clock hour of a moving reading, 0 otherwise.
        val nowBucket = if (moved) observedWallMs - observedWallMs % 3_600_000L else 0L
        // && binds tighter than ||, so an imported entry with no readings of its own is replaced,
        // keeping only its range.
        if (prior == null || prior.importedRangeM != null && prior.n == 0) {
            return EmitterStats(
                key = obs.key,
                kind = obs.kind,
                n = 1,
                sumW = w,
                meanLat = at.lat,
                meanLon = at.lon,
                m2 = 0.0,
                firstSeen = observedMs,
                lastSeen = observedMs,
                importedRangeM = prior?.importedRangeM,
                visits = 1,
                seenWall = nowBucket,
                parked = atRest,
                movingN = if (moving) 1 else 0,
            )
        }

        val frame = LocalFrame(prior.center)
        val point = frame.toEnu(at)

        // A Wi-Fi reading more than MOVED_M from the learned centre starts a fresh estimate.
        if (obs.kind == RadioKind.WIFI && prior.n > 0) {
            val dx = point[0]
            val dy = point[1]
            val distanceM2 = dx * dx + dy * dy
            // Compares squared metres against 400² so no square root is needed. The fresh estimate
            // drops any imported range.
            if (distanceM2 > MOVED_M * MOVED_M) {
                return EmitterStats(
                    key = obs.key,
                    kind = obs.kind,
                    n = 1,
                    sumW = w,
                    meanLat = at.lat,
                    meanLon = at.lon,
                    m2 = 0.0,
                    firstSeen = observedMs,
                    lastSeen = observedMs,
                    importedRangeM = null,
                    visits = 1,
                    seenWall = nowBucket,
                    parked = prior.parked || atRest,
                    movingN = if (moving) 1 else 0,
                )
            }
        }

        val wPlus = prior.sumW + w
        val ew = (point[0] * w) / wPlus
        val nz = (point[1] * w) / wPlus
        val pz = frame.fromEnu(ew, nz)
        // Incremental update in the old centre's frame: prior sumW 3, w 1, a reading 40 m east
        // moves the centre 10 m and adds 1 × 30 × 40 = 1200 to m2.
        val m2 = prior.m2 + w * ((point[1] - nz) * point[1] + (point[0] - ew) * point[0])

        // A moving reading in an hour bucket more than VISIT_GAP_MS after the last one is a new visit.
        val visits = if (moved && prior.seenWall > 0L && nowBucket - prior.seenWall > VISIT_GAP_MS)
            // Both buckets must be known and the gap is strict: 10:00 then 13:00 is one visit,
            // 10:00 then 14:00 is two.
            prior.visits + 1 else prior.visits
        val seenWall = if (moved) nowBucket else prior.seenWall

        return prior.copy(
            n = prior.n + 1,
            sumW = wPlus,
            meanLat = pz.lat,
            meanLon = pz.lon,
            m2 = m2,
            lastSeen = observedMs,
            visits = visits,
            seenWall = seenWall,
            // Sticky: once seen at rest, the emitter stays marked parked.
            parked = prior.parked || atRest,
            movingN = prior.movingN + if (moving) 1 else 0,
        )
    }
}
