package ua.zalneria.nav.engine

import ua.zalneria.core.geo.Geo
import ua.zalneria.core.geo.LatLon
import ua.zalneria.core.integrity.GnssIntegrity
import ua.zalneria.core.route.ManeuverType
import kotlin.math.abs
import kotlin.math.max

/**
 * Turns each navigation tick into voice cues: turn announcements (EARLY / REPEAT / NOW),
 * arrival, reroute and GNSS spoofing alerts. Which turn cues were already spoken for a
 * maneuver is latched in [Seen.mask] using the B_* bits.
 */
class VoicePlanner {

    class Seen(
        val type: ManeuverType,
        val pos: LatLon?,
        val atM: Double,
        /** Route object the maneuver was last matched on. */
        var route: Any?,
        /** Index of the maneuver within that route. */
        var idx: Int,
        var mask: Int = 0,
        var road: VoiceRoad? = null,
        /** Time of the last EARLY/REPEAT cue for this maneuver. */
        var earlyT: Long = Long.MIN_VALUE / 2
    )

    private var route: Any? = null
    private var cur: Seen? = null
    private val recent = ArrayDeque<Seen>()
    private var arrivedFor: Any? = null
    private var arrivedSaid = false
    private var lastReroute = -1
    /**
     * Half of Long.MIN_VALUE lets i.t minus this value not overflow while the first gap check
     * passes.
     */
    private var rerouteSaidT = Long.MIN_VALUE / 2
    private var arrived = false
    /**
     * Starts true so the first spoofing warning is not held back by the 2-minute gap.
     */
    private var backSaidSinceSpoof = true
    private var spoofSaidT = Long.MIN_VALUE / 2

    private var spoofActive = false
    private var spoofAnnounced = false
    private var trustedSince: Long? = null
    var onSilent: ((String) -> Unit)? = null
    private var silentFor: Any? = null

    private fun seenFor(i: VoiceInput, idx: Int, m: VoiceManeuver): Seen {
        // Lookup order is the current maneuver, then the recent list, then the current one matched
        // by type and place on a new route; otherwise a fresh Seen.
        cur?.takeIf { it.route === i.route && it.idx == idx }?.let { return it }
        recent.firstOrNull { it.route === i.route && it.idx == idx }?.let { cur = it; return it }
        // The same maneuver carried over to a new route keeps its latches.
        cur?.takeIf { it.route !== i.route && it.type == m.type && when {
            it.pos != null && m.pos != null -> Geo.distance(it.pos, m.pos) <= 30.0
            else -> abs(it.atM - m.atM) < 1.0
        } }?.let {
            it.route = i.route; it.idx = idx; return it
        }
        return Seen(m.type, m.pos, m.atM, i.route, idx).also {
            cur = it
            recent.addFirst(it)
            // Only the last few maneuvers are remembered.
            while (recent.size > 3) recent.removeLast()
        }
    }

    private fun turn(i: VoiceInput): VoiceCue? {
        // Skip maneuvers that are never spoken.
        var idx = i.nextIdx
        while (idx in i.maneuvers.indices && !voiceSpeaks(i.maneuvers[idx].type)) idx++
        val t = i.maneuvers.getOrNull(idx) ?: return null
        // Negative sigma counts as 0, and NaN or infinite sigma as unknown, which always silences
        // turn cues below.
        val sigma = i.sigmaM.let { if (it.isFinite()) max(it, 0.0) else Double.POSITIVE_INFINITY }
        // Position too uncertain: stay silent, and report it once per maneuver when it is within early range.
        if (sigma > 300.0) {
            val key = Pair(i.route, idx)
            // Pair compares by equals, so the report repeats only when the route or the index
            // changes.
            if (key != silentFor) {
                val dist = t.atM - i.alongM
                if (dist <= voiceEarlyM(t.road ?: VoiceRoad.CITY)) {
                    silentFor = key
                    onSilent?.invoke("мовчу про ${t.type}: σ ${if (sigma.isFinite()) "%.0f м".format(sigma) else "∞"}")
                }
            }
            return null
        }
        // st is the widened position error, e.g. sigma 20 m gives st 49 m.
        val st = sigma * 2.45
        val dist = t.atM - i.alongM
        // Maneuver already passed.
        if (dist < -10.0) return null
        // Missing, non-finite or non-positive speed counts as 0, so the thresholds fall back to
        // their minimums.
        val speed = i.speedMps?.takeIf { it.isFinite() && it > 0.0 } ?: 0.0
        val seen = seenFor(i, idx, t)
        // The road class is fixed once it is known from the maneuver or the maneuver is close.
        var road = seen.road ?: t.road ?: if (speed >= 70 / 3.6) VoiceRoad.HIGHWAY else VoiceRoad.CITY
        if (dist <= 2000.0 || t.road != null) seen.road = road
        val hw = road == VoiceRoad.HIGHWAY
        val near: Double = when (road) {
            VoiceRoad.HIGHWAY -> max(200.0, speed * 15.0)
            VoiceRoad.RURAL -> max(100.0, speed * 9.0)
            VoiceRoad.CITY -> max(80.0, speed * 6.0)
        }
        // With a small position error the NOW threshold is not widened by it.
        val tight = st <= (if (hw) 60.0 else 30.0)
        // Example: city at 10 m/s gives near = max(80, 60) = 80; st 49 is above the 30 m limit, so
        // nowThr is 129 m.
        val nowThr = near + (if (tight) 0.0 else st)
        val early = dist <= voiceEarlyM(road)
        val repeat = hw && dist <= 600.0
        val stage = when {
            dist <= nowThr -> VoiceStage.NOW
            repeat -> VoiceStage.REPEAT
            early -> VoiceStage.EARLY
            else -> return null
        }
        if (stage != VoiceStage.NOW) {
            // Too close to the NOW point to fit an advance cue.
            if (dist - nowThr < max(30.0, speed * 4.0)) return null
            val bit = if (stage == VoiceStage.EARLY) B_EARLY else B_REPEAT
            // An advance cue is not given once it or any later cue was spoken.
            val later = (if (stage == VoiceStage.EARLY) B_REPEAT else 0) or B_NEAR or B_EXACT or B_NOWDIST
            // Bits are only ever added, so each stage is spoken at most once for the same
            // maneuver.
            if ((bit or later) and seen.mask != 0) return null
            seen.mask = seen.mask or bit
            seen.earlyT = i.t
            // The distance is spoken only when the position error is small relative to it.
            return VoiceCue.Turn(t.type, stage, if (st < dist * 0.25) voiceRoundM(dist) else null, exit = t.exit)
        }
        if (t.type == ManeuverType.ARRIVE) return null
        if (tight) {
            // Once EXACT was spoken, or NEAR was spoken and the point is passed, nothing more is
            // said here.
            if (seen.mask and B_EXACT != 0 || (seen.mask and B_NEAR != 0 && dist <= 0.0)) return null
            if (dist > 150.0) {
                // Still far: one NOW cue with a distance, not too soon after the advance cue.
                if (seen.mask and B_NOWDIST != 0 || i.t - seen.earlyT < 10_000L) return null
                seen.mask = seen.mask or B_NOWDIST
                return VoiceCue.Turn(t.type, VoiceStage.NOW, voiceRoundM(dist), exit = t.exit)
            }
            seen.mask = seen.mask or B_EXACT
            // Mention the following maneuver when it comes right after this one.
            val s = i.maneuvers.getOrNull(idx + 1)
            return VoiceCue.Turn(t.type, VoiceStage.NOW, null, exit = t.exit,
                then = s?.takeIf { s.atM - t.atM < 150.0 && voiceSpeaks(it.type) }?.type)
        }
        if (seen.mask and (B_NEAR or B_EXACT) != 0) return null
        seen.mask = seen.mask or B_NEAR
        return VoiceCue.Turn(t.type, VoiceStage.NOW, null, true, t.exit)
    }

    fun step(i: VoiceInput): List<VoiceCue> {
        val out = ArrayList<VoiceCue>(3)
        if (!i.navigating) {
            if (route != null) out += VoiceCue.Flush
            route = null; cur = null
            recent.clear()
            arrived = false; arrivedSaid = false; arrivedFor = null
            // Reroutes counted while not navigating are absorbed here, so they are not announced
            // on resume.
            lastReroute = i.rerouteCount
            alerts(i, out)
            return out
        }
        // Without a route only the alerts are evaluated.
        if (i.route == null) { alerts(i, out); return out }

        // Routes are compared by identity, so a new route object with the same content still
        // counts as a new route and flushes.
        if (i.route !== route) {
            if (route != null) out += VoiceCue.Flush
            // A reroute is announced only when moving and at most once per 2 minutes.
            if (route != null && i.rerouteCount != lastReroute
                && i.t - rerouteSaidT >= 120_000L && (i.speedMps ?: 0.0) >= 1.5
            ) { out += VoiceCue.Reroute; rerouteSaidT = i.t }
            route = i.route
            lastReroute = i.rerouteCount
        }
        // Arrival is spoken once per destination.
        if (i.dest !== arrivedFor) { arrivedFor = i.dest; arrivedSaid = false }
        arrived = i.arrived
        if (arrived && !arrivedSaid) { arrivedSaid = true; out += VoiceCue.Arrived }

        // If the cues so far include Flush, the turn cue is inserted right after it; otherwise it
        // is inserted at the front of the list.
        if (!arrived) turn(i)?.let { out.add(out.indexOf(VoiceCue.Flush) + 1, it) }
        alerts(i, out)

        return out
    }

    /**
     * GNSS spoofing alerts. Spoofing ends only after 15 s of continuous trusted fixes;
     * the recovery is announced only if the spoofing was.
     */
    private fun alerts(i: VoiceInput, out: MutableList<VoiceCue>) {
        val integrity = i.integrity ?: return
        when (integrity) {
            GnssIntegrity.SUSPICIOUS -> { spoofActive = true; trustedSince = null }
            GnssIntegrity.TRUSTED -> {
                // The first trusted fix after any other state starts the 15 s window.
                val since = trustedSince ?: i.t.also { trustedSince = it }
                if (spoofActive && i.t - since >= 15_000L) {
                    spoofActive = false
                    // Setting backSaidSinceSpoof lets the next spoofing be warned about at once.
                    if (spoofAnnounced && i.navigating) { out += VoiceCue.GpsBack; backSaidSinceSpoof = true }
                    spoofAnnounced = false
                }
            }
            else -> trustedSince = null
        }
        // Without a recovery in between, the warning is repeated at most once per 2 minutes.
        if (spoofActive && !spoofAnnounced && i.navigating
            && (backSaidSinceSpoof || i.t - spoofSaidT >= 120_000L)) {
            out += VoiceCue.Spoof
            spoofAnnounced = true; backSaidSinceSpoof = false; spoofSaidT = i.t
        }
    }

    private companion object {
        const val B_EARLY = 1
        const val B_REPEAT = 2
        const val B_NEAR = 4
        const val B_EXACT = 8
        const val B_NOWDIST = 16
    }
}
