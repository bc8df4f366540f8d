package ua.zalneria.core.route

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt
import ua.zalneria.core.model.AlongTrackFix
import ua.zalneria.core.model.Measurement
import ua.zalneria.core.model.SpeedObs

/**
 * Learned memory of the road. Two mechanisms.
 *
 * 1) Speed prior. While the fix is trusted, a running mean/variance of the speed is kept per edge
 * and 3-hour bucket; without a trusted fix it is offered as a speed hint, at most once per 5 s.
 *
 * 2) Roughness fingerprint. On each tick, roughness and magnitude features are stored in bins by
 * offset along the edge. Without a trusted fix, the recent history is slid along the edge and
 * correlated with the saved profile for this direction; a clear best shift becomes an along-track fix.
 */
class RoadMemory(private val g: RoadGraph) {

    class Speed(var mean: Double, var m2: Double, var n: Int)
    class Bin(var rough: Double, var mag: Double, var n: Int)

    private val speeds = HashMap<Int, Speed>()     // edge*8+bucket
    private val sigs = HashMap<Long, Bin>()           // (edge*2+dir) shl 20 | offset/BIN
    private var dirty = false

    // current history for fingerprint on the current edge and direction
    private var curKey = -1
    private val seq = ArrayList<DoubleArray>()     // (offset, rough, mag)
    private var lastFixT = Long.MIN_VALUE / 2
    private var lastSpeedHintT = Long.MIN_VALUE / 2

    /**
     * A missing file leaves memory empty. Any read error is swallowed, so entries read before the
     * error stay loaded.
     */
    fun load(f: File) {
        if (!f.exists()) return
        runCatching {
            DataInputStream(BufferedInputStream(FileInputStream(f), 8192)).use { d ->
                if (d.readInt() != MAGIC || d.readInt() != g.vertexCount || d.readInt() != g.edgeCount) return
                repeat(d.readInt()) { speeds[d.readInt()] = Speed(d.readFloat().toDouble(), d.readFloat().toDouble(), d.readInt()) }
                repeat(d.readInt()) { sigs[d.readLong()] = Bin(d.readFloat().toDouble(), d.readFloat().toDouble(), d.readInt()) }
            }
        }
    }

    @Throws(IOException::class)
    fun save(f: File) {
        // dirty is cleared only after a full write, so a write that throws leaves the data pending
        // for the next save.
        if (!dirty) return
        DataOutputStream(BufferedOutputStream(FileOutputStream(f), 8192)).use { d ->
            d.writeInt(MAGIC); d.writeInt(g.vertexCount); d.writeInt(g.edgeCount)
            d.writeInt(speeds.size)
            // Values are stored as floats, so a reload loses some precision.
            speeds.forEach { (k, s) -> d.writeInt(k); d.writeFloat(s.mean.toFloat()); d.writeFloat(s.m2.toFloat()); d.writeInt(s.n) }
            d.writeInt(sigs.size)
            sigs.forEach { (k, s) -> d.writeLong(k); d.writeFloat(s.rough.toFloat()); d.writeFloat(s.mag.toFloat()); d.writeInt(s.n) }
        }
        dirty = false
    }

    fun learnedTimeS(edge: Int, hour: Int): Double? {
        val s = speeds[edge * 8 + bucket(hour)] ?: return null
        // Needs at least 3 samples and a mean above 1 m/s. Example: a 500 m edge at a mean of 10
        // m/s gives 50 s.
        return if (s.n >= 3 && s.mean > 1.0) g.edgeLengthM(edge) / s.mean else null
    }

    /**
     * Three-hour buckets 0..7, so edge*8+bucket is unique per edge. Example: edge 10 at hour 14
     * gives key 84.
     */
    private fun bucket(hour: Int) = (hour / 3).coerceIn(0, 7)
    private fun along(c: RoadCandidate) =
        if (c.dir == 0) g.offsetOnEdge(c.edge, c.point) else g.edgeLengthM(c.edge) - g.offsetOnEdge(c.edge, c.point)

    var lastDebug: String = ""
        private set
    val signatureBins get() = sigs.size
    val speedCount get() = speeds.size

    /**
     * One tick. With a trusted fix, learns the speed and the fingerprint; otherwise gives
     * a learned speed hint and, when the fingerprint matches, an along-track fix.
     */
    fun step(
        now: Long, hour: Int, c: RoadCandidate, edgeSpeed: Double?,
        rough: Double?, mag: Double?, trustedFix: Boolean
    ): List<Measurement> {
        val out = ArrayList<Measurement>()
        val key = c.edge * 2 + c.dir
        val along = along(c)
        // History belongs to one edge and direction only. Its offsets are not comparable across
        // edges.
        if (key != curKey) { seq.clear(); curKey = key }
        if (rough != null && mag != null) {
            seq.add(doubleArrayOf(along, rough, mag))
            // Keeps only the latest 40 samples.
            while (seq.size > 40) seq.removeAt(0)
        }

        if (trustedFix) {
            // Learn: running speed mean/variance (needs real speed, not 0 at a stop),
            // the fingerprint into the bin at the current offset.
            if (edgeSpeed != null && edgeSpeed > 1.0) {
                val sk = c.edge * 8 + bucket(hour)
                val s = speeds.getOrPut(sk) { Speed(0.0, 0.0, 0) }
                // Welford update: m2 accumulates the squared deviations, so the variance is
                // m2/(n-1).
                s.n += 1; val d = edgeSpeed - s.mean; s.mean += d / s.n; s.m2 += d * (edgeSpeed - s.mean)
                dirty = true
            }
            if (rough != null && mag != null) {
                // The bin index is clamped to 20 bits so it cannot spill into the edge/direction
                // part of the key.
                val bk = (key.toLong() shl 20) or ((along / BIN).toLong().coerceIn(0L, (1L shl 20) - 1))
                val b = sigs.getOrPut(bk) { Bin(0.0, 0.0, 0) }
                b.n += 1; b.rough += (rough - b.rough) / b.n; b.mag += (mag - b.mag) / b.n
                dirty = true
            }
            return out
        }

        // No trusted fix: hint the learned speed for this hour, or for the hour 12 h away.
        val sk = c.edge * 8 + bucket(hour)
        // Falls back to the bucket 12 h away when this hour has no entry.
        val learned = speeds[sk] ?: speeds[c.edge * 8 + bucket((hour + 12) % 24)]
        if (learned != null && learned.n >= 3 && now - lastSpeedHintT > 5000) {
            val sd = if (learned.n > 1) sqrt(learned.m2 / (learned.n - 1)) else 3.0
            // The reported spread is at least 2.5 and at least 35% of the mean. Example: mean 20,
            // sd 3 gives 7.
            out.add(SpeedObs(now, learned.mean, max(2.5, max(sd, 0.35 * learned.mean))))
            lastSpeedHintT = now
        }

        // Fingerprint: enough history over a real stretch, and not too soon after the last fix
        if (seq.size >= 12 && seq.last()[0] - seq.first()[0] > MAX_SHIFT && now - lastFixT > 15000) {
            fingerprint(key)?.let { (bestShift, bestCorr) ->
                out.add(AlongTrackFix(now, c.point, c.bearingRad, bestShift, 15.0))
                lastFixT = now
                lastDebug = "отпечаток: сдвиг ${"%.0f".format(bestShift)} м, корреляция ${"%.2f".format(bestCorr)}"
                // Clearing the history means the next fix must be built from fresh samples.
                seq.clear()
            }
        }
        return out
    }

    /**
     * Slides the shift from -MAX_SHIFT to +MAX_SHIFT in 5 m steps and takes the mean Pearson
     * correlation of roughness and magnitude against the saved profile for this direction. Takes
     * the argmax; a fix only if the correlation is high in absolute terms and clearly above every
     * shift at least 30 m away.
     */
    private fun fingerprint(dirKey: Int): Pair<Double, Double>? {
        val cands = ArrayList<Pair<Double, Double>>()
        var shift = -MAX_SHIFT
        while (shift <= MAX_SHIFT) {
            val xa = ArrayList<Double>(); val xb = ArrayList<Double>()
            val ya = ArrayList<Double>(); val yb = ArrayList<Double>()
            for (h in seq) {
                // Offsets with no saved bin are skipped, so each shift is compared only where the
                // profile exists.
                val profile = profileAt(dirKey, h[0] + shift) ?: continue
                xa += h[1]; xb += profile.rough
                ya += h[2]; yb += profile.mag
            }
            // A shift needs at least 10 matched bins, or its correlation is not counted.
            if (xa.size >= 10) {
                val corr = (pearson(xa, xb) + pearson(ya, yb)) / 2
                cands += shift to corr
            }
            shift += 5.0
        }
        val best = cands.maxByOrNull { it.second } ?: return null
        // With no shift 30 m or more away from the best, the runner-up defaults to -1. Example:
        // best 0.72 against runner-up 0.50 passes.
        val runnerUp = cands.filter { abs(it.first - best.first) >= 30 }.maxOfOrNull { it.second } ?: -1.0
        lastDebug = "отпечаток: лучший ${"%.0f".format(best.first)} м (${"%.2f".format(best.second)}), второй ${"%.2f".format(runnerUp)}"
        // High and clearly peaked: on a uniform road the texture is flat and any shift matches.
        return if (best.second > 0.60 && best.second - runnerUp > 0.15) best else null
    }

    private fun pearson(xs: List<Double>, ys: List<Double>): Double {
        val mx = xs.average(); val my = ys.average()
        var sxy = 0.0; var sxx = 0.0; var syy = 0.0
        for (i in xs.indices) { val dx = xs[i] - mx; val dy = ys[i] - my; sxy += dx * dy; sxx += dx * dx; syy += dy * dy }
        // A flat series has no defined correlation and scores 0.
        return if (sxx < 1e-9 || syy < 1e-9) 0.0 else sxy / sqrt(sxx * syy)
    }

    private fun profileAt(dirKey: Int, off: Double): Bin? {
        if (off < 0) return null
        // A bin with only one sample is ignored.
        return sigs[(dirKey.toLong() shl 20) or (off / BIN).toLong()]?.takeIf { it.n >= 2 }
    }

    companion object {
        private const val MAGIC = 0x524D454D
        const val BIN = 10.0
        const val MAX_SHIFT = 100.0
    }
}
