package art.federicomoran.arcapture

import kotlin.math.ceil

/** Ring buffer of recent samples plus a whole-session record, with nearest-rank percentiles. */
class Stat(private val cap: Int = 600) {
    private val buf = DoubleArray(cap)
    private var all = DoubleArray(1024)   // whole-session samples, up to MAX_ALL
    private var nAll: Int = 0
    private var n: Long = 0

    @Synchronized fun add(ms: Double) {
        // Once n reaches cap, the ring overwrites the oldest sample.
        buf[(n % cap).toInt()] = ms; n++
        if (nAll < MAX_ALL) {
            // Capacity doubles from 1024. Past MAX_ALL, samples still reach buf and n but not all.
            if (nAll == all.size) all = all.copyOf(all.size * 2)
            all[nAll++] = ms
        }
    }
    /** Total number of samples added. */
    @Synchronized fun count(): Long = n
    @Synchronized fun snapshot(): DoubleArray = buf.copyOf(minOf(n, cap.toLong()).toInt())
    /** All samples of the session (up to [MAX_ALL]). */
    @Synchronized fun snapshotAll(): DoubleArray = all.copyOf(nAll)
    /** Last [k] samples in chronological order. */
    @Synchronized fun lastN(k: Int): DoubleArray {
        val m = minOf(k.toLong(), minOf(n, cap.toLong())).toInt()
        // Starts at sample n-m, so the oldest of the last m samples comes first.
        return DoubleArray(m) { buf[((n - m + it) % cap).toInt()] }
    }
    fun p(q: Double) = percentile(snapshot(), q)
    /** Percentile over the whole session. */
    fun pAll(q: Double) = percentile(snapshotAll(), q)

    companion object {
        /** Cap on the number of whole-session samples kept. */
        const val MAX_ALL = 1_000_000

        /** Nearest-rank percentile; NaN for empty input. */
        fun percentile(v: DoubleArray, q: Double): Double {
            if (v.isEmpty()) return Double.NaN
            val s = v.sortedArray()
            // For example, q = 0.95 over 600 samples gives rank 570. q ≤ 0 clamps to the minimum.
            val rank = ceil(q * s.size).toInt().coerceIn(1, s.size)
            return s[rank - 1]
        }
    }
}
