/*
 * Sends a form-encoded POST and returns the HTTP status together with the response text for any
 * status code, so only connection or I/O failures throw.
 */
package art.federicomoran.arcapture

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** POST de formulario por HttpURLConnection: devuelve (status, cuerpo) con cualquier status. */
class UrlTokenTransport : TokenTransport {
    @Throws(IOException::class)
    override fun post(url: String, body: String): Pair<Int, String> {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            val bytes = body.toByteArray(Charsets.UTF_8)
            conn.requestMethod = "POST"
            conn.connectTimeout = 15_000
            conn.readTimeout = 30_000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            conn.setRequestProperty("Accept", "application/json")
            // Fixed-length mode declares the UTF-8 byte count, not the character count, as the
            // request length.
            conn.setFixedLengthStreamingMode(bytes.size)
            conn.outputStream.use { it.write(bytes) }
            val code = conn.responseCode
            // Statuses of 400 and above are read from the error stream. When that stream is null,
            // orEmpty turns it into an empty body.
            val text = (if (code < 400) conn.inputStream else conn.errorStream)
                ?.use { it.readBytes().toString(Charsets.UTF_8) }
                .orEmpty()
            return code to text
        } finally {
            conn.disconnect()
        }
    }
}
