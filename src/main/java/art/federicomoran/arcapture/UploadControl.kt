package art.federicomoran.arcapture

/** Control de subida: cancelación, permiso de red y espera cancelable. */
interface UploadControl {
    fun cancelled(): Boolean
    /** Si se puede usar la red ahora (p.ej. no, si falta Wi-Fi y la preferencia lo pide). */
    fun networkOk(): Boolean = true
    /** Espera de `ms` milisegundos en pasos de 200 ms; corta antes si se cancela. */
    fun sleep(ms: Long) {
        var left = ms
        while (left > 0 && !cancelled()) {
            // Cancellation is noticed within about 200 ms. 450 ms sleeps 200, 200, then 50.
            Thread.sleep(minOf(left, 200))
            left -= 200
        }
    }
    /**
     * Never cancels, and keeps the default networkOk.
     */
    object None : UploadControl { override fun cancelled() = false }
}
