package art.federicomoran.arcapture

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Assigns each stage a rate (emissions per frame) and a phase so that the
 * per-frame load is spread out. Each stage declares a desired hz; it is due
 * about every fps/hz frames, offset by its phase. Phases are chosen by
 * simulating the load over a fixed horizon of frames, heaviest stages first,
 * minimizing the peak load and then the load around the chosen slots.
 */
class StageScheduler(specs: List<StageSpec>, val fps: Double, val heavyMs: Double = 8.0, val startupMs: Double = 30.0) {

    class Slot(val name: String, val rate: Double /*emissions/frame ∈ (0,1]*/, val phase: Int, val costMs: Double, val heavy: Boolean)

    val slots: Map<String, Slot>
    private var lastSlot = -1L
    val missed = LinkedHashMap<String, Long>()

    /** due(slot): does an emission of the stage fall in slot? rate==1 ⇒ always. */
    companion object {
        const val HORIZON = 720
        fun due(slot: Long, phase: Int, rate: Double): Boolean {
            // Slots before the phase are never due, and the phase slot itself always is. After
            // that, a slot is due when floor(t·rate) steps up. For example, rate 0.4 fires at t =
            // 0, 3, 5, 8, 10.
            val t = slot - phase; if (t < 0) return false; if (t == 0L) return true
            // The 1e-9 stops exact products such as 5·0.4 from landing just below an integer and
            // skipping an emission.
            return floor(t * rate + 1e-9) > floor((t - 1) * rate + 1e-9)
        }
        /** Parse "raw=4.5,splat=18" → {raw:4.5,splat:18.0}; ignores malformed entries. */
        fun parseCosts(text: String): Map<String, Double> =
            text.split(',', ';', ' ').mapNotNull { e ->
                e.indexOf('=').takeIf { it > 0 }?.let { e.substring(0, it).trim() to (e.substring(it + 1).trim().toDoubleOrNull() ?: return@mapNotNull null) }
            }.toMap()
    }

    init {
        require(fps > 0)
        // Stages with hz ≤ 0 get no slot, so isDue is false for them and effectiveHz returns 0.
        val active = specs.filter { it.hz > 0 }
        val load = DoubleArray(HORIZON)
        // Startup cost is charged to slots 0 and 1.
        for (i in 0 until min(2, HORIZON)) load[i] += startupMs
        val assigned = HashMap<String, Int>()
        fun place(s: StageSpec, phase: Int) {
            val rate = rate(s.hz)
            var t = 0
            while (t < HORIZON) { if (due(t.toLong(), phase, rate)) load[t] += s.costMs; t++ }
            assigned[s.name] = phase
        }
        // Stages with a forced phase are placed first, so the heuristic
        // takes their load into account when placing the others.
        for (s in active.filter { it.forcedPhase >= 0 }) place(s, s.forcedPhase)
        for (s in active.filter { it.forcedPhase < 0 }.sortedByDescending { it.costMs }) {
            val rate = rate(s.hz)
            // Phases at or beyond the period only repeat an earlier pattern. For example, rate 0.4
            // gives a period of ceil(2.5) = 3.
            val period = ceil(1.0 / rate - 1e-9).toInt().coerceAtLeast(1)
            var bestPhase = 0; var bestGlobal = Double.MAX_VALUE; var bestCost = Double.MAX_VALUE
            for (ph in 0 until period) {
                var globalMax = 0.0; var cost = 0.0
                var t = 0
                while (t < HORIZON) {
                    if (due(t.toLong(), ph, rate)) {
                        globalMax = maxOf(globalMax, load[t])
                        // The neighbouring slots count at a quarter weight.
                        cost += load[t] + ((if (t > 0) load[t - 1] else 0.0) + (if (t + 1 < HORIZON) load[t + 1] else 0.0)) * 0.25
                    }
                    t++
                }
                // A lower peak wins first, then a lower neighbour-weighted cost. On a tie the
                // earliest phase is kept.
                if (globalMax < bestGlobal - 1e-9 || (abs(globalMax - bestGlobal) <= 1e-9 && cost < bestCost - 1e-9)) {
                    bestGlobal = globalMax; bestCost = cost; bestPhase = ph
                }
            }
            place(s, bestPhase)
        }
        val out = LinkedHashMap<String, Slot>()
        // Every active stage was placed above, so assigned holds its phase.
        for (s in active) out[s.name] = Slot(s.name, rate(s.hz), assigned[s.name]!!, s.costMs, s.costMs >= heavyMs)
        slots = out
        for (n in out.keys) missed[n] = 0
    }

    /**
     * hz above fps collapses to every frame, and hz is floored at 1e-6 of fps.
     */
    private fun rate(hz: Double) = (hz / fps).coerceIn(1e-6, 1.0)

    /** Effective rate in Hz after quantizing the desired rate to the frame rate. */
    fun effectiveHz(name: String): Double = slots[name]?.let { it.rate * fps } ?: 0.0

    fun isDue(name: String, slot: Long): Boolean = slots[name]?.let { due(slot, it.phase, it.rate) } ?: false

    /** The set of due stages by slot; counts emissions missed in skipped slots. */
    fun tick(slot: Long): List<String> {
        // lastSlot starts at -1, so a first tick at slot 5 counts emissions due in slots 0..4 as
        // missed.
        if (slot <= lastSlot) return emptyList()   // already seen slot ⇒ nothing due
        for (g in lastSlot + 1 until slot) {
            for (s in slots.values) if (due(g, s.phase, s.rate)) missed[s.name] = missed[s.name]!! + 1
        }
        lastSlot = slot
        return slots.values.filter { due(slot, it.phase, it.rate) }.map { it.name }
    }

    /** Max number of heavy stages due in any single slot of the horizon. */
    fun maxHeavyPerSlot(): Int {
        var worst = 0
        for (t in 0 until HORIZON) {
            val n = slots.values.count { it.heavy && due(t.toLong(), it.phase, it.rate) }
            worst = max(worst, n)
        }
        return worst
    }

    fun toJson(): JObj {
        val stages = JObj()
        for (s in slots.values) {
            stages.o(s.name, JObj()
                .n("hz_effective", effectiveHz(s.name))
                .n("every_frames", 1.0 / s.rate)
                .n("phase", s.phase)
                .n("cost_ms", s.costMs)
                .b("heavy", s.heavy))
        }
        return stages
    }
}
