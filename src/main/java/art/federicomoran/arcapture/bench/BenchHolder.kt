package art.federicomoran.arcapture.bench

import java.io.File

/**
 * Objetos transitorios de la pantalla de benchmark que viven fuera de la
 * Activity, en un `object` con campos @Volatile.
 *
 * Esto NO es persistencia: `frames` guarda Bitmap en memoria y [lastDir]
 * solo la ruta de la sesion.
 */
object BenchHolder {
    /**
     * Each field is visible across threads on its own. Updating several fields together is not
     * atomic.
     */
    @Volatile var frames: Frames? = null
    @Volatile var image: Frames? = null
    /** Ruta de la sesion que dio los cuadros de [frames] (nunca los cuadros). */
    @Volatile var lastDir: File? = null
    @Volatile var downloading = false

    @Volatile var status = ""
    /** Corrida en curso, conservada fuera de la Activity. */
    @Volatile var runner: BenchRunner? = null
    @Volatile var loading = false
    @Volatile var cancelDownload = false
}
