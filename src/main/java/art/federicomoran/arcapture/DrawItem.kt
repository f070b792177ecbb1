package art.federicomoran.arcapture

/** Lo que ObjectRenderer dibuja de un objeto en un frame: modelo del GLB y, si hay, del blob de sombra. */
class DrawItem(
    val id: Int,
    val assetKey: String,
    val model: FloatArray,       // 4x4 column-major
    val blobModel: FloatArray?,  // null: sin blob en este frame
    val visible: Boolean,
)
