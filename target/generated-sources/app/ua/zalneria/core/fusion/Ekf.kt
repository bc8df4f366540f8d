package ua.zalneria.core.fusion

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import ua.zalneria.core.geo.Geo

/**
 * Extended Kalman Filter over state `[e, n, v, ψ]`:
 * - `E`, `NN`: planar east / north position;
 * - `V`: speed (never negative);
 * - `Ψ`: flight-path heading (radians, clockwise from north).
 *
 * Models:
 * - Prediction: constant-speed motion along the heading, with an optional
 *   heading increment per step.
 * - Updates: gated linear measurement models (scalar, general row, planar
 *   position).
 */
class Ekf {

    companion object {
        /**
         * Index constants for x and for the rows and columns of p.
         */
        const val N = 4
        const val E = 0
        const val NN = 1
        const val V = 2
        const val PSI = 3

        /** 99.9 % chi-square gate for one degree of freedom. */
        const val GATE_1D_999 = 10.83

        /** 99.9 % chi-square gate for two degrees of freedom. */
        const val GATE_2D_999 = 13.82

        private fun identity(): Array<DoubleArray> =
            Array(N) { i -> DoubleArray(N) { j -> if (i == j) 1.0 else 0.0 } }

        /** A · B for N×N row-major matrices. */
        private fun mul(a: Array<DoubleArray>, b: Array<DoubleArray>): Array<DoubleArray> {
            val r = Array(N) { DoubleArray(N) }
            for (i in 0 until N) for (j in 0 until N) {
                var s = 0.0
                for (k in 0 until N) s += a[i][k] * b[k][j]
                r[i][j] = s
            }
            return r
        }

        /** A · Bᵀ. */
        private fun mulT(a: Array<DoubleArray>, b: Array<DoubleArray>): Array<DoubleArray> {
            val r = Array(N) { DoubleArray(N) }
            for (i in 0 until N) for (j in 0 until N) {
                var s = 0.0
                for (k in 0 until N) s += a[i][k] * b[j][k]
                r[i][j] = s
            }
            return r
        }

        private fun copyInto(src: Array<DoubleArray>, dst: Array<DoubleArray>) {
            for (i in 0 until N) for (j in 0 until N) dst[i][j] = src[i][j]
        }
    }

    val x = DoubleArray(N)
    val p = Array(N) { DoubleArray(N) }
    var initialized: Boolean = false
        private set

    /** Clamps speed to be non-negative. */
    private fun clampSpeed() {
        if (x[V] < 0.0) x[V] = 0.0
    }

    /**
     * Joseph-form covariance update (I − K·H)·P·(I − K·H)ᵀ + K·r·Kᵀ, where K
     * has one column per state index in `h`.
     */
    private fun josephFull(k: Array<DoubleArray>, h: IntArray, rVar: Double) {
        val i = identity()
        for (a in 0 until N) {
            // I − K·H, where H selects the state indices in h, subtracts K's columns from those
            // identity columns.
            for (jj in h.indices) {
                val j = h[jj]
                i[a][j] -= k[a][jj]
            }
        }
        var ip = mul(i, p)
        val ipi = mulT(ip, i)
        for (a in 0 until N) for (b in 0 until N) {
            var kb = 0.0
            for (jj in h.indices) kb += k[a][jj] * rVar * k[b][jj]
            p[a][b] = ipi[a][b] + kb
        }
        // Rounding leaves P slightly asymmetric; averaging restores symmetry.
        for (a in 0 until N) for (b in a + 1 until N) {
            val m = (p[a][b] + p[b][a]) / 2.0
            p[a][b] = m
            p[b][a] = m
        }
        // Flooring the diagonal keeps later innovation variances and determinants away from zero.
        for (a in 0 until N) if (p[a][a] < 1e-9) p[a][a] = 1e-9
    }

    /**
     * Simplified covariance update P = (I − K·H)·P, where K has one column per
     * state index in `h`.
     */
    private fun josephLike(k: Array<DoubleArray>, h: IntArray, rVar: Double) {
        // Build dense K: N×N with non-update columns zero.
        val kDense = Array(N) { DoubleArray(N) }
        for (a in 0 until N) for (jj in h.indices) {
            val j = h[jj]
            kDense[a][j] = k[a][jj]
        }
        val i = identity()
        for (a in 0 until N) for (b in 0 until N) i[a][b] -= kDense[a][b]
        val ip = mul(i, p)
        for (a in 0 until N) for (b in 0 until N) p[a][b] = ip[a][b]
        for (a in 0 until N) for (b in a + 1 until N) {
            val m = (p[a][b] + p[b][a]) / 2.0
            p[a][b] = m
            p[b][a] = m
        }
        for (a in 0 until N) if (p[a][a] < 1e-9) p[a][a] = 1e-9
    }

    fun init(x0: Double, y0: Double, sigmaPos: Double, v0: Double, sigmaVel: Double, psi0: Double, sigmaPsi: Double) {
        x[E] = x0
        x[NN] = y0
        x[V] = v0
        x[PSI] = psi0
        for (a in 0 until N) for (b in 0 until N) p[a][b] = 0.0
        p[E][E] = sigmaPos * sigmaPos
        p[NN][NN] = sigmaPos * sigmaPos
        p[V][V] = sigmaVel * sigmaVel
        p[PSI][PSI] = sigmaPsi * sigmaPsi
        initialized = true
    }

    /**
     * x and p are kept; predict does nothing until init is called again.
     */
    fun reset() { initialized = false }

    /** Sets the speed (clamped to ≥ 0) with variance `sigma²` and decorrelates it from the other axes. */
    fun resetSpeed(speed: Double, sigma: Double) {
        // Cross terms are cleared before P[V][V] is set, leaving V uncorrelated.
        for (i in 0 until N) {
            if (i != V) {
                p[i][V] = 0.0
                p[V][i] = 0.0
            }
        }
        x[V] = if (speed < 0.0) 0.0 else speed
        p[V][V] = sigma * sigma
    }

    /**
     * Deep copies keep the snapshot unaffected by later updates.
     */
    fun save(): Saved = Saved(x.copyOf(), Array(N) { p[it].copyOf() }, initialized)

    fun restore(s: Saved) {
        // Copies into the existing arrays, so references to x and p stay valid.
        s.x.copyInto(x)
        for (a in 0 until N) s.p[a].copyInto(p[a])
        initialized = s.initialized
    }

    fun posSigma(): Double = sqrt(((p[E][E] + p[NN][NN]) / 2.0).coerceAtLeast(0.0))

    /** Sets both horizontal-position variances to their (non-negative) mean
     *  plus `sigma²` and decorrelates position from other axes. */
    fun settlePosition(sigma: Double) {
        // Uses the mean before any entries are cleared.
        val v = sigma * sigma + ((p[E][E] + p[NN][NN]) / 2.0).coerceAtLeast(0.0)
        for (i in 0 until N) {
            // The loop also zeroes the diagonals, so they are set afterwards.
            p[E][i] = 0.0; p[i][E] = 0.0
            p[NN][i] = 0.0; p[i][NN] = 0.0
        }
        p[E][E] = v
        p[NN][NN] = v
    }

    /** Square roots of the eigenvalues of the planar position covariance block,
     *  larger first, plus principal-axis angle in radians CCW from east. */
    fun posEllipse(): Triple<Double, Double, Double> {
        val a = p[E][E]; val b = p[E][NN]; val c = p[NN][NN]
        val sum = a + c
        // Eigenvalues of [[a, b], [b, c]] are mean ± √(((a − c)/2)² + b²). The radicand is clamped
        // against rounding below zero.
        val radicand = sum * sum / 4.0 - (a * c - b * b)
        val disc = sqrt(if (radicand < 0.0) 0.0 else radicand)
        val mean = sum / 2.0
        val l1 = mean + disc
        val l2 = (mean - disc).coerceAtLeast(0.0)
        // Angle is measured from the E axis toward N. Example: a = 4, c = 1, b = 0 gives (2, 1,
        // 0).
        val theta = atan2(2.0 * b, a - c) * 0.5
        return Triple(sqrt(l1), sqrt(l2), theta)
    }

    /**
     * Predict step. `gyroZ` is the heading increment over `dt`; when absent the
     * heading is kept and its variance grows at the heading-free rate.
     */
    fun predict(dt: Double, gyroZ: Double?, q: ProcessNoise) {
        // Non-positive dt would shrink or keep the uncertainty, so the step is skipped.
        if (!initialized || dt <= 0.0) return
        val v = x[V]
        val s = sin(x[PSI])
        val c = cos(x[PSI])

        // Propagate state.
        x[E] += v * s * dt
        x[NN] += v * c * dt
        if (gyroZ != null) x[PSI] += gyroZ
        x[PSI] = Geo.wrap2Pi(x[PSI])

        // Jacobian F — identity except [E,V], [E,PSI], [NN,V], [NN,PSI].
        val f = identity()
        f[E][V] = s * dt
        // ∂E/∂ψ = v·cosψ·dt and ∂N/∂ψ = −v·sinψ·dt, because east uses sinψ and north uses cosψ.
        f[E][PSI] = v * c * dt
        f[NN][V] = c * dt
        f[NN][PSI] = -v * s * dt

        // Process noise (diagonal).
        val qPsi = if (gyroZ != null) q.gyroYawVar(dt, gyroZ) else q.headingFreeVarPerS * dt
        // mulT(mul(F, P), F) is F·P·Fᵀ.
        val pNew = mulT(mul(f, p), f)
        pNew[E][E] += q.posVarPerS * dt
        pNew[NN][NN] += q.posVarPerS * dt
        pNew[V][V] += q.speedVarPerS * dt
        pNew[PSI][PSI] += qPsi
        copyInto(pNew, p)
        // Cap V variance to speedSigmaCap², rescaling its cross-covariances.
        val vCapSq = q.speedSigmaCap * q.speedSigmaCap
        // Every V cross-covariance is scaled by the same factor as σ_V, so correlation
        // coefficients and positive semi-definiteness are kept. Example: P[V][V] = 4 with a cap of
        // 1 gives scale 0.5.
        if (p[V][V] > vCapSq) {
            val scale = sqrt(vCapSq / p[V][V])
            for (i in 0 until N) if (i != V) { p[i][V] *= scale; p[V][i] *= scale }
            p[V][V] = vCapSq
        }
        // The updated state can still carry a negative speed, so it is clamped here.
        clampSpeed()
    }

    /** Outcome of a gated update: squared Mahalanobis distance and whether it was accepted. */
    data class GateResult(val mahalanobis2: Double, val accepted: Boolean)

    /**
     * Planar position update with an isotropic measurement sigma.
     */
    fun updatePosition(
        zx: Double, zy: Double, sigma: Double,
        gate: Double = GATE_2D_999,
        clampResidualAngle: Boolean = false,
    ): GateResult {
        val r = sigma * sigma
        val dx = zx - x[E]
        val dy = zy - x[NN]
        val sxx = p[E][E] + r
        val sxy = p[E][NN]
        val syy = p[NN][NN] + r
        val det = sxx * syy - sxy * sxy
        /**
         * A singular innovation covariance rejects the fix with an infinite distance.
         */
        if (det <= 0.0) return GateResult(Double.POSITIVE_INFINITY, false)
        // Inverse of the innovation covariance.
        val i11 = syy / det
        val i12 = -sxy / det
        val i22 = sxx / det
        /**
         * Expands dᵀ·S⁻¹·d with d = (dx, dy).
         */
        val md2 = (i22 * dy + i12 * dx) * dy + (i12 * dy + i11 * dx) * dx
        if (md2 > gate) return GateResult(md2, false)

        val kx = DoubleArray(N)
        val ky = DoubleArray(N)
        for (i in 0 until N) {
            val pix = p[i][E]
            val piy = p[i][NN]
            kx[i] = piy * i12 + pix * i11
            ky[i] = piy * i22 + pix * i12
        }
        /**
         * Position is corrected alone; speed and heading are left to other measurements.
         */
        if (clampResidualAngle) {
            kx[V] = 0.0; ky[V] = 0.0
            kx[PSI] = 0.0; ky[PSI] = 0.0
        }
        for (i in 0 until N) x[i] += kx[i] * dx + ky[i] * dy
        /**
         * A heading gain can move ψ outside [0, 2π), so it is rewrapped.
         */
        x[PSI] = Geo.wrap2Pi(x[PSI])

        val h = intArrayOf(E, NN)
        val kAll = Array(N) { i -> doubleArrayOf(kx[i], ky[i]) }
        /**
         * With V/ψ gains zeroed, K is no longer the optimal gain. (I − K·H)·P would then be wrong,
         * so the Joseph form is required.
         */
        if (clampResidualAngle) josephFull(kAll, h, r) else josephLike(kAll, h, r)
        clampSpeed()
        return GateResult(md2, true)
    }

    /**
     * Position update that applies, along each eigen-direction, only the
     * information the measurement adds beyond the current position covariance
     * (1/σ² minus the prior position information). Returns the gate result and
     * whether any directional update was applied.
     */
    fun updatePositionInfoDeficit(
        zx: Double,
        zy: Double,
        sigma: Double,
        gate: Double = GATE_2D_999,
        clampResidualAngle: Boolean = false,
    ): Pair<GateResult, Boolean> {
        val md2 = positionMahalanobis2(zx, zy, sigma)
        if (md2 > gate) return Pair(GateResult(md2, false), false)
        val a = p[E][E]
        val b = p[E][NN]
        val c = p[NN][NN]
        val det = a * c - b * b
        // A singular prior position block has no inverse. The fix then counts as accepted, but the
        // state is left unchanged.
        if (det <= 0.0) return Pair(GateResult(md2, true), false)
        val info = 1.0 / (sigma * sigma)
        val i11 = info - c / det
        val i12 = b / det
        val i22 = info - a / det
        val mean = (i11 + i22) / 2.0
        val half = (i11 - i22) / 2.0
        val discriminant = sqrt(i12 * i12 + half * half)
        val l1 = mean + discriminant
        val l2 = mean - discriminant
        // Eigenvector of the larger eigenvalue; the other one is perpendicular.
        val vx: Double
        val vy: Double
        if (abs(i12) > 1e-30) {
            // (l1 − i22, i12) solves (I − l1)·v = 0 for a symmetric 2×2 matrix. When i12 is near
            // zero, the axis with the larger diagonal is taken directly.
            vx = l1 - i22
            vy = i12
        } else if (i11 >= i22) {
            vx = 1.0
            vy = 0.0
        } else {
            vx = 0.0
            vy = 1.0
        }
        val norm = sqrt(vy * vy + vx * vx)
        val ux = vx / norm
        val uy = vy / norm
        val directions = listOf(Pair(l1, doubleArrayOf(ux, uy)), Pair(l2, doubleArrayOf(-uy, ux)))
        var deficitApplied = false
        for ((ev, u) in directions) {
            // Directions where the measurement adds less than 0.1 % of its own information, or
            // removes information, get no update.
            if (ev <= 1e-3 * info) continue
            updateLinear(
                h = doubleArrayOf(u[0], u[1], 0.0, 0.0),
                z = u[1] * zy + u[0] * zx,
                sigma = sqrt(1.0 / ev),
                gate = Double.MAX_VALUE,
                clampResidualAngle = clampResidualAngle,
            )
            deficitApplied = true
        }
        return Pair(GateResult(md2, true), deficitApplied)
    }

    fun positionMahalanobis2(zx: Double, zy: Double, sigma: Double): Double {
        val r = sigma * sigma
        val dx = zx - x[E]
        val dy = zy - x[NN]
        val sxx = p[E][E] + r
        val sxy = p[E][NN]
        val syy = p[NN][NN] + r
        val det = sxx * syy - sxy * sxy
        // An infinite result fails any finite gate.
        if (det <= 0.0) return Double.POSITIVE_INFINITY
        return (syy * dx * dx - 2.0 * sxy * dx * dy + sxx * dy * dy) / det
    }

    /**
     * Scalar measurement update with an explicit measurement row [h]; h[i] is
     * the coefficient on state[i].
     */
    fun updateLinear(
        h: DoubleArray, z: Double, sigma: Double,
        gate: Double = GATE_1D_999,
        clampResidualAngle: Boolean = false,
    ): GateResult {
        var hx = 0.0
        // h must have at least N entries.
        for (i in 0 until N) hx += h[i] * x[i]
        val innovation = z - hx
        val rVar = sigma * sigma

        val ph = DoubleArray(N)
        for (i in 0 until N) {
            var s = 0.0
            for (j in 0 until N) s += p[i][j] * h[j]
            ph[i] = s
        }
        var hphr = rVar
        for (i in 0 until N) hphr += h[i] * ph[i]
        val md2 = (innovation * innovation) / hphr
        if (md2 > gate) return GateResult(md2, false)

        val k = DoubleArray(N) { ph[it] / hphr }
        if (clampResidualAngle) { k[V] = 0.0; k[PSI] = 0.0 }
        for (i in 0 until N) x[i] += k[i] * innovation
        x[PSI] = Geo.wrap2Pi(x[PSI])

        if (clampResidualAngle) {
            // Joseph full update.
            val i = identity()
            for (a in 0 until N) for (b in 0 until N) i[a][b] -= k[a] * h[b]
            val ip = mul(i, p)
            val ipi = mulT(ip, i)
            for (a in 0 until N) for (b in 0 until N) p[a][b] = ipi[a][b] + k[a] * rVar * k[b]
            for (a in 0 until N) for (b in a + 1 until N) {
                val m = (p[a][b] + p[b][a]) / 2.0
                p[a][b] = m; p[b][a] = m
            }
            for (a in 0 until N) if (p[a][a] < 1e-9) p[a][a] = 1e-9
        } else {
            // P − K·(P·h)ᵀ equals (I − K·h)·P only for the optimal gain, which holds in this
            // branch.
            for (a in 0 until N) for (b in 0 until N) p[a][b] -= k[a] * ph[b]
            for (a in 0 until N) for (b in a + 1 until N) {
                val m = (p[a][b] + p[b][a]) / 2.0
                p[a][b] = m; p[b][a] = m
            }
            for (a in 0 until N) if (p[a][a] < 1e-9) p[a][a] = 1e-9
        }
        clampSpeed()
        return GateResult(md2, true)
    }

    /**
     * Convenience: scalar update on a single state component. Saves callers
     * from constructing the h-row.
     */
    fun updateScalar(
        index: Int, z: Double, sigma: Double,
        gate: Double = GATE_1D_999,
        clampResidualAngle: Boolean = false,
    ): GateResult {
        val rVar = sigma * sigma
        // With the flag set, the innovation is wrapped to (−π, π] so a heading near 0/2π is not
        // seen as a full turn.
        val innovation = if (clampResidualAngle) Geo.wrapPi(z - x[index]) else (z - x[index])
        val hphr = p[index][index] + rVar
        val md2 = (innovation * innovation) / hphr
        if (md2 > gate) return GateResult(md2, false)
        // K[i] = P[i,index] / hphr — single-column update.
        val k = Array(N) { i -> DoubleArray(1).also { it[0] = p[i][index] / hphr } }
        for (i in 0 until N) x[i] += k[i][0] * innovation
        x[PSI] = Geo.wrap2Pi(x[PSI])
        josephLike(k, intArrayOf(index), rVar)
        clampSpeed()
        return GateResult(md2, true)
    }

    /** Adds position variance along the current flight-path heading. */
    fun addAlongTrackVar(varAlong: Double) {
        // Zero or negative amounts are ignored so variance never shrinks here.
        if (varAlong <= 0.0) return
        val psi = x[PSI]
        val ux = sin(psi)
        val uy = cos(psi)
        // Adds varAlong·u·uᵀ with u = (sinψ, cosψ), so only the along-track direction grows.
        p[E][E] += varAlong * ux * ux
        p[E][NN] += varAlong * ux * uy
        p[NN][E] += varAlong * ux * uy
        p[NN][NN] += varAlong * uy * uy
    }

    /** Adds explicit variance to one state component. */
    fun inflate(index: Int, sigma: Double) {
        p[index][index] += sigma * sigma
    }

    /** Inflates both position variances so that the given point lies within
     *  about two sigma, plus an extra `sigma²`. */
    fun inflatePositionToInclude(zx: Double, zy: Double, sigma: Double) {
        val dx = zx - x[E]
        val dy = zy - x[NN]
        // (d/2)² is the variance that puts the point at two sigma. Example: a point 10 m away with
        // P[E][E] = 9 needs 25 − 9 = 16 more variance, plus σ².
        val mahal2 = (dx * dx + dy * dy) / 4.0
        // Only P[E][E] is compared, and the same amount is added to both axes.
        val need = mahal2 - p[E][E]
        val add = sigma * sigma + (if (need < 0.0) 0.0 else need)
        p[E][E] += add
        p[NN][NN] += add
    }

    /** Translates the state along current flight-path heading without changing
     *  covariance. */
    fun shiftAlongTrack(delta: Double) {
        x[E] += delta * sin(x[PSI])
        x[NN] += delta * cos(x[PSI])
    }

    class Saved(
        val x: DoubleArray,
        val p: Array<DoubleArray>,
        val initialized: Boolean,
    )
}
