// Stand-in for ARCore's com.google.ar.core.Plane (com.google.ar:core:1.56.0), part of a simulated
// device for this project, not ARCore: the detected floor. Its polygon (x,z pairs in the plane's local
// frame, Y = normal) grows from about 1.2 m to 4 m across (1 m a second) as the simulated phone keeps looking, and its
// centre pose sits at the centre of the polygon's bounding rectangle, as ARCore reports it.
package com.google.ar.core

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

class Plane internal constructor(private val session: Session, private val base: Pose) : Trackable {
    enum class Type { HORIZONTAL_UPWARD_FACING, HORIZONTAL_DOWNWARD_FACING, VERTICAL }

    val type: Type = Type.HORIZONTAL_UPWARD_FACING
    /** The floor is one plane for the whole session: nothing subsumes it. */
    val subsumedBy: Plane? = null
    var centerPose: Pose = base
        private set
    var extentX = 0f
        private set
    var extentZ = 0f
        private set
    private var poly = FloatArray(0)
    override val trackingState: TrackingState get() = session.trackingState()

    /** A copy of the current polygon, position 0. */
    val polygon: FloatBuffer
        get() = ByteBuffer.allocateDirect(poly.size * 4).order(ByteOrder.nativeOrder())
            .asFloatBuffer().apply { put(poly); rewind() }

    /** The polygon after [seconds] of being tracked: 12 vertices around the base point. */
    internal fun grow(seconds: Double) {
        val r = min(4.0, 1.2 + seconds) / 2
        val n = 12
        val xs = DoubleArray(n); val zs = DoubleArray(n)
        for (i in 0 until n) {
            val a = 2 * PI * i / n
            val ri = r * (0.85 + 0.15 * cos(3 * a + 0.7))
            xs[i] = ri * cos(a); zs[i] = ri * sin(a)
        }
        val mx = (xs.max() + xs.min()) / 2
        val mz = (zs.max() + zs.min()) / 2
        centerPose = base.compose(Pose.makeTranslation(mx.toFloat(), 0f, mz.toFloat()))
        extentX = (xs.max() - xs.min()).toFloat()
        extentZ = (zs.max() - zs.min()).toFloat()
        // ARCore lists the vertices counter-clockwise seen from above (+Y).
        poly = FloatArray(2 * n) { j ->
            val i = n - 1 - j / 2
            (if (j % 2 == 0) xs[i] - mx else zs[i] - mz).toFloat()
        }
    }

    /** Whether the pose's position, projected onto the plane, lies inside the polygon. */
    fun isPoseInPolygon(pose: Pose): Boolean {
        val p = centerPose.inverse().transformPoint(floatArrayOf(pose.tx(), pose.ty(), pose.tz()))
        val x = p[0]; val z = p[2]
        val n = poly.size / 2
        var inside = false
        var j = n - 1
        for (i in 0 until n) {
            val xi = poly[2 * i]; val zi = poly[2 * i + 1]
            val xj = poly[2 * j]; val zj = poly[2 * j + 1]
            if ((zi > z) != (zj > z) && x < (xj - xi) * (z - zi) / (zj - zi) + xi) inside = !inside
            j = i
        }
        return inside
    }
}
