package art.federicomoran.arcapture

/**
 * Medios extra de ARCore a capturar. Los sizes por herramienta son overrides
 * opcionales (null = sin override).
 */
class ArcoreFlags(
    val depthRaw: Boolean,
    val depthAuto: Boolean,
    val semantics: Boolean,
    val envHdr: Boolean,
    val planes: Boolean,
    val depthRawSize: String? = null,
    val depthAutoSize: String? = null,
)
