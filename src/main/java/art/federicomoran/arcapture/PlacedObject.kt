package art.federicomoran.arcapture

import java.util.Locale

/** Objeto colocado: pose ar anclada al anchor + escala base por tamano real + ajuste del usuario. */
class PlacedObject(
    val id: Int,
    val asset: AssetInfo,
    var anchorId: Int,
    var q: DoubleArray,   // cuaternion ar
    var t: DoubleArray,   // centro XZ de la base (ar)
    var yaw: Double,      // giro sobre la vertical
    var scale: Double,    // ajuste del usuario sobre la base por tamano
    val baseScale: Double,
) {
    /**
     * Locale.ROOT keeps ASCII digits. Ids of 100 or more just print three digits.
     */
    val name: String get() = "obj_%02d".format(Locale.ROOT, id)
    /**
     * For example, a user scale of 1.5 on a base of 0.2 gives 0.3.
     */
    val totalScale: Double get() = scale * baseScale

    fun model(): FloatArray =
        Geo.modelMatrix(q, t, yaw, totalScale, asset.info.seatOffset)

    /** Diámetro del blob: 1.5 * la dimension mayor de la planta del objeto ya escalado. */
    fun blobDiameter(): Double =
        maxOf(asset.info.size[0], asset.info.size[2]) * totalScale * 1.5

    /** Matriz del blob de contacto: sin giro, escalada al diametro y con un pequeno
     *  desplazamiento vertical sobre la base. */
    fun blobModel(): FloatArray {
        val d = blobDiameter()
        // The lift is divided by d, the same value passed as the scale. If the offset is scaled
        // with the model, it ends up near 0.0015. The floor avoids dividing by zero.
        return Geo.modelMatrix(q, t, 0.0, d, doubleArrayOf(0.0, 0.0015 / d.coerceAtLeast(1e-6), 0.0))
    }

    /**
     * This returns the live t array, not a copy, so writing to it moves the object.
     */
    fun origin(): DoubleArray = t

    /** Serializa el objeto en `o`; `render` se copia tal cual. */
    fun fill(o: JObj, state: String, render: JObj, carried: Boolean = false): JObj {
        o.s("id", name).s("state", state)
        o.o("asset", asset.toJson())
        o.n("anchor_id", anchorId)
        // A removed object still reports its id, asset, anchor and render, but no pose, scale or
        // fit.
        if (state != "removed") {
            o.o("pose", JObj()
                .a("p", Conv.worldPoint(t))
                // q del objeto = q * R_y(yaw)
                .a("q", Conv.objectQuat(Conv.qmul(q, Geo.quatY(yaw)))))
            o.n("scale", totalScale).n("scale_user", scale).n("yaw_rad", yaw)
            o.o("fit", JObj()
                .a("size_m", asset.info.size)
                .a("seat_offset_m", asset.info.seatOffset)
                .n("base_scale", baseScale)
                .s("note", "el origen del objeto es el centro XZ de la caja del modelo con su base en y=0 (apoyado en el plano); scale = scale_user * base_scale"))
        }
        o.o("render", render)
        o.s("frame", "ar (Z-up, metros); el glTF es Y-up: el marco local del objeto es el del glTF pasado a Z-up con (x,y,z) -> (x,-z,y)")
        if (carried) o.b("carried", true)
        return o
    }

    companion object {
        /** Modelos con dimension mayor dentro de [0.02, 2] (o sin tamano) quedan a escala 1;
         *  los demas se escalan para que la dimension mayor mida 0.2. */
        fun autoScale(info: GlbInfo): Double {
            val m = info.maxDim
            // For example, maxDim 50 gives 0.004 and maxDim 0.01 gives 20. In both cases the
            // largest side becomes 0.2.
            if (m <= 0.0 || m in 0.02..2.0) return 1.0
            return 0.2 / m
        }
    }
}
