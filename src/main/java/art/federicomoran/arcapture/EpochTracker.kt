package art.federicomoran.arcapture

/**
 * `ar_epoch` según SessionMeta.EPOCH_CRITERION: empieza en 1 al iniciar la sesión de captura y
 * suma 1 cuando el tracking vuelve a TRACKING habiendo pasado por STOPPED, o desde PAUSED con un
 * salto de pose > [jumpM] metros o > [jumpDeg] grados respecto de la última pose TRACKING.
 */
class EpochTracker(private val jumpM: Double, private val jumpDeg: Double) {
    private var epoch = 0
    private var last: String? = null        // estado del update anterior
    private var stopped = false             // hubo STOPPED desde la última pose TRACKING
    private var lastP: DoubleArray? = null
    private var lastQ: DoubleArray? = null

    fun onSessionStart() {
        epoch += 1
        last = null; stopped = false; lastP = null; lastQ = null
    }

    fun update(tracking: String, p: DoubleArray, q: DoubleArray): Int {
        if (tracking == "STOPPED") stopped = true
        if (tracking == "TRACKING") {
            val prev = last
            if (prev != null && prev != "TRACKING") {
                if (stopped) epoch += 1
                else if (prev == "PAUSED" && jumped(p, q)) epoch += 1
            }
            stopped = false; lastP = p.copyOf(); lastQ = q.copyOf()
        }
        last = tracking
        return epoch
    }

    private fun jumped(p: DoubleArray, q: DoubleArray): Boolean {
        val lp = lastP ?: return false
        val lq = lastQ ?: return false
        val d = Math.abs(lq[0] * q[0] + lq[1] * q[1] + lq[2] * q[2] + lq[3] * q[3]).coerceAtMost(1.0)
        val deg = Math.toDegrees(2.0 * Math.acos(d))
        return Geo.dist(lp, p) > jumpM || deg > jumpDeg
    }
}
