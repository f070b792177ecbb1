package art.federicomoran.arcapture

/** Vista de un objeto colocado para la UI: origen en el mundo ARCore (Y-arriba), selección, tracking y escala total. */
class ObjView(
    val id: Int,
    val name: String,
    val t: DoubleArray,
    val selected: Boolean,
    val state: String,
    val scale: Double,
)
