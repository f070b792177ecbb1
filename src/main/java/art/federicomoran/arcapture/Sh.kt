package art.federicomoran.arcapture

import kotlin.math.PI
import kotlin.math.sqrt

/**
 * Real spherical harmonics to L=2 (9 coefficients), per channel (RGB →
 * 27 total when representing irradiance).
 *
 * The coefficient order is
 * [Y00, Y1-1, Y10, Y11, Y2-2, Y2-1, Y20, Y21, Y22] for a unit direction (x, y, z).
 *
 * Pure and stateless.
 */
object Sh {

    /** 9 coefficient slots (L=0,1,2). One channel. */
    const val N = 9

    // Band normalization (orthonormality against uniform integration over the sphere).
    private val BASIS_NORM_00 = 0.5 * sqrt(1.0 / PI)
    /**
     * With these constants Y00 ≈ 0.2821 and band 1 carries ≈ 0.4886 times the axis component.
     * Together they make the basis orthonormal over the sphere.
     */
    private val BASIS_NORM_1 = sqrt(3.0 / (4.0 * PI))
    private val BASIS_NORM_2A = 0.5 * sqrt(15.0 / PI)
    private val BASIS_NORM_2B = 0.25 * sqrt(5.0 / PI)
    private val BASIS_NORM_2C = 0.25 * sqrt(15.0 / PI)

    /** The 9 basis values for unit direction (x, y, z). */
    fun basis(d: DoubleArray): DoubleArray {
        // d must be unit length, because Y20 uses 3z²-1 in place of 3z²-r². Other lengths scale
        // band 1 linearly and band 2 quadratically.
        val x = d[0]; val y = d[1]; val z = d[2]
        return doubleArrayOf(
            BASIS_NORM_00,
            BASIS_NORM_1 * y,                         // Y1-1
            BASIS_NORM_1 * z,                         // Y10
            BASIS_NORM_1 * x,                         // Y11
            BASIS_NORM_2A * x * y,                    // Y2-2
            BASIS_NORM_2A * y * z,                    // Y2-1
            BASIS_NORM_2B * (3.0 * z * z - 1.0),      // Y20
            BASIS_NORM_2A * x * z,                    // Y21
            BASIS_NORM_2C * (x * x - y * y)           // Y22
        )
    }

    /**
     * Row-major 9×9 matrix D that rotates a coefficient vector by the row-major
     * 3×3 rotation [r] (c' = D · c). Band 0 is the identity, band 1 follows from
     * R applied to the axes in coefficient order, and band 2 is obtained by
     * projecting R·Q·Rᵀ onto the band-2 quadrics Q.
     */
    fun rotationMatrix(r: DoubleArray): DoubleArray {
        // Entries outside the three diagonal blocks stay zero, because a rotation never mixes
        // bands. D is block-diagonal (1 + 3×3 + 5×5).
        val d = DoubleArray(N * N)
        // l=0: the DC term is isotropic.
        d[0] = 1.0
        // l=1: the coefficients are ordered (y, z, x); column i is R applied to the i-th of these axes.
        val e = arrayOf(doubleArrayOf(0.0, 1.0, 0.0), doubleArrayOf(0.0, 0.0, 1.0), doubleArrayOf(1.0, 0.0, 0.0))
        for (i in 0..2) {
            val re = mulVec(r, e[i])
            // Row j, column i of the band-1 block. With r as the identity this yields the 3×3
            // identity.
            for (j in 0..2) d[(1 + j) * N + (1 + i)] = dot(e[j], re)
        }
        // l=2: the 5 quadrics Q_i (symmetric, trace 0) and their transform via R.
        val q = band2Tensors()
        val rt = transpose(r)
        // Rᵀ acts as R⁻¹, so r must be orthonormal. Any scale or shear in r leaks into band 2.
        val rq = Array(5) { mul3(mul3(r, q[it]), rt) }
        for (i in 0..4) {
            for (j in 0..4) {
                val qj = q[j]
                // M[j][i] = ⟨Q_j, R·Q_i·Rᵀ⟩/|Q_j|²
                d[(4 + j) * N + (4 + i)] = frob(qj, rq[i]) / frob(qj, qj)
            }
        }
        return d
    }

    /** Applies the 9×9 transform to a coefficient vector of one channel: c' = D · c. */
    fun apply(dm: DoubleArray, c: DoubleArray): DoubleArray {
        val out = DoubleArray(N)
        for (i in 0 until N) {
            var s = 0.0
            for (j in 0 until N) s += dm[i * N + j] * c[j]
            out[i] = s
        }
        return out
    }

    /**
     * Rotates interleaved RGB coefficients (27 floats, index `j * 3 + channel`)
     * by the rotation [r].
     */
    fun rotateRgb27(sh: FloatArray, r: DoubleArray = Conv.m): FloatArray {
        val dm = rotationMatrix(r)
        val out = FloatArray(N * 3)
        for (ch in 0..2) {
            // Extracts channel ch from the interleaved layout, so sh needs at least 27 entries.
            // The rotation runs in double and is rounded to float only on output.
            val c = DoubleArray(N) { sh[it * 3 + ch].toDouble() }
            val o = apply(dm, c)
            for (j in 0 until N) out[j * 3 + ch] = o[j].toFloat()
        }
        return out
    }

    /** Projects a source in direction [d] with strength [s] onto the 9 coefficients of one channel. */
    fun encodeDirectional(d: DoubleArray, s: Double = 1.0): DoubleArray {
        // Evaluating this at the same unit d gives s·Σb², which is 9/(4π) ≈ 0.716·s for any
        // direction.
        val b = basis(d)
        return DoubleArray(N) { b[it] * s }
    }

    /** Evaluates one channel's coefficients in a unit direction. */
    fun eval(c: DoubleArray, d: DoubleArray): Double {
        val b = basis(d)
        var s = 0.0
        for (j in 0 until N) s += c[j] * b[j]
        return s
    }

    // ---- internal ----

    /** The 5 quadrics of the l=2 band (symmetric, trace 0) as row-major 3×3 matrices. */
    private fun band2Tensors(): Array<DoubleArray> {
        // On the unit sphere 3z²-1 equals 2z²-x²-y², hence diag(-b,-b,2b). Off-diagonal terms are
        // split a/2 + a/2 so that dᵀQd = a·xy. The five tensors are mutually orthogonal under the
        // Frobenius product.
        val a = BASIS_NORM_2A      // Y2-2 ∝ xy, Y2-1 ∝ yz, Y21 ∝ xz
        val b = BASIS_NORM_2B      // Y20 ∝ 3z²-1
        val c = BASIS_NORM_2C      // Y22 ∝ x²-y²
        // Index: 0:xx 1:xy 2:xz 3:yx 4:yy 5:yz 6:zx 7:zy 8:zz
        return arrayOf(
            doubleArrayOf(0.0, a / 2, 0.0, a / 2, 0.0, 0.0, 0.0, 0.0, 0.0), // Y2-2
            doubleArrayOf(0.0, 0.0, 0.0, 0.0, 0.0, a / 2, 0.0, a / 2, 0.0), // Y2-1
            doubleArrayOf(-b, 0.0, 0.0, 0.0, -b, 0.0, 0.0, 0.0, 2 * b),     // Y20
            doubleArrayOf(0.0, 0.0, a / 2, 0.0, 0.0, 0.0, a / 2, 0.0, 0.0), // Y21
            doubleArrayOf(c, 0.0, 0.0, 0.0, -c, 0.0, 0.0, 0.0, 0.0)         // Y22
        )
    }

    private fun mulVec(m: DoubleArray, v: DoubleArray): DoubleArray {
        val o = DoubleArray(3)
        for (i in 0..2) o[i] = m[i * 3] * v[0] + m[i * 3 + 1] * v[1] + m[i * 3 + 2] * v[2]
        return o
    }

    private fun dot(a: DoubleArray, b: DoubleArray) = a[0] * b[0] + a[1] * b[1] + a[2] * b[2]

    private fun transpose(m: DoubleArray): DoubleArray {
        val o = DoubleArray(9)
        // o[row*3+col] = m[col*3+row].
        for (i in 0..8) o[i] = m[(i % 3) * 3 + i / 3]
        return o
    }

    private fun mul3(a: DoubleArray, b: DoubleArray): DoubleArray {
        val o = DoubleArray(9)
        for (i in 0..8) {
            val ri = (i / 3) * 3; val cj = i % 3
            o[i] = a[ri] * b[cj] + a[ri + 1] * b[cj + 3] + a[ri + 2] * b[cj + 6]
        }
        return o
    }

    private fun frob(a: DoubleArray, b: DoubleArray): Double {
        var s = 0.0
        for (i in a.indices) s += a[i] * b[i]
        return s
    }
}
