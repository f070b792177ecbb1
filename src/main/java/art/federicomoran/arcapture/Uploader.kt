package art.federicomoran.arcapture

import java.io.File

/** Sube una carpeta de sesión; `true` si quedó cerrada, `false` si se pausó. */
interface Uploader {
    fun upload(sessionDir: File, progress: (sent: Long, total: Long) -> Unit): Boolean
}
