package art.federicomoran.arcapture

import java.util.Locale

class Measurement(
    val id: Int,
    val p1: HitPoint,
    val p2: HitPoint,
    val truthM: Double? = null,   // valor real, solo para calibracion
) {
    /**
     * Measured in the ar frame (pAr), not in ARCore coordinates, and recomputed on every access.
     */
    val distanceM: Double get() = Geo.dist(p1.pAr, p2.pAr)
    val absErrM: Double? get() = if (truthM != null) distanceM - truthM else null
    /**
     * Null when the truth is zero or negative, which avoids division by zero. Example: distance
     * 1.02 and truth 1.00 give abs 0.02 and rel 0.02.
     */
    val relErr: Double? get() = if (truthM != null && truthM > 0) (distanceM - truthM) / truthM else null

    companion object {
        // Dos puntos solo forman medicion si vienen de la misma epoca de tracking.
        fun sameEpoch(a: HitPoint, b: HitPoint): Boolean = a.epoch == b.epoch
    }

    /** El punto de fuente mas debil (mayor ordinal de source). */
    val weakest: HitPoint get() = if (p1.source.ordinal >= p2.source.ordinal) p1 else p2

    /** Minimo de conf1 y conf2 presentes; null si ninguno aporta conf. */
    val conf: Double? get() = listOfNotNull(p1.conf, p2.conf).minOrNull()

    /** Linea compacta para el overlay. */
    fun label(): String {
        val cm = distanceM * 100.0
        // Locale.ROOT keeps '.' as the decimal separator on any device locale.
        val base = String.format(Locale.ROOT, "%.3f m (%.1f cm)", distanceM, cm)
        val err = relErr
        // Example: 1.02 m with truth 1.00 gives "1.020 m (102.0 cm)  err +2.0%".
        return if (err != null) base + String.format(Locale.ROOT, "  err %+.1f%%", err * 100.0) else base
    }

    /**
     * Completa los campos de la medicion en o (state:"created").
     */
    fun fill(o: JObj, carried: Boolean = false): JObj {
        o.s("state", "created")
            .n("id", id)
            .a("p1", p1.pAr)
            .a("p2", p2.pAr)
            .n("distance_m", distanceM)
            .s("source1", p1.source.json)
            .s("source2", p2.source.json)
            .raw("conf", conf?.let { JObj.num(it) } ?: "null")
            .raw("conf1", p1.conf?.let { JObj.num(it) } ?: "null")
            .raw("conf2", p2.conf?.let { JObj.num(it) } ?: "null")
            // Provider de cada punto.
            .s("provider1", p1.provider)
            .s("provider2", p2.provider)
            .n("seq1", p1.seq)
            .n("seq2", p2.seq)
            .n("t1_ns", p1.tNs)
            .n("t2_ns", p2.tNs)
            .also { o -> p1.detail?.let { o.s("detail1", it) }; p2.detail?.let { o.s("detail2", it) } }
            .s("frame", "ar (Z-up, metros); p1/p2 convertidos desde ARCore con Conv.worldPoint")
        // Truth and error fields are written only for calibration measurements.
        truthM?.let { t ->
            o.n("truth_m", t)
                .n("abs_err_m", absErrM!!)
                .n("rel_err", relErr!!)
                .b("calibration", true)
        }
        if (carried) o.b("carried", true)   // medicion ya existente al empezar a grabar
        return o
    }
}
