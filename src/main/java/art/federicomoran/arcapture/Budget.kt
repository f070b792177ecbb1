package art.federicomoran.arcapture

/**
 * Instrumentacion de coste por etapa.
 *
 * Cada etapa del pipeline reporta su tiempo; el resumen final (JSON) da la mediana y el p95
 * por etapa.
 */
class Budget {
    /** Periodo del cuadro en ms; si no es positivo no acota a los servicios que tocan la superficie. */
    @Volatile var framePeriodMs: Double = 0.0
    val stages = LinkedHashMap<String, Stat>()        // milisegundos por etapa
    val dropped = LinkedHashMap<String, java.util.concurrent.atomic.AtomicLong>() // muestras descartadas por stream
    val unavailable = LinkedHashMap<String, java.util.concurrent.atomic.AtomicLong>() // veces que cada etapa no estuvo disponible
    /** Cuadros ENTEROS no entregados, por stream. */
    private val lost = LinkedHashMap<String, java.util.concurrent.atomic.AtomicLong>()
    private val lostAll = java.util.concurrent.atomic.AtomicLong()
    /** Periodo teorico de cada servicio en ms; ausente es "sin techo". */
    val periodMs = LinkedHashMap<String, Double>()
    /** Servicios cuya salida TOCA la superficie: su p95 no puede ser mejor que el cuadro que muestra. */
    private val onRender = HashSet<String>()

    /**
     * The first call creates an empty Stat. The returned Stat is used after the lock is released.
     */
    @Synchronized fun stat(name: String): Stat = stages.getOrPut(name) { Stat() }

    @Synchronized fun drop(name: String, n: Long = 1L) {
        dropped.getOrPut(name) { java.util.concurrent.atomic.AtomicLong() }.addAndGet(n)
    }
    @Synchronized fun unavail(name: String) {
        unavailable.getOrPut(name) { java.util.concurrent.atomic.AtomicLong() }.incrementAndGet()
    }
    /**
     * Only the counters are cleared; periodMs and onRender keep the periods declared before the
     * reset.
     */
    @Synchronized fun reset() {
        stages.clear(); dropped.clear(); unavailable.clear()
        lost.clear(); lostAll.set(0)
    }

    /** Suma cuadros no entregados al total. */
    fun lostFrames(n: Long) { lostAll.addAndGet(n) }
    val lostFrames: Long get() = lostAll.get()

    /** Periodo teorico del servicio [name] en ms; con [onRender] ademas lo acota el periodo del cuadro. */
    @Synchronized fun setPeriod(name: String, ms: Double, onRender: Boolean = false) {
        periodMs[name] = ms
        if (onRender) { this.onRender.add(name) }
    }

    /** Cuadros enteros no entregados del [stream]. */
    @Synchronized fun lost(stream: String, n: Long) {
        lost.getOrPut(stream) { java.util.concurrent.atomic.AtomicLong() }.addAndGet(n)
    }

    /** Cuadros perdidos del [stream] hasta ahora. */
    @Synchronized fun lostOf(stream: String): Long = lost[stream]?.get() ?: 0L

    /** Mide el tiempo de [block] en la etapa [name]. */
    inline fun <T> time(name: String, block: () -> T): T {
        val t = System.nanoTime()
        // The finally block records the time even when block throws. Only stat() takes the lock,
        // so block itself runs unlocked. Example: 2_500_000 ns gives 2.5 ms.
        try { return block() } finally { stat(name).add((System.nanoTime() - t) / 1e6) }
    }

    /**
     * Techo que se COMPARA contra el p95 del servicio. La salida que toca la superficie no puede
     * entregar mejor que el cuadro que muestra: el techo es el menor entre su periodo y el del
     * cuadro. El resto se compara contra su propio periodo.
     */
    @Synchronized fun limitMs(name: String): Double? {
        val own = periodMs[name] ?: return null
        return if (name in onRender) {
            val frame = framePeriodMs
            // A frame period of zero or less means it is unknown, so the service's own period
            // applies unchanged.
            if (frame > 0) Math.min(own, frame) else own
        } else own
    }

    /** p95 del tiempo TOTAL por cuadro EN VIVO. NaN sin frame_total. */
    fun liveFrameP95(): Double = synchronized(this) { stages["frame_total"] }?.p(0.95) ?: Double.NaN

    @Synchronized fun toJson(): JObj {
        val st = JObj().also { o ->
            stages.forEach { (k, s) ->
                val p95 = s.pAll(0.95)
                val theo = periodMs[k]
                // limitMs also synchronizes on this; the monitor is reentrant and toJson already
                // holds it.
                val limit = limitMs(k)
                o.o(k, JObj()
                    .n("n", s.count())
                    .n("p50_ms", s.pAll(0.5))
                    .n("p95_ms", p95)
                    .also {
                        if (theo != null && limit != null) {
                            it.n("period_ms", theo)
                            // limit_ms is written only when the frame period tightened the
                            // ceiling. Example: own period 33.3 and frame period 16.7 give limit
                            // 16.7, so both fields appear.
                            if (limit != theo) it.n("limit_ms", limit)
                            // Dropped counts are looked up under the stage name. A stage is
                            // sustained only if its p95 fits the limit and nothing was dropped
                            // under that same name.
                            it.b("sustained", p95 <= limit && (dropped[k]?.get() ?: 0L) == 0L)
                        }
                    })
            }
        }
        val dr = JObj().also { o -> dropped.forEach { (k, v) -> o.n(k, v.get()) } }
        val un = JObj().also { o -> unavailable.forEach { (k, v) -> o.n(k, v.get()) } }
        val lo = JObj().also { o -> lost.forEach { (k, v) -> o.n(k, v.get()) } }
        val root = JObj().o("stages", st).o("dropped", dr).o("unavailable", un)
        root.o("lost_frames", JObj().n("total", lostAll.get()).o("per_stream", lo))
        stages["frame_total"]?.let { total ->
            val work = stages["frame_work"]
            val period = framePeriodMs
            // The profile block is emitted only when frame_total has samples and the frame period
            // is positive.
            if (period > 0) {
                val p95 = total.pAll(0.95)
                // Without frame_work this is NaN. NaN <= period is false, so sustained_work comes
                // out false.
                val p95Work = work?.pAll(0.95) ?: Double.NaN
                root.o("profile", JObj()
                    .n("period_ms", period)
                    .n("frame_total_p50_ms", total.pAll(0.5))          // toda la sesion
                    .n("frame_total_p95_ms", p95)                      // toda la sesion
                    .n("frame_work_p95_ms", p95Work)                   // toda la sesion: tiempo de carga (sin la espera)
                    .n("lost_frames", lostAll.get())                   // cuadros completos no entregados
                    .b("sustained", p95 <= period)
                    .b("sustained_work", p95Work <= period && lostAll.get() == 0L)
                    .s("note", "sustained = p95 de frame_total <= periodo del cuadro. " +
                        "frame_total incluye session.update(), que en modo BLOCKING espera el " +
                        "proximo cuadro de la camara: sano ronda el periodo. sustained_work = p95 de " +
                        "frame_work (frame_total sin update) <= periodo y ningun cuadro perdido: la carga real. " +
                        "Percentiles sobre toda la sesion."))
            }
        }
        return root
    }
}
