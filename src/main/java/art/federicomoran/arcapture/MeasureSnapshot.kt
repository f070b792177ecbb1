package art.federicomoran.arcapture

/** Estado inmutable de las mediciones para renderizar. */
class MeasureSnapshot(
    val items: List<MeasureView>,
    val pending: DoubleArray?,     // ARCore del punto 1 esperando punto 2
    val status: String,
    val summary: String,
)
