package art.federicomoran.arcapture

/**
 * Distanciometro AR: cada par de puntos tocados forma una medicion.
 *
 * Invalidacion: cada punto guarda la epoca de tracking de procedencia; al cambiar
 * la epoca las mediciones anteriores se ocultan (con aviso). Un par de puntos
 * de epocas distintas nunca forma medicion.
 *
 * Calibracion: si calibTruthM esta puesto, la medicion que cierra el par lo toma
 * como valor real (error absoluto y relativo) y el valor se limpia.
 */
class MeasureTool(private val log: ((JObj) -> Unit, provider: String) -> Boolean) {

    val items = ArrayList<Measurement>()
    private val logged = ArrayList<Measurement>()   // registradas mientras se graba; base del resumen
    private var recording = false
    private var epoch = 0
    private var pending: HitPoint? = null
    private var nextId = 1
    private var status = ""

    /** truth_m del proximo par cerrado (null = medicion normal). */
    var calibTruthM: Double? = null

    /** Ultimo estado publicado (volatile). */
    @Volatile var snapshot = MeasureSnapshot(emptyList(), null, "", "")
        private set

    val currentEpoch: Int get() = epoch

    fun setEpoch(e: Int) {
        // Same epoch does nothing, so repeated calls keep the status and skip republishing.
        if (e == epoch) return
        // Checked before pending is cleared, so a lone point 1 also triggers the warning.
        val hadData = items.isNotEmpty() || pending != null
        epoch = e
        pending = null
        if (hadData) status = "se perdio el origen del tracking: se ocultaron las mediciones anteriores; repetir"
        publish()
    }

    fun tap(point: HitPoint?, reason: String?) {
        if (point == null) {
            status = "sin punto ahi: ${reason ?: "?"}"
            publish()
            return
        }
        val p1 = pending
        if (p1 == null) {
            pending = point
            status = "punto 1 (${point.source.json}${point.conf?.let { " conf %.2f".format(java.util.Locale.ROOT, it) } ?: ""}): tocar el 2"
            publish()
            return
        }
        // The new point replaces the old point 1 instead of being dropped, so the user only needs
        // one more tap.
        if (!Measurement.sameEpoch(p1, point)) {
            // El tracking cambio entre los dos toques: el anterior era un solo punto, no mezclo.
            pending = point
            status = "el tracking cambio entre los dos puntos: este es el nuevo punto 1"
            publish()
            return
        }
        pending = null
        val m = Measurement(nextId++, p1, point, calibTruthM)
        // The truth value applies to this one closed pair only; clearing it makes the next pair a
        // normal measurement.
        if (calibTruthM != null) calibTruthM = null
        items.add(m)
        status = "${m.label()}  [${p1.source.json}+${point.source.json}]"
        record(m)
        publish()
    }

    private fun record(m: Measurement, carried: Boolean = false) {
        // Added to logged only when log reports success, so the summary counts only written
        // entries.
        if (recording && log({ m.fill(it, carried) }, m.weakest.provider)) logged.add(m)
    }

    /** Borra el punto 1 pendiente o, si no hay, la ultima medicion (preferentemente de la epoca actual). */
    fun deleteLast() {
        if (pending != null) { pending = null; status = "punto 1 cancelado"; publish(); return }
        // Prefers the newest visible measurement, then falls back to the newest hidden one; does
        // nothing when there are none.
        val m = items.lastOrNull { it.p1.epoch == epoch } ?: items.lastOrNull() ?: return
        delete(m)
    }

    fun delete(m: Measurement) {
        items.remove(m); logged.remove(m)
        if (recording) log({ it.s("state", "deleted").n("id", m.id) }, m.weakest.provider)
        status = "medicion ${m.id} borrada"
        publish()
    }

    fun clear() {
        // Iterates over a copy because delete removes from items.
        for (m in ArrayList(items)) delete(m)
        pending = null
        status = "mediciones borradas"
        publish()
    }

    fun startRecording() {
        recording = true
        // Starting a recording resets the summary base; measurements that already exist are logged
        // again, marked as carried.
        logged.clear()
        for (m in items) record(m, carried = true)
        publish()
    }

    fun stopRecording() {
        recording = false
    }

    fun summary(): CalibSummary = CalibSummary.of(logged)

    /** Resumen JSON de las mediciones registradas. */
    fun summaryJson(): JObj {
        val s = summary()
        return JObj()
            .s("v", "ar/1")
            .n("measurements", logged.size)
            .o("calibration", s.toJson())
            .raw("list", logged.joinToString(",", "[", "]") { m ->
                JObj().n("id", m.id)
                    .n("distance_m", m.distanceM)
                    .s("source1", m.p1.source.json)
                    .s("source2", m.p2.source.json)
                    .raw("truth_m", m.truthM?.let { JObj.num(it) } ?: "null")
                    .raw("rel_err", m.relErr?.let { JObj.num(it) } ?: "null")
                    .toString()
            })
    }

    private fun publish() {
        // The overlay summary uses every item, including hidden ones from older epochs, while
        // summaryJson uses logged only.
        val summary = CalibSummary.of(items)
        snapshot = MeasureSnapshot(
            items = items.map {
                MeasureView(
                    id = it.id,
                    p1 = it.p1.pArcore,
                    p2 = it.p2.pArcore,
                    label = it.label(),
                    calibration = it.truthM != null,
                    visible = it.p1.epoch == epoch && it.p2.epoch == epoch,
                )
            },
            pending = pending?.pArcore,
            status = status + (calibTruthM?.let { "\n[calibrando: medida real %.1f cm]".format(java.util.Locale.ROOT, it * 100) } ?: ""),
            summary = if (summary.n > 0) summary.text() else "",
        )
    }

    /** Re-publica label y resumen desde items. */
    fun refresh() = publish()
}
