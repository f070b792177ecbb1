package art.federicomoran.arcapture

/** Snapshot de los objetos + estado. */
class ObjectsSnapshot(
    val items: List<ObjView>,
    val status: String,
    val assetName: String,
    val renderInfo: String,
)
