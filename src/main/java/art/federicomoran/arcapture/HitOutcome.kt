package art.federicomoran.arcapture

import com.google.ar.core.HitResult
import com.google.ar.core.Plane

/**
 * Resultado de un intento de captura: punto, hit de ARCore y motivo.
 */
class HitOutcome(
    val point: HitPoint?,
    val hit: HitResult?,
    val reason: String?,
    val normalArcore: DoubleArray? = null,
    val plane: Plane? = null
)
