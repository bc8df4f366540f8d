package ua.zalneria.core.radio

import ua.zalneria.core.geo.Geo
import ua.zalneria.core.geo.LocalFrame
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Estimates an emitter position from range samples taken at known positions,
 * using Gauss–Newton least squares started from several points.
 */
object RttSolver {

    /**
     * Returns null with fewer than [minSamples] samples, an RMS residual above 4 m,
     * or bearings to the solution spanning less than 60°.
     */
    fun solve(samples: List<TaSample>, minSamples: Int = 6): TowerEstimate? {
        // Sample order is kept, because pts[i] pairs with samples[i] below.
        if (samples.size < minSamples) return null
        val frame = LocalFrame(samples.first().pos)
        val pts = samples.map { frame.toEnu(it.pos) }
        val mx = pts.sumOf { it[0] } / pts.size
        val my = pts.sumOf { it[1] } / pts.size
        var sxx = 0.0; var sxy = 0.0; var syy = 0.0
        for (p in pts) {
            val dx = p[0] - mx; val dy = p[1] - my
            sxx += dx * dx; sxy += dx * dy; syy += dy * dy
        }
        // Principal axis of the sample track, as an angle from east; (dX, dY) is the unit vector
        // perpendicular to it.
        val axis = atan2(2 * sxy, sxx - syy) * 0.5
        val dX = -sin(axis); val dY = cos(axis)

        // Start on either side of the sample track and at its centroid,
        // since ranges from near-collinear points are mirror-ambiguous.
        val r0 = samples.sumOf { it.rangeM } / samples.size

        var best: Triple<Double, Double, Double>? = null
        for (side in listOf(-1.0, 1.0, 0.0)) {
            // Side starts sit 0.7 × mean range off the track.
            var x = mx + side * dX * r0 * 0.7
            var y = my + side * dY * r0 * 0.7
            // Runs a fixed 40 Gauss–Newton steps with no convergence test.
            repeat(40) {
                var a11 = 0.0; var a22 = 0.0; var a12 = 0.0; var b1 = 0.0; var b2 = 0.0
                var i = 0
                for (pt in pts) {
                    val dx = x - pt[0]; val dy = y - pt[1]
                    var r = hypot(dx, dy)
                    // The 0.5 m floor avoids dividing by zero when the estimate lands on a sample
                    // point.
                    if (r < 0.5) r = 0.5
                    val ux = dx / r; val uy = dy / r
                    val res = samples[i].rangeM - r
                    a11 += ux * ux; a12 += ux * uy; a22 += uy * uy
                    b1 += ux * res; b2 += uy * res
                    i++
                }
                val det = a11 * a22 - a12 * a12
                // Skip the step when the normal equations are singular.
                if (abs(det) < 1e-09) return@repeat
                // Cramer's rule solves the 2×2 normal equations for the step.
                x += (a22 * b1 - a12 * b2) / det
                y += (a11 * b2 - a12 * b1) / det
            }
            val sumSq = pts.indices.sumOf { i ->
                val res = samples[i].rangeM - hypot(x - pts[i][0], y - pts[i][1])
                res * res
            }
            val rms = sqrt(sumSq / pts.size)
            // Keeps the lowest-RMS start; on a tie, the earlier start wins.
            if (best == null || rms < best.third) best = Triple(x, y, rms)
        }
        best ?: return null
        val (ex, ey, rms) = best

        // Compass bearing from each sample position to the solution.
        val bearings = pts.map { atan2(ex - it[0], ey - it[1]) }
        var maxDiff = 0.0
        for (a in bearings) for (b in bearings) maxDiff = max(maxDiff, abs(Geo.wrapPi(a - b)))
        // Reject poor fits and weak bearing geometry.
        if (rms > 4.0 || maxDiff < Math.toRadians(60.0)) return null

        // Example: an RMS of 2 m gives σ = 4 m. The largest accepted RMS of 4 m gives 7 m.
        val sigma = 1.0 + 1.5 * rms
        return TowerEstimate(frame.fromEnu(ex, ey), sigma, samples.size, rms)
    }
}
