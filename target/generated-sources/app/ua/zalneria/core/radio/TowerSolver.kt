package ua.zalneria.core.radio

import ua.zalneria.core.geo.LocalFrame
import kotlin.math.atan2
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Multilaterate a tower from TA samples — distances alone, no bearings
 * (TA carries no direction). A range ring puts the tower on a circle
 * around each fix; the intersection of the rings IS the estimate, and
 * `solve` returns it only when the geometry actually pins it down.
 */
object TowerSolver {

    /** One unit of LTE TA, metres. */
    const val LTE_STEP_M = 78.12

    /**
     * Unweighted least squares on the range residuals, 2-parameter
     * Gauss-Newton in a local planar frame. Null with fewer than
     * [minSamples] samples or when the fit is poorly constrained.
     */
    fun solve(
        samples: List<TaSample>,
        minSamples: Int = 8,
    ): TowerEstimate? {
        if (samples.size < minSamples) return null
        val frame = LocalFrame(samples.first().pos)
        val pts = samples.map { frame.toEnu(it.pos) }
        var x = pts.map { it[0] }.average()
        var y = pts.map { it[1] }.average()

        // 30 Gauss-Newton steps starting from the centroid of the fixes.
        repeat(30) {
            var aa = 0.0; var ab = 0.0; var bb = 0.0
            var ga = 0.0; var gb = 0.0
            for (i in pts.indices) {
                val dx = x - pts[i][0]; val dy = y - pts[i][1]
                val d = sqrt(dx * dx + dy * dy).coerceAtLeast(1.0)
                val r = samples[i].rangeM - d
                val bx = dx / d; val by = dy / d
                aa += bx * bx; ab += bx * by; bb += by * by
                ga += bx * r; gb += by * r
            }
            val det = aa * bb - ab * ab
            if (det < 1e-6) return null
            x += (bb * ga - ab * gb) / det
            y += (aa * gb - ab * ga) / det
        }

        // Covariance at the solution: inflate by the real residual rms.
        var aa = 0.0; var ab = 0.0; var bb = 0.0; var rss = 0.0
        val bearings = ArrayList<Double>()
        for (i in pts.indices) {
            val dx = x - pts[i][0]; val dy = y - pts[i][1]
            val dx2 = dx * dx; val dy2 = dy * dy
            val d = sqrt(dx2 + dy2).coerceAtLeast(1.0)
            val r = samples[i].rangeM - d
            val d2 = d * d
            aa += dx2 / d2; ab += dx * dy / d2; bb += dy2 / d2
            // Bearing of this fix as seen from the tower (atan2 of east/north).
            bearings.add(atan2(-dx, -dy))
            rss += r * r
        }
        val rms = sqrt(rss / pts.size)
        val det = aa * bb - ab * ab
        if (det < 1e-3) return null
        val sigma = sqrt((aa + bb) / det / 2) * rms

        // Reject a poor fit, a large uncertainty or fixes that cover
        // less than 90° around the tower.
        val spread = angularSpread(bearings)
        if (rms > 150.0 || sigma > 200.0 || spread < Math.toRadians(90.0)) return null
        return TowerEstimate(frame.fromEnu(x, y), sigma, samples.size, rms)
    }

    /** Arc covered by the bearings: 2π minus the largest gap between
     *  the sorted bearings. */
    private fun angularSpread(bearings: List<Double>): Double {
        if (bearings.size < 2) return 0.0
        val sorted = bearings.map { ((it + 2 * Math.PI) % (2 * Math.PI)) }.sorted()
        var maxGap = sorted.first() + 2 * Math.PI - sorted.last()
        for (i in 1 until sorted.size) maxGap = max(maxGap, sorted[i] - sorted[i - 1])
        return 2 * Math.PI - maxGap
    }
}
