package art.federicomoran.arcapture

/**
 * Cuenta los frames que faltan entre timestamps de cámara consecutivos, a [expectedNs] por
 * frame, y lleva el slot (frame esperado) en que cae cada uno.
 */
class FrameGapDetector(private val expectedNs: Long) {
    private var prev = -1L
    /** Slot del último timestamp: 0 el primero, luego +1 más los que faltaron. */
    var slot = 0L
        private set

    /** Frames perdidos entre el timestamp aceptado anterior y [t] (0 para el primero). */
    fun update(t: Long): Int {
        if (prev < 0) { prev = t; slot = 0; return 0 }
        val periods = Math.round((t - prev).toDouble() / expectedNs)
        val missing = maxOf(0L, periods - 1).toInt()
        prev = t
        slot += 1 + missing
        return missing
    }
}
