// Part of the stand-in for ARCore (com.google.ar.core), a simulated device for this project, not
// ARCore: the display geometry of one frame (Session.setDisplayGeometry). The landscape camera
// texture is turned by quarter turns to the display's orientation and scaled to cover the view,
// centred and cropped, as ARCore shows it. Frame.transformCoordinates2d, Camera.getProjectionMatrix,
// Camera.getDisplayOrientedPose and Frame.hitTest all go through this one mapping. Not an ARCore class.
package com.google.ar.core

internal class SimView(val rotation: Int, viewW: Int, viewH: Int, val cam: SimScene.Intrinsics) {
    /** Clockwise quarter turns from the texture to the display: 1 for a portrait phone (ROTATION_0). */
    val turns = ((1 - rotation) % 4 + 4) % 4
    /** Texture size once turned to the display orientation. */
    private val rw = if (turns % 2 == 1) cam.texH else cam.texW
    private val rh = if (turns % 2 == 1) cam.texW else cam.texH
    // Before setDisplayGeometry the view is the turned texture itself.
    val w = if (viewW > 0) viewW else rw
    val h = if (viewH > 0) viewH else rh
    private val s = maxOf(w.toDouble() / rw, h.toDouble() / rh)
    private val ox = (w - s * rw) / 2
    private val oy = (h - s * rh) / 2

    // View pixel of a display-frame direction (xd, yd, -1): x = a0 + a1 xd + a2 yd, y = b0 + b1 xd + b2 yd.
    private val a0: Double; private val a1: Double; private val a2: Double
    private val b0: Double; private val b1: Double; private val b2: Double
    init {
        val p0 = dirToView(0.0, 0.0); val px = dirToView(1.0, 0.0); val py = dirToView(0.0, 1.0)
        a0 = p0[0]; a1 = px[0] - p0[0]; a2 = py[0] - p0[0]
        b0 = p0[1]; b1 = px[1] - p0[1]; b2 = py[1] - p0[1]
    }

    /** Texture-normalized (sensor orientation) to view pixels. */
    fun tnToView(u: Double, v: Double): DoubleArray {
        var a = u; var b = v
        repeat(turns) { val na = 1 - b; b = a; a = na }
        return doubleArrayOf(ox + s * a * rw, oy + s * b * rh)
    }

    /** View pixels to texture-normalized (sensor orientation). */
    fun viewToTn(x: Double, y: Double): DoubleArray {
        var a = (x - ox) / (s * rw); var b = (y - oy) / (s * rh)
        repeat(turns) { val na = b; b = 1 - a; a = na }
        return doubleArrayOf(a, b)
    }

    /** Rotation about Z from the display-oriented camera frame to the sensor frame, in quarter turns. */
    fun displayToSensor(xd: Double, yd: Double): DoubleArray {
        var x = xd; var y = yd
        // A point in the display frame is turned by +90 degrees about Z per turn into the sensor frame.
        repeat(turns) { val nx = -y; y = x; x = nx }
        return doubleArrayOf(x, y)
    }

    /** View pixel where display-frame direction (xd, yd, -1) is seen. */
    fun dirToView(xd: Double, yd: Double): DoubleArray {
        val p = displayToSensor(xd, yd)
        // Pinhole projection of (x, y, -1) with the texture intrinsics; image v grows downward.
        val u = (cam.cx + cam.fx * p[0]) / cam.texW
        val v = (cam.cy - cam.fy * p[1]) / cam.texH
        return tnToView(u, v)
    }

    /** Display-frame direction (xd, yd, -1) seen at view pixel (x, y). */
    fun viewToDir(x: Double, y: Double): DoubleArray {
        val dx = x - a0; val dy = y - b0
        val det = a1 * b2 - a2 * b1
        return doubleArrayOf((dx * b2 - a2 * dy) / det, (a1 * dy - b1 * dx) / det)
    }

    /** Column-major OpenGL projection matching [dirToView] on this view. */
    fun projection(dest: FloatArray, offset: Int, near: Float, far: Float) {
        for (i in 0 until 16) dest[offset + i] = 0f
        // x_ndc = 2x/w - 1 and y_ndc = 1 - 2y/h, with clip w = -z.
        dest[offset + 0] = (2 * a1 / w).toFloat()
        dest[offset + 4] = (2 * a2 / w).toFloat()
        dest[offset + 8] = (1 - 2 * a0 / w).toFloat()
        dest[offset + 1] = (-2 * b1 / h).toFloat()
        dest[offset + 5] = (-2 * b2 / h).toFloat()
        dest[offset + 9] = (2 * b0 / h - 1).toFloat()
        dest[offset + 10] = -(far + near) / (far - near)
        dest[offset + 11] = -1f
        dest[offset + 14] = -2f * far * near / (far - near)
    }
}
