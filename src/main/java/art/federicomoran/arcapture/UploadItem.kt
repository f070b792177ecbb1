package art.federicomoran.arcapture

/** Estado en vivo de la subida de una sesion, como lo escribe UploadManager y lo muestra la lista. */
class UploadItem(val name: String) {
    @Volatile var phase: String = "en cola"
    @Volatile var sent: Long = 0L
    @Volatile var total: Long = 0L
    @Volatile var error: String? = null
    @Volatile var needsLogin: Boolean = false
}
