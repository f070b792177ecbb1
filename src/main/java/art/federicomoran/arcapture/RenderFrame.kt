package art.federicomoran.arcapture

/**
 * Lo necesario para dibujar un frame (seq, proj, camModel, near, far, items, luz).
 */
class RenderFrame(
    val seq: Long,
    val proj: DoubleArray,
    val camModel: FloatArray,
    val near: Double,
    val far: Double,
    val items: List<DrawItem>,
    val light: LightState?,
)
