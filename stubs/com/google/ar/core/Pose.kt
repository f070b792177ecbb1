// Stand-in for ARCore's com.google.ar.core.Pose (com.google.ar:core:1.56.0), part of a simulated
// device for this project, not ARCore: a rigid transform (translation + unit quaternion [x,y,z,w])
// with the same names, types and math.
package com.google.ar.core

import kotlin.math.sqrt

class Pose(translation: FloatArray, rotation: FloatArray) {
    private val t = floatArrayOf(translation[0], translation[1], translation[2])
    private val q: FloatArray

    init {
        val n = sqrt(rotation[0] * rotation[0] + rotation[1] * rotation[1] +
            rotation[2] * rotation[2] + rotation[3] * rotation[3])
        q = floatArrayOf(rotation[0] / n, rotation[1] / n, rotation[2] / n, rotation[3] / n)
    }

    fun tx(): Float = t[0]
    fun ty(): Float = t[1]
    fun tz(): Float = t[2]
    fun qx(): Float = q[0]
    fun qy(): Float = q[1]
    fun qz(): Float = q[2]
    fun qw(): Float = q[3]

    /** this * other: other's frame expressed in this pose's parent frame. */
    fun compose(rhs: Pose): Pose {
        val (ax, ay, az, aw) = q
        val (bx, by, bz, bw) = rhs.q
        val rq = floatArrayOf(
            aw * bx + ax * bw + ay * bz - az * by,
            aw * by - ax * bz + ay * bw + az * bx,
            aw * bz + ax * by - ay * bx + az * bw,
            aw * bw - ax * bx - ay * by - az * bz,
        )
        val rt = transformPoint(rhs.t)
        return Pose(rt, rq)
    }

    fun inverse(): Pose {
        val iq = floatArrayOf(-q[0], -q[1], -q[2], q[3])
        val r = Pose(floatArrayOf(0f, 0f, 0f), iq).rotateVector(t)
        return Pose(floatArrayOf(-r[0], -r[1], -r[2]), iq)
    }

    fun rotateVector(vectorIn: FloatArray): FloatArray {
        val (x, y, z, w) = q
        val vx = vectorIn[0]; val vy = vectorIn[1]; val vz = vectorIn[2]
        // v' = v + 2w (q x v) + 2 q x (q x v)
        val cx = y * vz - z * vy; val cy = z * vx - x * vz; val cz = x * vy - y * vx
        val ccx = y * cz - z * cy; val ccy = z * cx - x * cz; val ccz = x * cy - y * cx
        return floatArrayOf(vx + 2f * (w * cx + ccx), vy + 2f * (w * cy + ccy), vz + 2f * (w * cz + ccz))
    }

    fun transformPoint(pointIn: FloatArray): FloatArray {
        val out = rotateVector(pointIn)
        for (i in 0..2) out[i] += t[i]
        return out
    }

    /** Axis [axis] (0 = X, 1 = Y, 2 = Z) of this pose in world coordinates, times [scale]. */
    fun getTransformedAxis(axis: Int, scale: Float): FloatArray {
        val v = FloatArray(3)
        v[axis] = scale
        return rotateVector(v)
    }

    /** Column-major 4x4 matrix (OpenGL order) of this transform. */
    fun toMatrix(dest: FloatArray, offset: Int) {
        val (x, y, z, w) = q
        dest[offset] = 1f - 2f * (y * y + z * z)
        dest[offset + 1] = 2f * (x * y + z * w)
        dest[offset + 2] = 2f * (x * z - y * w)
        dest[offset + 3] = 0f
        dest[offset + 4] = 2f * (x * y - z * w)
        dest[offset + 5] = 1f - 2f * (x * x + z * z)
        dest[offset + 6] = 2f * (y * z + x * w)
        dest[offset + 7] = 0f
        dest[offset + 8] = 2f * (x * z + y * w)
        dest[offset + 9] = 2f * (y * z - x * w)
        dest[offset + 10] = 1f - 2f * (x * x + y * y)
        dest[offset + 11] = 0f
        dest[offset + 12] = t[0]
        dest[offset + 13] = t[1]
        dest[offset + 14] = t[2]
        dest[offset + 15] = 1f
    }

    companion object {
        @JvmStatic
        fun makeTranslation(tx: Float, ty: Float, tz: Float): Pose =
            Pose(floatArrayOf(tx, ty, tz), floatArrayOf(0f, 0f, 0f, 1f))

        @JvmStatic
        fun makeRotation(x: Float, y: Float, z: Float, w: Float): Pose =
            Pose(floatArrayOf(0f, 0f, 0f), floatArrayOf(x, y, z, w))
    }
}
