package art.federicomoran.arcapture

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

object Gestures {
    const val MIN_SCALE = 0.1
    const val MAX_SCALE = 10.0

    fun clampScale(s: Double) = min(MAX_SCALE, max(MIN_SCALE, s))

    fun span(x1: Float, y1: Float, x2: Float, y2: Float) =
        hypot((x2 - x1).toDouble(), (y2 - y1).toDouble())

    fun angle(x1: Float, y1: Float, x2: Float, y2: Float) =
        atan2((y2 - y1).toDouble(), (x2 - x1).toDouble())

    /** Pinch: scale *= curSpan/prevSpan, clamped. Skip if prev span is near zero. */
    fun pinch(scale: Double, prevSpan: Double, curSpan: Double): Double {
        // A span under one pixel would make the ratio explode, so the scale is left unchanged.
        if (prevSpan < 1.0) return scale
        return clampScale(scale * curSpan / prevSpan)
    }

    /**
     * Index of the nearest point within [radiusPx] of (x, y), or -1.
     * Points are interleaved x,y pairs (screen pixels); NaN points are skipped.
     */
    fun nearest(pts: DoubleArray, x: Float, y: Float, radiusPx: Double): Int {
        var best = -1
        // Starting at the radius rejects farther points, and <= lets a later point win an exact
        // tie.
        var bestD = radiusPx
        // A trailing unpaired value is ignored.
        val n = pts.size / 2
        for (i in 0 until n) {
            val px = pts[i * 2]
            val py = pts[i * 2 + 1]
            if (px.isNaN() || py.isNaN()) continue
            val d = hypot(px - x, py - y)
            if (d <= bestD) {
                bestD = d
                best = i
            }
        }
        return best
    }

    /**
     * Yaw angle (rotation around Y) extracted from quaternion [x,y,z,w].
     * yaw = atan2(2*(w*y + z*x), 1 - 2*(y*y + x*x))
     */
    fun yawOf(q: DoubleArray): Double {
        val x = q[0]; val y = q[1]; val z = q[2]; val w = q[3]
        return atan2(2.0 * (w * y + z * x), 1.0 - 2.0 * (y * y + x * x))
    }

    /** Signed angle delta wrapped into (-PI, PI]: cur - prev. */
    fun angleDelta(prev: Double, cur: Double): Double {
        var d = cur - prev
        // Loops rather than one step, so deltas of several full turns still wrap.
        while (d > PI) d -= 2.0 * PI
        while (d <= -PI) d += 2.0 * PI
        return d
    }

    /** Yaw of a screen-space twist is the NEGATED screen angle change. */
    fun twist(yaw: Double, dScreenAngle: Double) = yaw - dScreenAngle
}
