package art.federicomoran.arcapture.bench

import art.federicomoran.arcapture.JObj

/**
 * Backend a medir: [kind] dice la API y el acelerador; [unavailableReason] explica por que
 * un backend UNAVAILABLE no se corre.
 */
data class BackendSpec(
    val id: String,
    val kind: Kind,
    val threads: Int,
    val gpuBackend: String? = null,
    val fp16: Boolean? = null,
    val unavailableReason: String? = null,
) {
    fun toJson(): JObj = JObj()
        .s("id", id)
        .s("kind", kind.name)
        .s("api", kind.api)
        .s("accelerator", kind.accelerator)
        .n("threads", threads)
        .s("gpu_backend", gpuBackend)
        .raw("fp16", JObj.q(fp16))
        .s("unavailable_reason", unavailableReason)
}
