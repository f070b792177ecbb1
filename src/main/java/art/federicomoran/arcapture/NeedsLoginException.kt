package art.federicomoran.arcapture

/** No hay sesión válida: hay que iniciar sesión. No es IOException, así que no se reintenta como error de red. */
class NeedsLoginException(message: String) : Exception(message)
