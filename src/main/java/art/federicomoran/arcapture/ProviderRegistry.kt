/*
 * Decides, once per frame window, which local providers of each stream keep running and which are
 * demoted. evaluate first re-promotes providers whose retry wait has run out. It then demotes any
 * provider whose recent p95 cost stays over its limit for policy.badWindows windows, and under
 * global load or queue drops it demotes one victim chosen by estimated load. Every transition goes
 * through change, which logs an event and rebuilds the snapshot. Methods that touch state lock the
 * instance, while readers of snapshot need no lock.
 */
package art.federicomoran.arcapture

import java.util.Locale
import kotlin.comparisons.compareBy

/**
 * Registro de proveedores con activación DINÁMICA por ventanas de cuadros:
 * baja los proveedores locales cuyo coste p95 supera su limit_ms (o el que más
 * carga bajo presión global) y los reintenta tras una espera exponencial con tope.
 *  - Co-ejecución: en streams co_run todos los proveedores local+disponible+no
 *    bajados corren a la vez; en el resto solo el activo.
 *  - Descartes de cola cuentan como estrés por stream, igual que el
 *    frame_work p95 global.
 */
class ProviderRegistry(providers: List<CapabilityProvider>, val policy: ProviderPolicy = ProviderPolicy()) {
    /**
     * Sorting by stream and then by descending quality makes the first candidate of each stream
     * its best one, which active, build and activeAfter rely on.
     */
    private val all = providers.sortedWith(compareBy({ it.stream }, { -it.quality }))
    /**
     * A LinkedHashMap keeps the sorted order, so evaluate visits providers and breaks victim ties
     * in a fixed order. A later provider with a duplicate id replaces the earlier state.
     */
    private val states = LinkedHashMap<String, ProviderState>().apply {
        all.forEach { put(it.id, ProviderState(it)) }
    }
    /**
     * Counts evaluate calls; retryAt and lastChange are measured in these windows.
     */
    private var window = 0
    /**
     * Consecutive stressed windows, and the load.samples count at the last global demotion, so
     * slowness is judged only on minSamples frames taken after it.
     */
    private var globalBad = 0
    private var globalBaseline = 0L
    private val events = ArrayList<ProviderEvent>()
    private val observed = HashMap<String, String>()
    /**
     * Starting far below zero lets the cooldown pass from the first window: 1 - (-1000) >= 10.
     */
    private var lastChange = -1_000

    /**
     * Volatile so other threads see the latest snapshot without the lock; it is only ever replaced
     * whole, never mutated.
     */
    @Volatile
    var snapshot: ProviderSnapshot = ProviderSnapshot.EMPTY
        private set

    init {
        synchronized(this) { snapshot = build() }
    }

    /** Flujos distintos presentes, en el orden de los proveedores ordenados. */
    val streams: List<String> get() = all.map { it.stream }.distinct()

    fun providers(stream: String) = all.filter { it.stream == stream }

    fun available(stream: String) = providers(stream).filter { it.available }

    /** El proveedor local activo de un stream (el de mayor calidad disponible y no bajado). */
    @Synchronized
    fun active(stream: String): CapabilityProvider? = candidates(stream).firstOrNull()

    /**
     * Server providers are never candidates. The !! relies on every provider having a state entry.
     */
    private fun candidates(stream: String) = providers(stream)
        .filter { it.available && it.kind != ProviderKind.SERVER && !states[it.id]!!.demoted }

    @Synchronized
    fun isDemoted(id: String) = states[id]?.demoted == true

    /**
     * Streams without a local candidate get no entry, so ProviderSnapshot.runs is false for them.
     * Co-run streams list all candidates, others only the best.
     */
    private fun build(): ProviderSnapshot = ProviderSnapshot(buildMap {
        for (stream in streams) {
            val local = candidates(stream)
            if (local.isEmpty()) continue   // cubierto por el servidor: sin entrada
            put(stream, if (stream in policy.coRun) local.map { it.id } else listOf(local.first().id))
        }
    })

    /**
     * Returns a copy, so callers can iterate while evaluate appends.
     */
    @Synchronized
    fun events(): List<ProviderEvent> = ArrayList(events)

    /** Resolución observada de un proveedor; se conserva la primera. */
    @Synchronized
    fun observe(id: String, resolution: String) {
        observed.putIfAbsent(id, resolution)
    }

    /** Una ventana de cuadros. Devuelve las transiciones ocurridas. */
    @Synchronized
    fun evaluate(costs: CostView, load: GlobalLoad?, seq: Long, tNs: Long): List<ProviderEvent> {
        // Incremented first, so a retryAt set in window w with a wait of 30 fires in the call
        // where window reaches w+30.
        window++
        val out = mutableListOf<ProviderEvent>()
        // 1) recuperación: espera agotada → vuelve al camino activo y re-mide
        for (s in states.values) {
            if (s.demoted && window >= s.retryAt) {
                // Resetting the baseline and drop total means only samples and drops after the
                // retry count toward a new demotion. A missing cost stage is looked up under the
                // empty key.
                s.baseline = costs.total(s.provider.costStage ?: "")?.n ?: 0
                s.lastDropped = costs.dropped(s.provider.stream)
                change(seq, tNs, out, s, demote = false, reason = "reintento")
            }
        }
        // 2) proveedores: ¿se sostienen sus límites con muestras desde el baseline?
        for (s in states.values) {
            val p = s.provider
            // Essential providers are never demoted here or by the global step.
            if (s.demoted || !p.available || p.essential || p.kind == ProviderKind.SERVER) continue
            val stage = p.costStage ?: continue
            val cost = costs.total(stage) ?: continue
            // Samples since the baseline, for example n=150 and baseline=140 give 10, fewer than
            // the default 20, so no verdict is reached.
            val fresh = cost.n - s.baseline
            if (fresh < policy.minSamples) continue   // sin evidencia nueva = supuesto OK
            // The window is capped at recentSamples: 50 fresh samples give 50, while 500 give 120.
            val recent = costs.recent(stage, minOf(fresh, policy.recentSamples.toLong()).toInt())
                ?: continue
            // With no limit a provider is always counted as good.
            if (recent.limitMs != null && recent.p95 > recent.limitMs) {
                s.bad++; s.good = 0
                // The retry wait doubles per demotion and the shift is capped at 10. With the
                // defaults the waits are 30, 60, 120, 240 and 480, then 600 from the sixth
                // demotion on, since 960 is capped.
                if (s.bad >= policy.badWindows) {
                    s.demotions++
                    s.retryAt = window + minOf(
                        policy.retryWindows * (1 shl minOf(s.demotions - 1, 10)), policy.maxRetryWindows)
                    change(seq, tNs, out, s, demote = true, reason =
                        "p95 %.1f ms > limite %.1f ms (%d ventanas)".format(
                            Locale.ROOT, recent.p95, recent.limitMs, policy.badWindows))
                }
            } else {
                s.good++; s.bad = 0
            }
        }
        // 3) degradación GLOBAL: peor frame_work agregado, o descartes de cola
        val cool = load != null && window - lastChange >= policy.cooldownWindows
        if (load != null && cool) {
            // Updates lastDropped for every state, demoted and server ones included. Drops that
            // pile up during a cooldown count at the next check.
            val pressuredStreams = states.values.mapNotNull { s ->
                val total = costs.dropped(s.provider.stream)
                val pressured = total > s.lastDropped
                s.lastDropped = total
                s.provider.stream.takeIf { pressured }
            }.toSet()
            val enoughData = load.samples - globalBaseline >= policy.minSamples
            val slow = enoughData && load.workP95 > load.periodMs
            if (slow || pressuredStreams.isNotEmpty()) {
                globalBad++
                if (globalBad >= policy.badWindows) {
                    // Under drop pressure only pressured streams are eligible. The victim has the
                    // highest estimated load, and on a tie the lower quality wins.
                    val victim = states.values
                        .filter { !it.demoted && it.provider.available && !it.provider.essential &&
                                it.provider.kind != ProviderKind.SERVER &&
                                (pressuredStreams.isEmpty() || it.provider.stream in pressuredStreams) }
                        .maxWithOrNull(compareBy({ loadOf(it, costs) }, { -it.provider.quality }))
                    if (victim != null) {
                        victim.demotions++
                        victim.retryAt = window + minOf(
                            policy.retryWindows * (1 shl minOf(victim.demotions - 1, 10)), policy.maxRetryWindows)
                        change(seq, tNs, out, victim, demote = true, reason =
                            if (pressuredStreams.isNotEmpty()) "descartes de cola en ${victim.provider.stream}"
                            else "frame_work p95 %.1f ms > cuadro %.1f ms".format(
                                Locale.ROOT, load.workP95, load.periodMs))
                    }
                    // Both are reset even when no victim qualifies, so stress must build again for
                    // badWindows windows.
                    globalBad = 0
                    globalBaseline = load.samples
                }
            } else {
                globalBad = 0
            }
        }
        return out
    }

    private fun change(seq: Long, tNs: Long, out: MutableList<ProviderEvent>, s: ProviderState,
                       demote: Boolean, reason: String) {
        val stream = s.provider.stream
        // Taken before the flag flips, so the event shows the stream's active provider moving, for
        // example from the demoted best one to the next, or to "server" if none is left.
        val before = activeAfter(stream)
        s.demoted = demote
        s.bad = 0; s.good = 0
        s.lastReason = reason
        val event = ProviderEvent(window, seq, tNs, stream, s.provider.id,
            if (demote) "demote" else "promote", before, activeAfter(stream), reason)
        events.add(event); out.add(event)
        // Per-provider changes also restart the global cooldown.
        lastChange = window
        snapshot = build()
    }

    /** Carga estimada de un proveedor: coste p50 × frecuencia (ms por segundo). */
    private fun loadOf(s: ProviderState, costs: CostView): Double {
        // With no stage or no samples the load is 0. A missing hz counts as 1.0, so p50 4 ms at 30
        // Hz gives 120.
        val stage = s.provider.costStage ?: return 0.0
        val cost = costs.total(stage) ?: return 0.0
        return cost.p50 * (s.provider.hz ?: 1.0)
    }

    /** El activo actual del stream, o "server" si no queda ningún candidato local. */
    private fun activeAfter(stream: String) = candidates(stream).firstOrNull()?.id ?: "server"

    @Synchronized
    fun toJson(costs: CostView?): JObj {
        val streamsObj = JObj()
        for (stream in streams) {
            val local = candidates(stream)
            val active = local.firstOrNull()?.id ?: "server"
            val provs = providers(stream).map { p ->
                val s = states[p.id]!!
                val obj = JObj().s("id", p.id).s("kind", p.kind.json)
                    .n("quality", p.quality).b("available", p.available)
                if (!p.available && p.unavailableReason != null) obj.s("unavailable_reason", p.unavailableReason)
                (observed[p.id] ?: p.resolution)?.let { res -> obj.s("resolution", res) }
                p.hz?.let { h -> obj.n("hz", h) }
                p.unit?.let { u -> obj.s("unit", u) }
                p.license?.let { lic -> obj.s("license", lic) }
                obj.b("essential", p.essential)
                    .s("status", when {
                        !p.available -> "unavailable"
                        s.demoted -> "demoted"
                        p.kind == ProviderKind.SERVER -> "server"
                        else -> "active"
                    })
                s.lastReason?.let { obj.s("last_reason", it) }
                obj.n("demotions", s.demotions)
                val cost = p.costStage?.let { costs?.total(it) }
                if (p.costStage != null) {
                    obj.o("cost", JObj().s("stage", p.costStage).apply {
                        if (cost != null) {
                            n("n", cost.n).n("p50_ms", cost.p50).n("p95_ms", cost.p95)
                            cost.limitMs?.let { n("limit_ms", it) }
                            // A cost with no limit is reported as sustained.
                            b("sustained", cost.limitMs == null || cost.p95 <= cost.limitMs)
                        } else {
                            this.s("note", "sin muestras: no medido todavia; se supone sostenido")
                        }
                    })
                }
                obj
            }
            // covered_by solo cuando el stream lo cubre el servidor (activo = "server")
            streamsObj.o(stream, JObj().s("active", active)
                .strs("running", snapshot.running[stream].orEmpty())
                .s("covered_by", if (local.isEmpty()) "server" else null)
                .arr("providers", provs))
        }
        return JObj().s("v", "ar/1")
            .o("policy", JObj()
                .n("min_samples", policy.minSamples)
                .n("bad_windows", policy.badWindows)
                .n("retry_windows", policy.retryWindows)
                .n("cooldown_windows", policy.cooldownWindows)
                .strs("co_run", policy.coRun.toList())
                .s("selection", "activo = mayor calidad, disponible, local y no bajado; si ninguno, lo cubre el servidor"))
            .o("streams", streamsObj)
            .arr("events", events.map { it.toJson() })
    }

    /**
     * Mutable per-provider state owned by the registry. The bad and good counts are consecutive
     * windows and are reset by change.
     */
    private class ProviderState(val provider: CapabilityProvider) {
        var bad = 0
        var good = 0
        var demoted = false
        var retryAt = 0
        var demotions = 0
        var baseline = 0L
        var lastDropped = 0L
        var lastReason: String? = null
    }
}
