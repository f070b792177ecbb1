package art.federicomoran.arcapture

import java.io.IOException

/**
 * HTTP POST. Returns (status, body). Network failures ⇒ throws IOException.
 */
interface TokenTransport {
    /**
     * Callers must handle both the thrown IOException and the returned status.
     */
    @Throws(IOException::class)
    fun post(url: String, body: String): Pair<Int, String>
}
