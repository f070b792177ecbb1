package art.federicomoran.arcapture

/** needsLogin = la sesión quedó inválida: no se puede subir nada hasta volver a entrar. */
class UploadException(msg: String, val needsLogin: Boolean = false) : Exception(msg)
