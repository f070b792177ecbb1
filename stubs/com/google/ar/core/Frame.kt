// Stand-in for ARCore's com.google.ar.core.Frame (com.google.ar:core:1.56.0), part of a simulated
// device for this project, not ARCore: one camera frame of the simulated phone. Everything is computed
// from the scene (SimScene) at this frame's pose: hit tests cast the tapped view ray onto the floor,
// depth images hold the floor's distance along the optical axis in mm (u16 little-endian), semantic
// images label each pixel floor (SIDEWALK) or SKY, the point cloud holds the floor's feature points in
// view. Depth and semantic images exist from the 4th frame on (NotYetAvailableException before).
package com.google.ar.core

import android.graphics.ImageFormat
import android.media.Image
import com.google.ar.core.exceptions.NotYetAvailableException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

class Frame internal constructor(
    private val session: Session,
    val timestamp: Long,
    private val frameNo: Long,
    sensorPose: Pose,
    private val view: SimView,
    private val plane: Plane?,
    private val config: Config,
    private val periodNs: Long,
) {
    val camera = Camera(sensorPose, view, TrackingState.TRACKING)
    private val imageK = SimScene.intrinsics(SimScene.IMAGE_W, SimScene.IMAGE_H)

    // Auto-exposure from the mean luminance in view: ISO 100 up to 1/50 s, then gain.
    private val exposureNs: Long
    private val iso: Int
    init {
        var sum = 0.0
        for (j in 0 until 6) for (i in 0 until 8)
            sum += SimScene.seenLuminance(camera.pose, imageK, (i + 0.5) / 8, (j + 0.5) / 6)
        val needS = 0.012 / (sum / 48)
        val expS = min(needS, 0.02)
        exposureNs = (expS * 1e9).toLong()
        iso = (100 * needS / expS).roundToInt().coerceIn(100, 3200)
    }

    /** The camera's sensor timestamp: the start of the exposure that ARCore stamps at its middle. */
    val androidCameraTimestamp: Long get() = timestamp - exposureNs / 2

    val lightEstimate: LightEstimate get() = LightEstimate(config.light, timestamp)

    val imageMetadata: ImageMetadata
        get() {
            // Focus on the floor seen at the image centre (diopters), infinity when it's sky.
            val c = SimScene.castTn(camera.pose, imageK, imageK.cx / imageK.texW, imageK.cy / imageK.texH)
            val focus = if (c == null) 0f else (1.0 / c[0]).toFloat()
            return ImageMetadata(
                mapOf(ImageMetadata.SENSOR_EXPOSURE_TIME to exposureNs, ImageMetadata.SENSOR_FRAME_DURATION to periodNs),
                mapOf(ImageMetadata.SENSOR_SENSITIVITY to iso),
                mapOf(
                    ImageMetadata.LENS_FOCAL_LENGTH to (imageK.fx * SimScene.PIXEL_PITCH_MM).toFloat(),
                    ImageMetadata.LENS_FOCUS_DISTANCE to focus,
                    ImageMetadata.LENS_APERTURE to SimScene.APERTURE,
                ),
            )
        }

    // ── hit test ──

    /**
     * The view ray through pixel (x, y) against the floor: a Plane hit inside the detected polygon;
     * elsewhere on the floor a DepthPoint hit (depth on, within depth range) and Point hits for
     * feature points seen within 10 px of the tap. Nearest first.
     */
    fun hitTest(xPx: Float, yPx: Float): List<HitResult> {
        if (camera.trackingState != TrackingState.TRACKING) return emptyList()
        val dp = camera.displayOrientedPose
        val d2 = view.viewToDir(xPx.toDouble(), yPx.toDouble())
        val dir = dp.rotateVector(floatArrayOf(d2[0].toFloat(), d2[1].toFloat(), -1f))
        val o = floatArrayOf(dp.tx(), dp.ty(), dp.tz())
        val len = sqrt(dir[0] * dir[0] + dir[1] * dir[1] + dir[2] * dir[2])
        val hits = ArrayList<HitResult>()
        val t = SimScene.floorT(o, dir)
        if (t != null) {
            // Solved in double, so the hit lies on the ray within float rounding.
            val p = floatArrayOf((o[0] + t * dir[0]).toFloat(), 0f, (o[2] + t * dir[2]).toFloat())
            val pose = surfacePose(p, o)
            if (plane != null && plane.isPoseInPolygon(pose)) {
                hits.add(HitResult(session, pose, (t * len).toFloat(), plane))
            } else if (config.depth != Config.DepthMode.DISABLED && frameNo >= SimScene.DEPTH_AFTER_FRAMES &&
                t <= SimScene.DEPTH_MAX_M) {
                hits.add(HitResult(session, pose, (t * len).toFloat(), DepthPoint(session)))
            }
        }
        if (hits.isEmpty()) {
            val f = SimScene.FEATURES
            val inv = dp.inverse()
            for (i in 0 until f.size / 3) {
                val w = floatArrayOf(f[3 * i], f[3 * i + 1], f[3 * i + 2])
                val c = inv.transformPoint(w)
                if (c[2] >= 0f) continue
                val px = view.dirToView(c[0] / -c[2].toDouble(), c[1] / -c[2].toDouble())
                val dx = px[0] - xPx; val dy = px[1] - yPx
                if (dx * dx + dy * dy > 100.0) continue
                val pose = surfacePose(w, o)
                val dist = sqrt(c[0] * c[0] + c[1] * c[1] + c[2] * c[2])
                hits.add(HitResult(session, pose, dist, Point(session, pose)))
            }
        }
        hits.sortBy { it.distance }
        return hits
    }

    /** Pose at floor point p: Y the floor normal, Z toward the camera at o along the floor. */
    private fun surfacePose(p: FloatArray, o: FloatArray): Pose {
        val zx = o[0] - p[0]; val zz = o[2] - p[2]
        val a = if (zx == 0f && zz == 0f) 0.0 else atan2(zx.toDouble(), zz.toDouble())
        return Pose(p, floatArrayOf(0f, sin(a / 2).toFloat(), 0f, cos(a / 2).toFloat()))
    }

    // ── 2D coordinates ──

    fun transformCoordinates2d(inputCoordinates: Coordinates2d, inputVertices2d: FloatArray,
                               outputCoordinates: Coordinates2d, outputVertices2d: FloatArray) {
        val k = view.cam
        for (n in 0 until inputVertices2d.size / 2) {
            val x = inputVertices2d[2 * n].toDouble(); val y = inputVertices2d[2 * n + 1].toDouble()
            // Through texture-normalized coordinates; the texture shows the whole CPU image.
            val tn = when (inputCoordinates) {
                Coordinates2d.TEXTURE_TEXELS -> doubleArrayOf(x / k.texW, y / k.texH)
                Coordinates2d.TEXTURE_NORMALIZED, Coordinates2d.IMAGE_NORMALIZED -> doubleArrayOf(x, y)
                Coordinates2d.IMAGE_PIXELS -> doubleArrayOf(x / SimScene.IMAGE_W, y / SimScene.IMAGE_H)
                Coordinates2d.VIEW -> view.viewToTn(x, y)
                Coordinates2d.VIEW_NORMALIZED -> view.viewToTn(x * view.w, y * view.h)
                Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES ->
                    view.viewToTn((x + 1) / 2 * view.w, (1 - y) / 2 * view.h)
            }
            val out = when (outputCoordinates) {
                Coordinates2d.TEXTURE_TEXELS -> doubleArrayOf(tn[0] * k.texW, tn[1] * k.texH)
                Coordinates2d.TEXTURE_NORMALIZED, Coordinates2d.IMAGE_NORMALIZED -> tn
                Coordinates2d.IMAGE_PIXELS -> doubleArrayOf(tn[0] * SimScene.IMAGE_W, tn[1] * SimScene.IMAGE_H)
                Coordinates2d.VIEW -> view.tnToView(tn[0], tn[1])
                Coordinates2d.VIEW_NORMALIZED -> view.tnToView(tn[0], tn[1]).let { doubleArrayOf(it[0] / view.w, it[1] / view.h) }
                Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES -> view.tnToView(tn[0], tn[1])
                    .let { doubleArrayOf(2 * it[0] / view.w - 1, 1 - 2 * it[1] / view.h) }
            }
            outputVertices2d[2 * n] = out[0].toFloat()
            outputVertices2d[2 * n + 1] = out[1].toFloat()
        }
    }

    // ── depth and semantics ──

    private fun depthReady(enabled: Boolean): Boolean {
        check(enabled) { "the session's mode does not produce this image" }
        return frameNo >= SimScene.DEPTH_AFTER_FRAMES
    }

    private fun requireImages(enabled: Boolean) {
        if (!depthReady(enabled)) throw NotYetAvailableException("not yet available")
    }

    /** Per pixel of a w x h image over the camera's field of view: the floor cast, or null for sky. */
    private inline fun cast(w: Int, h: Int, f: (i: Int, j: Int, c: DoubleArray?) -> Unit) {
        for (j in 0 until h) for (i in 0 until w)
            f(i, j, SimScene.castTn(camera.pose, imageK, (i + 0.5) / w, (j + 0.5) / h))
    }

    /** Raw depth: noisy, missing where its confidence is low. */
    private fun rawDepth(i: Int, j: Int, c: DoubleArray?): Pair<Int, Int> {
        if (c == null || c[0] > SimScene.DEPTH_MAX_M) return 0 to 0
        val conf = SimScene.confidence(c[0], c[1])
        if (conf < 0.2) return 0 to 0
        // Deterministic per pixel and frame: +/- 0.4 % of the distance.
        var hash = (i * 73856093) xor (j * 19349663) xor (frameNo.toInt() * 83492791)
        hash = hash xor (hash ushr 13); hash *= 0x5bd1e995; hash = hash xor (hash ushr 15)
        val noise = ((hash and 0xFFFF) / 32767.5 - 1) * 0.004 * c[0]
        return ((c[0] + noise) * 1000).roundToInt().coerceIn(1, 65535) to (conf * 255).roundToInt()
    }

    private fun u16(w: Int, h: Int, value: (i: Int, j: Int, c: DoubleArray?) -> Int): Image {
        val buf = ByteBuffer.allocate(w * h * 2).order(ByteOrder.LITTLE_ENDIAN)
        cast(w, h) { i, j, c -> buf.putShort((j * w + i) * 2, value(i, j, c).toShort()) }
        return SimImage(ImageFormat.DEPTH16, w, h, timestamp, 2, buf.array())
    }

    private fun u8(w: Int, h: Int, value: (i: Int, j: Int, c: DoubleArray?) -> Int): Image {
        val b = ByteArray(w * h)
        cast(w, h) { i, j, c -> b[j * w + i] = value(i, j, c).toByte() }
        return SimImage(ImageFormat.Y8, w, h, timestamp, 1, b)
    }

    /** Smooth depth (AUTOMATIC): every floor pixel up to 8 m, mm. */
    fun acquireDepthImage16Bits(): Image {
        requireImages(config.depth == Config.DepthMode.AUTOMATIC)
        return u16(SimScene.DEPTH_W, SimScene.DEPTH_H) { _, _, c ->
            if (c == null || c[0] > SimScene.DEPTH_MAX_M) 0 else (c[0] * 1000).roundToInt()
        }
    }

    fun acquireRawDepthImage16Bits(): Image {
        requireImages(config.depth != Config.DepthMode.DISABLED)
        return u16(SimScene.DEPTH_W, SimScene.DEPTH_H) { i, j, c -> rawDepth(i, j, c).first }
    }

    fun acquireRawDepthConfidenceImage(): Image {
        requireImages(config.depth != Config.DepthMode.DISABLED)
        return u8(SimScene.DEPTH_W, SimScene.DEPTH_H) { i, j, c -> rawDepth(i, j, c).second }
    }

    fun acquireSemanticImage(): Image {
        requireImages(config.semantic == Config.SemanticMode.ENABLED)
        return u8(SimScene.SEMANTIC_W, SimScene.SEMANTIC_H) { _, _, c ->
            (if (c == null) SemanticLabel.SKY else SemanticLabel.SIDEWALK).ordinal
        }
    }

    /** Surer of the floor the steeper it is seen, and of the sky the higher. */
    fun acquireSemanticConfidenceImage(): Image {
        requireImages(config.semantic == Config.SemanticMode.ENABLED)
        return u8(SimScene.SEMANTIC_W, SimScene.SEMANTIC_H) { _, _, c ->
            (255 * min(1.0, 0.5 + (c?.get(1) ?: 0.25))).roundToInt()
        }
    }

    // ── point cloud ──

    fun acquirePointCloud(): PointCloud {
        val f = SimScene.FEATURES
        val inv = camera.pose.inverse()
        val pts = ArrayList<Float>(); val ids = ArrayList<Int>()
        for (i in 0 until f.size / 3) {
            val w = floatArrayOf(f[3 * i], f[3 * i + 1], f[3 * i + 2])
            val c = inv.transformPoint(w)
            if (c[2] >= 0f) continue
            val u = (imageK.cx + imageK.fx * c[0] / -c[2]) / imageK.texW
            val v = (imageK.cy - imageK.fy * c[1] / -c[2]) / imageK.texH
            val dist = sqrt((c[0] * c[0] + c[1] * c[1] + c[2] * c[2]).toDouble())
            if (u < 0 || u > 1 || v < 0 || v > 1 || -c[2] > SimScene.DEPTH_MAX_M) continue
            val cosInc = max(0.0, (camera.pose.ty() - w[1]) / dist)
            pts.add(w[0]); pts.add(w[1]); pts.add(w[2]); pts.add(SimScene.confidence(dist, cosInc).toFloat())
            ids.add(i + 1)
        }
        val pb = ByteBuffer.allocateDirect(pts.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
        pts.forEach { pb.put(it) }; pb.rewind()
        val ib = ByteBuffer.allocateDirect(ids.size * 4).order(ByteOrder.nativeOrder()).asIntBuffer()
        ids.forEach { ib.put(it) }; ib.rewind()
        return PointCloud(pb, ib)
    }
}
