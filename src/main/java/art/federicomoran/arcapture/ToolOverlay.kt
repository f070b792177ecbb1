/*
 * Draws finished measurement segments, the pending point, object overlays and a status text block
 * over the camera, and routes touches according to the current mode. Each frame reads the engine's
 * camera snapshot and measurement snapshot, and projects world points to pixels with
 * Geo.worldToScreen. In MEASURE mode a finger lift calls the engine's measureTap. In OBJECT mode
 * touches go to objectTouch, and in NONE they pass through. While work is visible the view keeps
 * asking for the next animation frame, so the drawing follows camera motion without outside
 * invalidation.
 */
package art.federicomoran.arcapture

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View

/** Vista transparente sobre la cámara para MEDIR: el tap se consume, el engine calcula el
 *  punto del mundo y se dibujan las medidas proyectadas con el snapshot de cámara del engine. */
class ToolOverlay(ctx: Context, private val engine: () -> CaptureEngine?) : View(ctx) {

    enum class Mode { NONE, MEASURE, OBJECT }
    @Volatile var mode: Mode = Mode.NONE
        set(v) { field = v; postInvalidateOnAnimation() }

    /**
     * Every size below is multiplied by density to keep its physical size; at density 3 the
     * segment stroke is 9 px.
     */
    private val dp = resources.displayMetrics.density
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(255, 214, 0)
        strokeWidth = 3f * dp
        style = Paint.Style.STROKE
    }
    /**
     * Copies the yellow stroke and changes only the color, for segments flagged as calibration.
     */
    private val lineCal = Paint(line).apply { color = Color.rgb(0, 229, 255) } // calibración
    private val dot = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; style = Paint.Style.FILL }
    private val dotRing = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; style = Paint.Style.STROKE; strokeWidth = 2f * dp }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = 15f * dp; typeface = android.graphics.Typeface.DEFAULT_BOLD }
    private val textBg = Paint().apply { color = Color.argb(170, 0, 0, 0) }
    private val small = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = 11f * dp; typeface = android.graphics.Typeface.MONOSPACE }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        return when (mode) {
            Mode.NONE -> false
            Mode.MEASURE -> {
                // Al levantar el dedo se mide; el resto del gesto se consume.
                if (e.actionMasked == MotionEvent.ACTION_UP) engine()?.measureTap(e.x, e.y)
                // Returning true for every event, ACTION_DOWN included, is what keeps the later
                // ACTION_UP coming to this view.
                true
            }
            // With no dispatcher set, OBJECT mode consumes nothing, just like NONE.
            Mode.OBJECT -> objectTouch?.invoke(e) ?: false
        }
    }

    /** Dispatcher de edición de objetos; null si no hay. */
    var objectTouch: ((MotionEvent) -> Boolean)? = null

    override fun onDraw(c: Canvas) {
        // Without an engine nothing is drawn and no further frame is requested, so the refresh
        // loop stops until something else invalidates.
        val eng = engine() ?: return
        val snap = eng.camSnap
        val ms = eng.measure.snapshot
        // Only measures need the camera pose; object overlays and the status block still draw when
        // the snapshot is null.
        if (snap != null) {
            for (item in ms.items) {
                if (!item.visible) continue
                // If either end fails to project, the whole segment is skipped, including its dots
                // and label.
                val a = Geo.worldToScreen(snap.view, snap.proj, item.p1, width, height) ?: continue
                val b = Geo.worldToScreen(snap.view, snap.proj, item.p2, width, height) ?: continue
                c.drawLine(a[0].toFloat(), a[1].toFloat(), b[0].toFloat(), b[1].toFloat(),
                    if (item.calibration) lineCal else line)
                for (p in arrayOf(a, b)) {
                    c.drawCircle(p[0].toFloat(), p[1].toFloat(), 6f * dp, dot)
                    c.drawCircle(p[0].toFloat(), p[1].toFloat(), 6f * dp, dotRing)
                }
                // etiqueta en el medio del segmento
                val lx = ((a[0] + b[0]) / 2).toFloat()
                val ly = ((a[1] + b[1]) / 2).toFloat()
                val tw = text.measureText(item.label)
                // The box covers the text height above the baseline plus 4 dp, 6 dp below it and 6
                // dp of side padding; a 100 px label at density 2 gets a 124 px wide box.
                c.drawRect(lx - tw / 2 - 6 * dp, ly - text.textSize - 4 * dp, lx + tw / 2 + 6 * dp, ly + 6 * dp, textBg)
                c.drawText(item.label, lx - tw / 2, ly, text)
            }
            // The pending point gets a larger 8 dp dot so it stands apart from finished ends.
            ms.pending?.let { pend ->
                Geo.worldToScreen(snap.view, snap.proj, pend, width, height)?.let {
                    c.drawCircle(it[0].toFloat(), it[1].toFloat(), 8f * dp, dot)
                    c.drawCircle(it[0].toFloat(), it[1].toFloat(), 8f * dp, dotRing)
                }
            }
        }
        // Object overlays are drawn after the measures so they sit on top, and they reuse the same
        // dot paints.
        ObjectOverlayDraw.draw(c, eng, snap, width, height, dp, dot, dotRing)
        // bloque de estado arriba a la izquierda, una línea debajo de otra
        var y = 18f * dp
        val lines = ArrayList<String>()
        if (mode == Mode.MEASURE) lines.add(
            "MEDIR: tocar dos puntos" + if (!eng.recording) "  (sin grabar: no queda en la sesion)" else ""
        )
        // Status text shows only in MEASURE mode or once measures exist, so a leftover message
        // stays hidden otherwise; multi-line strings are split so each line gets its own
        // background.
        if (ms.status.isNotEmpty() && (mode == Mode.MEASURE || ms.items.isNotEmpty())) lines.addAll(ms.status.lines())
        if (ms.summary.isNotEmpty()) lines.addAll(ms.summary.lines())
        ObjectOverlayDraw.status(eng, mode == Mode.OBJECT)?.let { lines.addAll(it.lines()) }
        for (ln in lines) {
            val tw = small.measureText(ln)
            c.drawRect(4 * dp, y - small.textSize, 4 * dp + tw + 6 * dp, y + 4 * dp, textBg)
            c.drawText(ln, 7 * dp, y, small)
            // Each line advances by text size plus 5 dp; at density 2 that is 22 + 10 = 32 px.
            y += small.textSize + 5 * dp
        }
        // refresco continuo mientras hay un modo activo, medidas u overlays de objetos activos
        if (mode != Mode.NONE || ms.items.isNotEmpty() || ObjectOverlayDraw.active(eng)) postInvalidateOnAnimation()
    }
}
