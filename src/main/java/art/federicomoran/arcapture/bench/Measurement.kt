/*
 * Collects everything measured for one model and backend pair. It starts as pending, with NaN or
 * -1 placeholders that stay in the JSON if a value is never set. Stage summaries keep their
 * insertion order. totalP50 and totalP95 read the "total" stage and give NaN when that stage is
 * missing.
 */
package art.federicomoran.arcapture.bench

import art.federicomoran.arcapture.JObj

/** Todo lo medido para un (modelo, backend). Un JSON por entrada; el fallo también queda registrado. */
class Measurement(val model: BenchModel, val backend: BackendSpec) {
    var status = "pending"
    var error: String? = null
    var warmup = 0
    var runs = 0
    var initMs = Double.NaN
    var firstRunMs = Double.NaN
    val stages = LinkedHashMap<String, Summary>()
    var nativeRunReported = false
    /**
     * -1 means not measured, and it is written to the JSON as is.
     */
    var nativeHeapPeakDeltaBytes = -1L
    var javaHeapPeakDeltaBytes = -1L
    /**
     * A result above 1, such as 11 / 10 = 1.1, means the last 10 runs averaged higher than the
     * first 10.
     */
    var drift = Double.NaN      // mean(últimas 10) / mean(primeras 10)
    var thermalBefore: JObj? = null
    var thermalAfter: JObj? = null
    var inputInfo: String? = null
    var outputInfo: List<String> = emptyList()
    var outputChecksum = Double.NaN
    var notes: String? = null

    val totalP50: Double get() = stages["total"]?.p50 ?: Double.NaN
    val totalP95: Double get() = stages["total"]?.p95 ?: Double.NaN

    fun toJson(): JObj {
        val st = JObj()
        // Each stage becomes a nested object under stages_ms, in the order the stages were added.
        for ((k, v) in stages) st.o(k, v.toJson())
        // The thermal objects go in through raw as their toString text, or as the literal null
        // when unset.
        return JObj()
            .s("model", model.id)
            .o("backend", backend.toJson())
            .s("status", status)
            .s("error", error)
            .n("warmup", warmup)
            .n("runs", runs)
            .n("init_ms", initMs)
            .n("first_run_ms", firstRunMs)
            .o("stages_ms", st)
            .b("run_is_native_time", nativeRunReported)
            .n("native_heap_peak_delta_bytes", nativeHeapPeakDeltaBytes)
            .n("java_heap_peak_delta_bytes", javaHeapPeakDeltaBytes)
            .n("drift_last10_over_first10", drift)
            .raw("thermal_before", thermalBefore?.toString() ?: "null")
            .raw("thermal_after", thermalAfter?.toString() ?: "null")
            .s("input", inputInfo)
            .strs("outputs", outputInfo)
            .n("output_checksum", outputChecksum)
            .s("notes", notes)
    }
}
