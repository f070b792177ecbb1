package art.federicomoran.arcapture.bench

import art.federicomoran.arcapture.JObj

/** Parametros de una corrida; se guardan en el reporte. */
data class BenchConfig(
    val warmup: Int,
    val runs: Int,
    val cooldownMs: Long,
    val threadPriority: Int,
) {
    fun toJson(): JObj = JObj()
        .n("warmup", warmup)
        .n("runs", runs)
        .n("cooldown_ms", cooldownMs)
        .n("thread_priority", threadPriority)
}
