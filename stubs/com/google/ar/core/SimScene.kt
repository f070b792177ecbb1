// Part of the stand-in for ARCore (com.google.ar.core), a simulated device for this project, not
// ARCore: the scene the simulated phone sees. A horizontal floor at y = 0 (ARCore world, Y up), a
// phone held in portrait about 1.4 m above it looking down-forward about 30 degrees, swaying and
// drifting slowly; a sky-and-sun environment for the light estimate; feature points on the floor.
// Everything the Frame reports is computed from here. Not an ARCore class.
package com.google.ar.core

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

internal object SimScene {
    const val IMAGE_W = 640
    const val IMAGE_H = 480
    const val DEPTH_W = 160
    const val DEPTH_H = 120
    const val SEMANTIC_W = 256
    const val SEMANTIC_H = 192
    const val CUBE_N = 16
    /** Frames after the first resume before the floor plane is detected. */
    const val PLANE_AFTER_FRAMES = 8
    /** Frames after the first resume before depth and semantic images exist. */
    const val DEPTH_AFTER_FRAMES = 3
    const val HEIGHT_M = 1.4
    const val PITCH_DEG = -30.0
    /** Smooth depth reaches this far; beyond it pixels are 0 (no data). */
    const val DEPTH_MAX_M = 8.0
    const val PIXEL_PITCH_MM = 0.0075     // 640 px over a 4.8 mm wide sensor
    const val APERTURE = 1.8f

    /** Horizontal field of view of the landscape sensor image: 65 degrees. */
    private val FX_IMG = (IMAGE_W / 2) / tan(32.5 * PI / 180)
    // The lens centre sits slightly off the image centre.
    private const val CX_IMG = 321.4
    private const val CY_IMG = 238.7

    /** Pinhole intrinsics at one resolution (sensor orientation, pixels, v down). */
    class Intrinsics(val fx: Double, val fy: Double, val cx: Double, val cy: Double, val texW: Int, val texH: Int)

    fun intrinsics(w: Int, h: Int): Intrinsics {
        val k = w.toDouble() / IMAGE_W
        return Intrinsics(FX_IMG * k, FX_IMG * h / IMAGE_H, CX_IMG * k, CY_IMG * h / IMAGE_H, w, h)
    }

    private fun quatAxis(ax: Double, ay: Double, az: Double, deg: Double): FloatArray {
        val h = deg * PI / 360
        val s = sin(h)
        return floatArrayOf((ax * s).toFloat(), (ay * s).toFloat(), (az * s).toFloat(), cos(h).toFloat())
    }

    /**
     * Pose of the phone's screen (display frame of a portrait phone: X right, Y up, -Z into the
     * scene) at scene time [t] seconds: slow drift of a few centimetres, a hand's sway, pitch
     * around -30 degrees.
     */
    fun screenPose(t: Double): Pose {
        val tau = 2 * PI
        val pos = floatArrayOf(
            (0.12 * sin(tau * t / 20)).toFloat(),
            (HEIGHT_M + 0.02 * sin(tau * t / 7)).toFloat(),
            (-0.25 * (1 - cos(tau * t / 30))).toFloat(),
        )
        val yaw = 4.0 * sin(tau * t / 25)
        val pitch = PITCH_DEG + 1.5 * sin(tau * t / 11)
        val roll = 0.8 * sin(tau * t / 13)
        val q = rotation(0.0, 1.0, 0.0, yaw)
            .compose(rotation(1.0, 0.0, 0.0, pitch))
            .compose(rotation(0.0, 0.0, 1.0, roll))
        return Pose(pos, floatArrayOf(q.qx(), q.qy(), q.qz(), q.qw()))
    }

    fun rotation(ax: Double, ay: Double, az: Double, deg: Double): Pose {
        val q = quatAxis(ax, ay, az, deg)
        return Pose.makeRotation(q[0], q[1], q[2], q[3])
    }

    /** Pose of the camera sensor: the screen frame turned -90 degrees about Z (landscape sensor). */
    fun sensorPose(t: Double): Pose = screenPose(t).compose(rotation(0.0, 0.0, 1.0, -90.0))

    /** Ray parameter where origin + t * dir meets the floor y = 0, or null when it never does. */
    fun floorT(o: FloatArray, d: FloatArray): Double? {
        if (d[1] >= 0f) return null
        val t = -o[1].toDouble() / d[1]
        return if (t > 0) t else null
    }

    /**
     * Floor ray cast through texture-normalized (u, v) of the sensor image: the depth along the
     * optical axis (metres) and the cosine between the ray and the floor normal, or null for sky.
     */
    fun castTn(pose: Pose, k: Intrinsics, u: Double, v: Double): DoubleArray? {
        val dirCam = floatArrayOf(((u * k.texW - k.cx) / k.fx).toFloat(),
            (-(v * k.texH - k.cy) / k.fy).toFloat(), -1f)
        val d = pose.rotateVector(dirCam)
        val t = floorT(pose.getTranslation(), d) ?: return null
        val len = sqrt((d[0] * d[0] + d[1] * d[1] + d[2] * d[2]).toDouble())
        return doubleArrayOf(t, -d[1] / len)
    }

    private fun Pose.getTranslation() = floatArrayOf(tx(), ty(), tz())

    // ── light ──

    /** Unit direction toward the sun (world, Y up). */
    val SUN_DIR: FloatArray = run {
        val v = doubleArrayOf(0.35, 0.85, 0.4)
        val n = sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2])
        floatArrayOf((v[0] / n).toFloat(), (v[1] / n).toFloat(), (v[2] / n).toFloat())
    }
    val SUN_RGB = floatArrayOf(1.9f, 1.8f, 1.6f)
    private val FLOOR_ALBEDO = doubleArrayOf(0.42, 0.36, 0.30)

    /** Ambient radiance (no sun) arriving from unit direction d: sky above, lit floor below. */
    fun ambient(d: DoubleArray): DoubleArray {
        if (d[1] > 0) {
            val a = d[1]
            return doubleArrayOf(0.75 + (0.35 - 0.75) * a, 0.8 + (0.5 - 0.8) * a, 0.9 + (0.85 - 0.9) * a)
        }
        // Lambertian floor lit by the sun and half the sky.
        val e = SUN_DIR[1].toDouble()
        return DoubleArray(3) { FLOOR_ALBEDO[it] * (SUN_RGB[it] * e + 0.6) / PI }
    }

    /** Full radiance from direction d, with the sun's disc. */
    fun radiance(d: DoubleArray): DoubleArray {
        val a = ambient(d)
        val c = d[0] * SUN_DIR[0] + d[1] * SUN_DIR[1] + d[2] * SUN_DIR[2]
        val lobe = if (c > 0) 60.0 * c.pow(300) else 0.0
        return DoubleArray(3) { a[it] + SUN_RGB[it] * lobe }
    }

    /** GL cube-map face direction, faces +X,-X,+Y,-Y,+Z,-Z, texel (i, j) of n. */
    fun cubeDir(face: Int, i: Int, j: Int, n: Int): DoubleArray {
        val sc = 2.0 * (i + 0.5) / n - 1
        val tc = 2.0 * (j + 0.5) / n - 1
        val d = when (face) {
            0 -> doubleArrayOf(1.0, -tc, -sc)
            1 -> doubleArrayOf(-1.0, -tc, sc)
            2 -> doubleArrayOf(sc, 1.0, tc)
            3 -> doubleArrayOf(sc, -1.0, -tc)
            4 -> doubleArrayOf(sc, -tc, 1.0)
            else -> doubleArrayOf(-sc, -tc, -1.0)
        }
        val l = sqrt(d[0] * d[0] + d[1] * d[1] + d[2] * d[2])
        return doubleArrayOf(d[0] / l, d[1] / l, d[2] / l)
    }

    /** Real SH (l <= 2) of the ambient radiance, 9 coefficients x RGB interleaved, by cube integration. */
    val AMBIENT_SH: FloatArray by lazy {
        val n = 32
        val acc = DoubleArray(27)
        for (f in 0 until 6) for (j in 0 until n) for (i in 0 until n) {
            val d = cubeDir(f, i, j, n)
            val sc = 2.0 * (i + 0.5) / n - 1
            val tc = 2.0 * (j + 0.5) / n - 1
            val dw = 4.0 / (n * n) / (1 + sc * sc + tc * tc).pow(1.5)
            val l = ambient(d)
            val b = shBasis(d)
            for (c in 0 until 9) for (ch in 0 until 3) acc[c * 3 + ch] += l[ch] * b[c] * dw
        }
        FloatArray(27) { acc[it].toFloat() }
    }

    private fun shBasis(d: DoubleArray): DoubleArray {
        val x = d[0]; val y = d[1]; val z = d[2]
        val c0 = 0.5 * sqrt(1 / PI); val c1 = sqrt(3 / (4 * PI))
        val c2a = 0.5 * sqrt(15 / PI); val c2b = 0.25 * sqrt(5 / PI); val c2c = 0.25 * sqrt(15 / PI)
        return doubleArrayOf(c0, c1 * y, c1 * z, c1 * x, c2a * x * y, c2a * y * z,
            c2b * (3 * z * z - 1), c2a * x * z, c2c * (x * x - y * y))
    }

    /** Luminance of the radiance seen through texture-normalized (u, v); for auto-exposure. */
    fun seenLuminance(pose: Pose, k: Intrinsics, u: Double, v: Double): Double {
        val dirCam = floatArrayOf(((u * k.texW - k.cx) / k.fx).toFloat(),
            (-(v * k.texH - k.cy) / k.fy).toFloat(), -1f)
        val d = pose.rotateVector(dirCam)
        val l = sqrt((d[0] * d[0] + d[1] * d[1] + d[2] * d[2]).toDouble())
        val r = ambient(doubleArrayOf(d[0] / l, d[1] / l, d[2] / l))
        return 0.2126 * r[0] + 0.7152 * r[1] + 0.0722 * r[2]
    }

    // ── feature points ──

    /** Feature points of the floor's texture: [x, y, z] world, fixed for the scene (ids are index + 1). */
    val FEATURES: FloatArray by lazy {
        val rnd = java.util.Random(20251217L)
        FloatArray(600 * 3) { i ->
            when (i % 3) {
                0 -> (rnd.nextDouble() * 12 - 6).toFloat()
                1 -> 0f
                else -> (rnd.nextDouble() * 12 - 9).toFloat()
            }
        }
    }

    /** Confidence of a point or depth reading at [dist] metres seen at cosine [cosInc]. */
    fun confidence(dist: Double, cosInc: Double): Double =
        min(1.0, max(0.0, (0.3 + cosInc) * exp(-dist / 6)))
}
