package art.federicomoran.arcapture

/**
 * Metadata de auditoria de un proveedor: su stream, calidad, costo y si es
 * esencial o esta disponible.
 */
data class ProviderSpec(
    override val id: String,
    override val stream: String,
    override val kind: ProviderKind,
    override val quality: Int,
    override val resolution: String? = null,
    override val hz: Double? = null,
    override val unit: String? = null,
    override val license: String? = null,
    override val costStage: String? = null,
    override val essential: Boolean = false,
    override val available: Boolean = true,
    override val unavailableReason: String? = null,
) : CapabilityProvider
