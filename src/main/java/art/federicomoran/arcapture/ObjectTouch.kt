/*
 * Translates touch events into calls on the capture engine, which is fetched again on every event;
 * with no engine it returns false and does nothing. One finger that never passes the slop gives a
 * tap on release. Passing the slop starts a drag from the down point. Two or more fingers drive
 * step-by-step scale and rotation from the first two pointers. Any gesture that moved or used
 * several fingers ends with objectCommit on up or cancel. All gesture flags are reset on each
 * ACTION_DOWN.
 */
package art.federicomoran.arcapture

import android.view.MotionEvent
import kotlin.math.hypot

/**
 * Touch de colocacion y manipulacion de objetos: 1 dedo = tap, arrastre = mover,
 * 2 dedos = escala + giro. Sin engine conectado no hace nada.
 */
class ObjectTouch(
    private val engine: () -> CaptureEngine?,
    touchSlopPx: Float,
) {
    private val slop = touchSlopPx
    private var downX = 0f
    private var downY = 0f
    private var moved = false
    private var dragBegun = false
    private var multi = false
    private var prevSpan = 0.0
    private var prevAngle = 0.0

    fun onTouch(e: MotionEvent): Boolean {
        val eng = engine() ?: return false
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = e.x; downY = e.y
                moved = false; multi = false; dragBegun = false
            }
            MotionEvent.ACTION_POINTER_DOWN -> if (e.pointerCount == 2) {
                multi = true
                // Sets the baseline for the first pair, so the first MOVE yields a change relative
                // to where the fingers landed rather than to a stale gesture.
                prevSpan = Gestures.span(e.getX(0), e.getY(0), e.getX(1), e.getY(1))
                prevAngle = Gestures.angle(e.getX(0), e.getY(0), e.getX(1), e.getY(1))
            }
            // With three or more fingers the indices shift when one lifts: the first two that stay
            // become the new baseline.
            MotionEvent.ACTION_POINTER_UP -> if (e.pointerCount > 2) {
                val (i, j) = (0 until e.pointerCount).filter { it != e.actionIndex }
                prevSpan = Gestures.span(e.getX(i), e.getY(i), e.getX(j), e.getY(j))
                prevAngle = Gestures.angle(e.getX(i), e.getY(i), e.getX(j), e.getY(j))
            }
            MotionEvent.ACTION_MOVE -> {
                if (e.pointerCount >= 2) {
                    val span = Gestures.span(e.getX(0), e.getY(0), e.getX(1), e.getY(1))
                    val ang = Gestures.angle(e.getX(0), e.getY(0), e.getX(1), e.getY(1))
                    // The scale is the ratio to the previous span, so 200 px growing to 220 px
                    // sends 1.1. A previous span under 1 px sends 1.0 instead of dividing by
                    // almost zero. The angle change is negated before it is passed on.
                    eng.objectTransform(
                        if (prevSpan < 1.0) 1.0 else span / prevSpan,
                        -Gestures.angleDelta(prevAngle, ang))
                    prevSpan = span; prevAngle = ang
                    moved = true
                } else if (!multi) {
                    // The slop test runs only once per gesture. With slop 8, a move of (6, 6)
                    // gives about 8.49 and begins the drag at the original down point, not the
                    // current one.
                    if (!moved && hypot((e.x - downX).toDouble(), (e.y - downY).toDouble()) > slop) {
                        moved = true; dragBegun = true
                        eng.objectDragBegin(downX, downY)
                    }
                    if (dragBegun) eng.objectDrag(e.x, e.y)
                }
            }
            MotionEvent.ACTION_UP ->
                if (!moved && !multi) eng.objectTap(e.x, e.y) else eng.objectCommit()
            MotionEvent.ACTION_CANCEL -> eng.objectCommit()
        }
        return true
    }
}
