package art.federicomoran.arcapture.bench

/**
 * Backend de inferencia con buffers DIRECTOS reutilizados entre corridas. writeInput recibe
 * EXACTAMENTE un array: [f] interleaved RGB normalizado para FLOAT32, o [b] bytes RGB
 * uint8/int8; el otro es null.
 */
interface InferenceRuntime : AutoCloseable {
    /** "shape dtype" de la entrada tal como la reporta el backend. */
    val inputInfo: String

    /** "shape dtype" por output. */
    val outputInfo: List<String>

    /** Escribe EXACTAMENTE un array (el otro debe ser null). */
    fun writeInput(f: FloatArray?, b: ByteArray?)

    /** Corre UNA inferencia sobre el input recién escrito. */
    fun run()

    /** Copia los outputs a los arrays host. */
    fun readOutputs()

    /** Duración nativa de la última inferencia; -1 = no disponible. */
    val lastNativeNanos: Long

    /** Checksum barato de los outputs tras readOutputs. */
    fun checksum(): Double
}
