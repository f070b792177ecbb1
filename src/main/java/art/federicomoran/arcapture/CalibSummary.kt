/*
 * Summarizes calibration error over only those measurements that carry a real, known value. `of()`
 * filters them and derives these figures: signed and absolute relative error, the median and
 * maximum absolute error, RMSE in metres, and a signed mean per source pair. `toJson()` and
 * `text()` render the same fields. With no evaluable measurement, `of()` returns n=0 with NaN
 * statistics and an empty map, and `text()` short-circuits to a fixed message.
 */
package art.federicomoran.arcapture

/**
 * Resumen de la CALIBRACION acumulada: error de las mediciones que tienen medida real.
 */
class CalibSummary(
    val n: Int,
    /** Sesgo con signo: positivo = sobrestima, negativo = subestima. */
    val meanRelErr: Double,
    val meanAbsRelErr: Double,
    val medianAbsRelErr: Double,
    val maxAbsRelErr: Double,
    val rmseM: Double,
    /** Por pareja de fuentes (alfabetico): conteo y error medio con signo. */
    val bySources: Map<String, Pair<Int, Double>>
) {
    /**
     * Writes every field even when n is 0, so the NaN statistics from `of()`'s empty case reach
     * the JSON unchanged.
     */
    fun toJson(): JObj {
        val src = JObj().also {
            bySources.forEach { (k, v) -> it.o(k, JObj().n("n", v.first).n("mean_rel_err", v.second)) }
        }
        return JObj().n("n", n)
            .n("mean_rel_err", meanRelErr)         // sesgo con signo
            .n("mean_abs_rel_err", meanAbsRelErr)
            .n("median_abs_rel_err", medianAbsRelErr)
            .n("max_abs_rel_err", maxAbsRelErr)
            .n("rmse_m", rmseM)
            .o("by_sources", src)
            .s("note", "error relativo = (medido - real) / real; sesgo = mean_rel_err con signo. " +
                "La precision real NO esta validada hasta que haya mediciones contra una medida conocida.")
    }

    fun text(): String {
        if (n == 0) return "calibracion: sin mediciones con medida real"
        // Ratios are multiplied by 100 to print percent and `rmseM` by 100 to print centimetres.
        // Locale.ROOT keeps the decimal separator a dot, e.g. meanRelErr -0.023 prints "-2.3%".
        val head = "calibracion n=$n  sesgo %+.1f%%  |err| medio %.1f%% mediana %.1f%% max %.1f%%  rmse %.1f cm".format(
            java.util.Locale.ROOT, meanRelErr * 100.0, meanAbsRelErr * 100.0,
            medianAbsRelErr * 100.0, maxAbsRelErr * 100.0, rmseM * 100.0)
        return buildString {
            append(head)
            bySources.forEach { (k, v) -> append("\n  %s: n=%d sesgo %+.1f%%".format(java.util.Locale.ROOT, k, v.first, v.second * 100.0)) }
        }
    }

    companion object {
        fun of(ms: List<Measurement>): CalibSummary {
            val evaluadas = ms.filter { it.relErr != null }          // solo las que tienen real
            if (evaluadas.isEmpty()) return CalibSummary(0, Double.NaN, Double.NaN, Double.NaN,
                Double.NaN, Double.NaN, emptyMap())
            val rel = evaluadas.map { it.relErr!! }
            val abs = rel.map { Math.abs(it) }.sorted()
            // Median of the sorted absolute errors: for [0.01, 0.02, 0.04, 0.10] the size is even,
            // giving (0.02+0.04)/2 = 0.03; an odd size takes the middle element.
            val mediana = if (abs.size % 2 == 1) abs[abs.size / 2]
                          else (abs[abs.size / 2 - 1] + abs[abs.size / 2]) / 2.0
            // Relies on every measurement with a `relErr` also having an `absErrM`; the errors are
            // squared, averaged, then square-rooted into metres.
            val rmse = Math.sqrt(evaluadas.map { it.absErrM!! * it.absErrM!! }.average())
            // Sorting the two source names makes A+B and B+A share one group, e.g. "lidar" and
            // "depth" both map to "depth+lidar".
            val porPar = evaluadas.groupBy { listOf(it.p1.source.json, it.p2.source.json).sorted().joinToString("+") }
                .mapValues { Pair(it.value.size, it.value.map { m -> m.relErr!! }.average()) }
            // `abs.last()` is the maximum because `abs` is sorted ascending.
            return CalibSummary(evaluadas.size, rel.average(), abs.average(), mediana, abs.last(), rmse, porPar)
        }
    }
}
