package ua.zalneria.core.vision

/** Image-processing helpers working on 8-bit luminance planes. */
object Frames {
    /**
     * A bright blob: centroid in full-resolution pixels, area in downsampled cells, and the
     * fraction of its bounding box that it fills.
     */
    data class Blob(val cx: Double, val cy: Double, val area: Int, val compact: Double)

    /**
     * Finds the largest 4-connected region at or above [luminanceThreshold] on a plane
     * downsampled by 4. It is returned only when it covers less than 3% of the downsampled
     * frame and fills at least 45% of its bounding box.
     */
    fun brightBlob(y: ByteArray, w: Int, h: Int, luminanceThreshold: Int = 250): Blob? {
        val s = 4
        val sw = w / s
        val sh = h / s
        val lit = BooleanArray(sw * sh)
        for (row in 0 until sh) {
            // Only the top-left pixel of each 4×4 cell is sampled, with no averaging. A 640×480
            // plane gives 160×120 cells.
            var i = (row * s) * w
            for (x in 0 until sw) {
                // The mask turns the signed byte into 0..255 before the comparison. Without it,
                // values above 127 would read as negative and never pass.
                lit[row * sw + x] = y[i].toInt() and 0xFF >= luminanceThreshold
                i += s
            }
        }
        var best: Blob? = null
        /**
         * Sized to the whole grid, which is enough because a cell is marked seen when pushed, so
         * it is pushed at most once.
         */
        val stack = IntArray(sw * sh)
        val seen = BooleanArray(sw * sh)
        for (start in 0 until sw * sh) {
            if (!lit[start] || seen[start]) continue
            var sp = 0
            stack[sp++] = start
            seen[start] = true
            var area = 0
            var sumX = 0.0
            var sumY = 0.0
            var minX = sw
            var maxX = 0
            var minY = sh
            var maxY = 0
            while (sp > 0) {
                val p = stack[--sp]
                val px = p % sw
                val py = p / sw
                area++
                sumX += px
                sumY += py
                if (px < minX) minX = px
                if (px > maxX) maxX = px
                if (py < minY) minY = py
                if (py > maxY) maxY = py
                for ((dx, dy) in NB) {
                    val qx = px + dx
                    val qy = py + dy
                    if (qx in 0 until sw && qy in 0 until sh) {
                        val q = qy * sw + qx
                        if (lit[q] && !seen[q]) {
                            seen[q] = true
                            stack[sp++] = q
                        }
                    }
                }
            }
            val bw = maxX - minX + 1
            val bh = maxY - minY + 1
            // This is the share of the bounding box that is lit. For example, 12 cells in a 4×4
            // box give 0.75.
            val compact = area.toDouble() / (bw * bh)
            // The comparison is strict, so on equal areas the first region in row-major scan order
            // wins.
            if (best == null || area > best.area) {
                // The mean cell index times 4 gives full-resolution pixels. A mean x of 10.5
                // becomes 42.0.
                best = Blob(sumX / area * s, sumY / area * s, area, compact)
            }
        }
        val b = best ?: return null
        // Only a small, compact blob is accepted; large or elongated bright regions are rejected.
        val fraction = b.area.toDouble() / (sw * sh)
        /**
         * Only the largest region is tested, and a smaller one is never returned in its place. On
         * 160×120 cells, 3% is 576 cells.
         */
        if (fraction >= 0.03 || b.compact < 0.45) return null
        return b
    }

    private val NB = listOf(1 to 0, -1 to 0, 0 to 1, 0 to -1)

    fun sharpness(y: ByteArray, w: Int, h: Int, step: Int = 2): Double {
        // Variance of a 5-point Laplacian with arm 2: high for sharp detail, low for blur
        // or flat regions. Sampled every `step` pixels in both directions.
        var n = 0
        var sum = 0.0
        var sumSq = 0.0
        var line = 2
        // The 2-pixel margin keeps the ±2 row and column offsets inside the plane.
        while (line < h - 2) {
            var x = 2
            val row = line * w
            while (x < w - 2) {
                val c = y[row + x].toInt() and 0xFF
                val lap = (y[row + x - 2].toInt() and 0xFF) + (y[row + x + 2].toInt() and 0xFF) +
                    (y[row - 2 * w + x].toInt() and 0xFF) + (y[row + 2 * w + x].toInt() and 0xFF) -
                    4 * c
                val lapD = lap.toDouble()
                sum += lapD
                sumSq += lapD * lapD
                n++
                x += step
            }
            line += step
        }
        // n is zero when either side is 4 pixels or less.
        if (n == 0) return 0.0
        val mean = sum / n
        // This is the population variance, E[lap²] − mean².
        return sumSq / n - mean * mean
    }
}
