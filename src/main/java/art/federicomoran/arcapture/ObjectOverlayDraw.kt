package art.federicomoran.arcapture

import android.graphics.Canvas
import android.graphics.Paint

/** Parte de ToolOverlay para los objetos 3D: marcas en el origen proyectado y líneas de estado. */
object ObjectOverlayDraw {

    /** Marca cada objeto en su origen proyectado; el seleccionado, con una marca mayor y doble aro. */
    fun draw(c: Canvas, engine: CaptureEngine, cs: CaptureEngine.CamSnap?, w: Int, h: Int,
             dp: Float, dot: Paint, dotRing: Paint) {
        if (cs == null) return
        for (o in engine.objects.snapshot.items) {
            val p = Geo.worldToScreen(cs.view, cs.proj, o.t, w, h) ?: continue
            val x = p[0].toFloat(); val y = p[1].toFloat()
            val r = (if (o.selected) 9f else 5f) * dp
            c.drawCircle(x, y, r, dot)
            c.drawCircle(x, y, r, dotRing)
            if (o.selected) c.drawCircle(x, y, r + 4f * dp, dotRing)
        }
    }

    /** Líneas de estado y de render de los objetos en modo OBJETO o si hay objetos; si no, null. */
    fun status(engine: CaptureEngine, objectMode: Boolean): String? {
        val s = engine.objects.snapshot
        if (!objectMode && s.items.isEmpty()) return null
        val lines = ArrayList<String>()
        if (objectMode) lines.add("OBJETO: tocar un plano para colocar; arrastrar mueve, dos dedos escalan y giran")
        if (s.status.isNotEmpty()) lines.add(s.status)
        lines.add("${s.items.size} objeto(s) | ${s.renderInfo}")
        return lines.joinToString("\n")
    }

    /** Hay objetos en pantalla (colocados y con tracking). */
    fun active(engine: CaptureEngine): Boolean =
        engine.objects.snapshot.items.any { it.state == "TRACKING" }
}
