/*
 * Maps between pixel coordinates, OpenGL camera space, world space and screen pixels for a pinhole
 * camera described by K, and adds the small 3-vector, depth-sampling, ray-plane and model-matrix
 * helpers this needs. Points are 3-element DoubleArrays and quaternions are ordered [x,y,z,w].
 * Every function is pure, and point rotation and quaternion products come from Conv.
 */
package art.federicomoran.arcapture

object Geo {
    class K(val fx: Double, val fy: Double, val cx: Double, val cy: Double, val w: Double, val h: Double) {
        fun scaled(newW: Double, newH: Double): K {
            // Intrinsics scale linearly with image size per axis: K(fx=500, cx=320, w=640) scaled
            // to width 1280 gives fx=1000 and cx=640.
            val sx = newW / w; val sy = newH / h
            return K(fx * sx, fy * sy, cx * sx, cy * sy, newW, newH)
        }
    }

    /**
     * Expects the order fx, fy, cx, cy, w, h, and an array shorter than six throws.
     */
    fun kOf(a: DoubleArray) = K(a[0], a[1], a[2], a[3], a[4], a[5])

    /** OpenGL camera space (x right, y up, z back): +Z toward viewer, -Z forward. */
    fun unprojectGl(k: K, u: Double, v: Double, depthM: Double): DoubleArray {
        val x = (u - k.cx) / k.fx * depthM
        // Pixel v grows downward while GL y points up, hence the sign flip; with depth 2 and
        // u=cx+fx, x comes out as 2.
        val y = -(v - k.cy) / k.fy * depthM
        val z = -depthM
        return doubleArrayOf(x, y, z)
    }

    /** Project a point in OpenGL camera space to pixel coords (null if behind camera). */
    fun projectGl(k: K, p: DoubleArray): DoubleArray? {
        // Points at or behind the z=0 plane cannot be projected, and the small tolerance keeps the
        // division by depth away from zero.
        if (p[2] >= -1e-9) return null
        val depth = -p[2]
        val u = p[0] / depth * k.fx + k.cx
        val v = -p[1] / depth * k.fy + k.cy
        return doubleArrayOf(u, v)
    }

    /** Rotate p by q, then translate by t. */
    fun transform(q: DoubleArray, t: DoubleArray, p: DoubleArray): DoubleArray {
        val r = Conv.rotate(q, p)
        return doubleArrayOf(r[0] + t[0], r[1] + t[1], r[2] + t[2])
    }

    fun dist(a: DoubleArray, b: DoubleArray): Double {
        val dx = a[0] - b[0]; val dy = a[1] - b[1]; val dz = a[2] - b[2]
        return Math.sqrt(dx * dx + dy * dy + dz * dz)
    }

    fun dot(a: DoubleArray, b: DoubleArray) = a[0] * b[0] + a[1] * b[1] + a[2] * b[2]
    fun sub(a: DoubleArray, b: DoubleArray) = doubleArrayOf(a[0] - b[0], a[1] - b[1], a[2] - b[2])
    fun add(a: DoubleArray, b: DoubleArray) = doubleArrayOf(a[0] + b[0], a[1] + b[1], a[2] + b[2])
    fun mul(a: DoubleArray, s: Double) = doubleArrayOf(a[0] * s, a[1] * s, a[2] * s)
    fun norm(a: DoubleArray) = Math.sqrt(dot(a, a))
    fun mid(a: DoubleArray, b: DoubleArray) = doubleArrayOf((a[0] + b[0]) / 2, (a[1] + b[1]) / 2, (a[2] + b[2]) / 2)

    class Sample(val value: Double, val conf: Double?, val valid: Int)

    /** Median of valid (>0) values in a ±r window around (i,j). */
    fun sampleWindow(data: ShortArray, w: Int, h: Int, i: Int, j: Int, r: Int = 1, minValid: Int = 3, conf: ByteArray? = null): Sample? {
        val vals = ArrayList<Int>(); var confSum = 0.0
        // The window is clipped at image edges, so with r=1 a corner pixel sees only 4 samples,
        // which can fall below minValid.
        for (jj in (j - r)..(j + r)) for (ii in (i - r)..(i + r)) {
            if (ii < 0 || jj < 0 || ii >= w || jj >= h) continue
            val idx = jj * w + ii
            // The mask reads the 16-bit value as unsigned, so depths above 32767 stay positive
            // instead of being dropped by the v > 0 test.
            val v = data[idx].toInt() and 0xFFFF
            if (v > 0) { vals.add(v); if (conf != null) confSum += (conf[idx].toInt() and 0xFF) / 255.0 }
        }
        if (vals.size < minValid) return null
        vals.sort()
        // For an even count the two middle values are averaged: [3,5,8,10] gives (5+8)/2 = 6.5.
        val med = if (vals.size % 2 == 1) vals[vals.size / 2].toDouble()
        else (vals[vals.size / 2 - 1] + vals[vals.size / 2]) / 2.0
        // Confidence bytes 0..255 are mapped to 0..1 and averaged over only the valid pixels.
        return Sample(med, if (conf != null) confSum / vals.size else null, vals.size)
    }

    /** Multiply column-major 4x4 by vec4. */
    private fun mulVec4(m: FloatArray, x: Double, y: Double, z: Double, wgt: Double): DoubleArray =
        DoubleArray(4) { r ->
            m[r] * x + m[r + 4] * y + m[r + 8] * z + m[r + 12] * wgt
        }

    /** World → screen pixel, via view*proj. Returns null if behind camera. */
    fun worldToScreen(view: FloatArray, proj: FloatArray, p: DoubleArray, w: Int, h: Int): DoubleArray? {
        // Applying view and then projection in two steps equals proj*view*p.
        val pv = mulVec4(view, p[0], p[1], p[2], 1.0)
        val c = mulVec4(proj, pv[0], pv[1], pv[2], pv[3])
        // A non-positive clip w means the point is behind the camera, and the tolerance avoids
        // dividing by zero.
        if (c[3] <= 1e-9) return null
        val ndcX = c[0] / c[3]; val ndcY = c[1] / c[3]
        // NDC [-1,1] is mapped to pixels with y flipped so the top row is 0, and NDC (0,0) lands
        // at (w/2, h/2).
        return doubleArrayOf((ndcX * 0.5 + 0.5) * w, (1.0 - (ndcY * 0.5 + 0.5)) * h)
    }

    /** Ray/plane intersection. Returns null if parallel or behind origin. */
    fun rayPlane(origin: DoubleArray, dir: DoubleArray, planePoint: DoubleArray, planeNormal: DoubleArray): DoubleArray? {
        val denom = dot(dir, planeNormal)
        // A near-zero dot product means the ray runs parallel to the plane.
        if (Math.abs(denom) < 1e-9) return null
        val numerator = dot(sub(planePoint, origin), planeNormal)
        val t = numerator / denom
        // Negative t means the plane lies behind the ray origin.
        if (t < 0) return null
        return add(origin, mul(dir, t))
    }

    /** Quaternion [x,y,z,w] → 3x3 rotation matrix (row-major). */
    fun rotMatrix(q: DoubleArray): DoubleArray {
        val x = q[0]; val y = q[1]; val z = q[2]; val wt = q[3]
        val m = DoubleArray(9)
        // The result is a rotation only if q has unit length.
        m[0] = (1.0 - 2.0 * (y * y + z * z)); m[1] = (2.0 * (x * y - z * wt)); m[2] = (2.0 * (x * z + y * wt))
        m[3] = (2.0 * (x * y + z * wt)); m[4] = (1.0 - 2.0 * (x * x + z * z)); m[5] = (2.0 * (y * z - x * wt))
        m[6] = (2.0 * (x * z - y * wt)); m[7] = (2.0 * (y * z + x * wt)); m[8] = (1.0 - 2.0 * (x * x + y * y))
        return m
    }

    fun quatY(rad: Double): DoubleArray {
        val half = rad / 2.0
        // This is a rotation by rad about +Y.
        return doubleArrayOf(0.0, Math.sin(half), 0.0, Math.cos(half))
    }

    /**
     * 4x4 column-major model matrix. Column-major indexing: M[col*4+row].
     * modelMatrix = translate(t) * rotate(q * quatY(yaw)) * scale(scale) * translate(offset)
     */
    fun modelMatrix(q: DoubleArray, t: DoubleArray, yaw: Double, scale: Double, offset: DoubleArray): FloatArray {
        // quatY sits on the right, so the yaw turns the model about its own local Y after the pose
        // rotation q.
        val qm = Conv.qmul(q, quatY(yaw))
        val rot = rotMatrix(qm) // row-major 3x3

        val f = FloatArray(16)
        // Set rotation * scale into columns [0..2][0..2]
        // Column-major: M[col*4 + row] = rowMajor[row*3 + col]
        for (row in 0..2) {
            for (col in 0..2) {
                // This transposes the row-major input: rot[1] (row 0, col 1) goes to f[4].
                f[col * 4 + row] = (rot[row * 3 + col] * scale).toFloat()
            }
        }

        // translation + rotated offset in column 3 (indices 12, 13, 14)
        for (row in 0..2) {
            // The offset is rotated and then scaled, giving t + R·(offset·scale), which matches
            // the documented product order.
            val rx = rot[row * 3 + 0] * offset[0] + rot[row * 3 + 1] * offset[1] + rot[row * 3 + 2] * offset[2]
            f[12 + row] = (t[row] + rx * scale).toFloat()
        }

        // The other row-3 entries stay 0 from the FloatArray initialisation.
        f[15] = 1.0f
        return f
    }
}
