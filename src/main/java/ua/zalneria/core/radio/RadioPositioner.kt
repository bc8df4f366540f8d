/*
 * Estimates a position for one radio kind from a scan by looking up learned statistics for each
 * observed emitter and keeping only stationary, well-sampled (or imported-range) and tight
 * emitters. It repeatedly drops the worst outlier against a signal-weighted consensus and then
 * averages the remaining emitter positions by signal strength. Two agreeing Wi-Fi emitters instead
 * fix the position at their midpoint. The error radius mixes the emitters' weighted spread with
 * their scatter around the chosen position, with floors for each kind, for a lone cell and for the
 * Wi-Fi pair case.
 */
package ua.zalneria.core.radio

import ua.zalneria.core.geo.Geo
import ua.zalneria.core.geo.LatLon
import ua.zalneria.core.geo.LocalFrame
import ua.zalneria.core.model.RadioFix
import ua.zalneria.core.model.RadioKind
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Turns one radio scan into an up-to-date fix.
 *
 * Each visible emitter contributes its learned center. Agreement across emitters
 * shrinks the reported ambiguity.
 */
object RadioPositioner {

    fun estimate(
        now: Long,
        kind: RadioKind,
        scan: List<RadioObservation>,
        lookup: (String) -> EmitterStats?,
    ): RadioFix? {
        val p = KindParams.of(kind)
        // distinctBy keeps the first observation of each key, so a repeated emitter counts once;
        // unknown emitters vanish through mapNotNull.
        val usable = scan
            .asSequence()
            .filter { it.kind == kind && it.rssiDbm >= p.minRssi }
            .distinctBy { it.key }
            .mapNotNull { o -> lookup(o.key)?.let { Pair(o, it) } }
            .filter { (_, s) ->
                !s.mobile && (s.n >= p.minSamples || s.importedRangeM != null) && s.spreadM <= p.maxSpreadM
            }
            .toMutableList()

        if (kind == RadioKind.CELL) SharedCells.dropUnanchored(usable)
        if (usable.isEmpty()) return null

        // Discard a bad emitter whose center disagrees with the consensus.
        repeat(3) {
            // return@repeat only skips this pass; with fewer than three emitters no majority
            // exists to outvote one, and after a removal leaves two, later passes skip too.
            if (usable.size < 3) return@repeat
            val rough = weightedCenter(usable).first
            val frame = LocalFrame(rough)
            val worst = usable.maxBy { (_, s) ->
                val e = frame.toEnu(s.center)
                // Offset is scaled by the emitter's own spread, so a loose emitter far off ranks
                // below a tight one slightly off; 60 m off with 20 m spread scores 3.
                sqrt(e[0] * e[0] + e[1] * e[1]) / max(s.spreadM, p.minSigmaM)
            }
            val e = frame.toEnu(worst.second.center)
            val off = sqrt(e[0] * e[0] + e[1] * e[1])
            val scale = max(worst.second.spreadM, p.minSigmaM)
            // At most one emitter goes per pass, three in total. With spread 10 and minSigmaM 5
            // the cutoff is 3·10+2·5 = 40 m.
            if (off > 3 * scale + 2 * p.minSigmaM) usable.remove(worst)
        }

        // Signal-weighted center of the remaining emitters.
        val (center, wSum) = weightedCenter(usable)

        // Two close, tight and similarly strong Wi-Fi emitters: place the fix midway between them.
        val bracket = if (kind == RadioKind.WIFI && usable.size == 2) {
            val (o1, s1) = usable[0]
            val (o2, s2) = usable[1]
            val separationM = Geo.distance(s1.center, s2.center)
            // Both ends are inclusive, so a pair 16 m or 85 m apart qualifies.
            val spacingOk = separationM in 16.0..85.0
            val emittersOk = spacingOk && s1.spreadM <= 35.0 && s2.spreadM <= 35.0
            val signalsOk = emittersOk && min(o1.rssiDbm, o2.rssiDbm) >= -80 &&
                abs(o1.rssiDbm - o2.rssiDbm) <= 10
            if (signalsOk) WifiBracket(s1.center, s2.center) else null
        } else {
            null
        }
        val anchorPos = if (bracket != null) {
            LatLon(
                (bracket.first.lat + bracket.second.lat) / 2,
                (bracket.first.lon + bracket.second.lon) / 2,
            )
        } else {
            center
        }

        // Build the error radius from expected displacement variance.
        val frame = LocalFrame(anchorPos)
        var varMean = 0.0; var varConsensus = 0.0
        for ((o, s) in usable) {
            // Dividing by wSum from the post-removal weightedCenter makes the weights sum to 1.
            val w = EmitterLearning.signalWeight(o.rssiDbm) / wSum
            val spread = max(s.spreadM, p.minSigmaM)
            varMean += w * spread * spread
            val e = frame.toEnu(s.center)
            // varConsensus measures how far centers scatter around the final position, including
            // the pair's midpoint.
            varConsensus += w * (e[0] * e[0] + e[1] * e[1])
        }
        // Spread shrinks only once sqrt(n)/1.5 passes 1, beyond two emitters; nine emitters halve
        // it.
        val drift = sqrt(varMean) / max(1.0, sqrt(usable.size.toDouble()) / 1.5)
        var sigma = max(p.minSigmaM, sqrt(varConsensus) * 0.5 + drift)

        // A single cell has nothing to cross-check it, so report at least a cell-sized radius.
        if (kind == RadioKind.CELL && usable.size == 1) sigma = max(sigma, SINGLE_CELL_SIGMA_M)
        // The midpoint can sit anywhere between the pair, so the radius never drops below 35 m.
        if (bracket != null) sigma = max(sigma, 35.0)

        return RadioFix(
            t = now,
            pos = anchorPos,
            sigmaM = sigma,
            source = kind,
            emittersUsed = usable.size,
            provenance = usable.mapTo(LinkedHashSet()) { Provenance.id(it.second.key) },
            bracket,
            // Count emitters backed by this device's own measurements.
            ownEmitters = usable.count { (_, s) ->
                (s.importedRangeM == null && s.sharedN == 0) || s.ownN >= 3
            },
        )
    }

    const val SINGLE_CELL_SIGMA_M = 1000.0

    private fun weightedCenter(
        usable: List<Pair<RadioObservation, EmitterStats>>,
    ): Pair<LatLon, Double> {
        var wSum = 0.0; var latAcc = 0.0; var lonAcc = 0.0
        // The center averages meanLat/meanLon, while the outlier test and error radius use each
        // emitter's center.
        for ((o, s) in usable) {
            val w = EmitterLearning.signalWeight(o.rssiDbm)
            wSum += w
            latAcc += w * s.meanLat
            lonAcc += w * s.meanLon
        }
        val c = LatLon(latAcc / wSum, lonAcc / wSum)
        return c to wSum
    }

}
