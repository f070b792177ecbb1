package art.federicomoran.arcapture

/**
 * Luz de un frame para el renderer: SH ambiente (27 floats, RGB por coeficiente), sol
 * (dirección hacia donde viaja, color normalizado, lux) y la cadena IBL de reflexiones,
 * que solo llega cuando cambia su versión.
 */
class LightState(
    val sh: FloatArray,
    val sunTravel: FloatArray?,
    val sunRgb: FloatArray?,
    val sunLux: Float,
    val reflections: List<Ibl.Cube>?,
    val reflectionsVersion: Int,
    val castShadows: Boolean,
)
