package art.federicomoran.arcapture.bench

import art.federicomoran.arcapture.JObj
import art.federicomoran.arcapture.Stat

/** Resumen p50/p95 de una serie de tiempos (ms), vía Stat.percentile. */
data class Summary(
    val n: Int,
    val p50: Double,
    val p95: Double,
    val min: Double,
    val max: Double,
    val mean: Double,
) {
    fun toJson(): JObj {
        val o = JObj()
        o.n("n", n)
        o.n("p50", p50)
        o.n("p95", p95)
        o.n("min", min)
        o.n("max", max)
        o.n("mean", mean)
        return o
    }

    companion object {
        fun of(v: DoubleArray): Summary {
            // An empty series yields n=0 and NaN for every statistic instead of reaching
            // min()/max(), which throw on empty arrays.
            if (v.isEmpty()) {
                val nan = Double.NaN
                return Summary(0, nan, nan, nan, nan, nan)
            }
            return Summary(
                n = v.size,
                p50 = Stat.percentile(v, 0.50),
                p95 = Stat.percentile(v, 0.95),
                min = v.min(),
                max = v.max(),
                mean = v.average(),
            )
        }

        /**
         * Drift simple: mediana de las últimas k corridas / mediana de las primeras k.
         * NaN si hay menos de 2k corridas o si la primera mediana no es positiva.
         */
        fun drift(v: DoubleArray, k: Int = 10): Double {
            // With k=10 at least 20 runs are needed; with 25 runs the first 10 and last 10 are
            // compared and the middle 5 ignored.
            if (v.size < 2 * k) return Double.NaN
            val a = Stat.percentile(v.copyOfRange(0, k), 0.50)
            val b = Stat.percentile(v.copyOfRange(v.size - k, v.size), 0.50)
            // Above 1 means later runs took longer, e.g. 12.0 / 10.0 = 1.2.
            return if (a > 0) b / a else Double.NaN
        }
    }
}
