package art.federicomoran.arcapture

/**
 * Un servicio: declara el stream que consume, su coste y si esta disponible.
 */
interface CapabilityProvider {
    /** Identidad estable del servicio. */
    val id: String

    /** Tipo de proveedor. */
    val kind: ProviderKind

    /** El stream que consume. */
    val stream: String

    /** Resolucion con la que trabaja. */
    val resolution: String?

    /** Calidad declarada; desempata con el resto. */
    val quality: Int

    /** Hz teorico de diseno; `null` si el servicio no trabaja a ningun Hz. */
    val hz: Double?

    /** Unidad en la que se mide su coste. */
    val unit: String?

    /** Etapa del [Budget] que mide su coste. */
    val costStage: String?

    /** Razon de no estar disponible, para el trace. */
    val unavailableReason: String?

    /** Si sin este servicio no vale la sesion. */
    val essential: Boolean

    /** `false` ⇒ se descarta con causa. */
    val available: Boolean

    /** Licencia de la dependencia de terceros que usa el servicio. */
    val license: String?
}
