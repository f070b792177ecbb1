package art.federicomoran.arcapture

/** Una medicion lista para dibujar (puntos en coordenadas ARCore). */
class MeasureView(
    val id: Int,
    val p1: DoubleArray,
    val p2: DoubleArray,
    val label: String,
    val calibration: Boolean,
    /** true si ambos puntos son de la epoca de tracking actual. */
    val visible: Boolean,
)
