package art.federicomoran.arcapture

/** Estado de subida por carpeta de sesión. NONE = no empezó; PARTIAL = quedó a medias;
 *  DONE = subida completa. */
enum class UState { NONE, PARTIAL, DONE }
