package art.federicomoran.arcapture

/** Tipo de proveedor; `json` es su valor serializado. */
enum class ProviderKind(val json: String) { HARDWARE("hardware"), SDK("sdk"), MODEL("model"), SERVER("server") }
