package art.federicomoran.arcapture

/**
 * Punto extraído del hit, en coordenadas ARCore.
 */
class HitPoint(
    val pArcore: DoubleArray,          // punto (ARCore) [3]
    val source: HitSource,
    /** Confianza del punto; puede ser null. */
    val conf: Double?,
    val provider: String,             // qué dio el punto
    val seq: Long,
    val tNs: Long,
    val epoch: Int,
    val detail: String? = null
) {
    /** Punto convertido al frame de la escena. */
    val pAr: DoubleArray get() = Conv.worldPoint(pArcore)
}
