package art.federicomoran.arcapture

/** Origen del hit. */
enum class HitSource(val json: String) { PLANE("plane"), POINT("point"), DEPTH("depth") }
