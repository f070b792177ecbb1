package art.federicomoran.arcapture

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL

/**
 * Subida de sesiones a ar-ingest.
 *
 * - antes de tocar nada, `GET /sessions/{sid}/status` para saber el offset
 *   por archivo y retomar desde ahí;
 * - cada PUT lleva `Upload-Offset` / `Upload-Length` y sube un trozo de
 *   hasta [chunkSize] bytes con tamaño fijo;
 * - tras un 409 se sigue desde el offset que informa el servidor; más de 3
 *   seguidos en el mismo offset → abort;
 * - errores recuperables (red, timeout, 408, 429, 5xx) reintentan con backoff
 *   exponencial desde 1 s hasta [maxBackoffMs];
 * - `POST /complete` al final.
 */
internal class HttpUploader(
    private val base: String,
    private val auth: AccessSource,
    private val control: UploadControl = UploadControl.None,
    private val chunkSize: Int = 4 * 1024 * 1024,
    private val maxRetries: Int = 8,
    private val maxBackoffMs: Long = 30_000L,
) : Uploader {

    /** `true` si la sesión quedó cerrada, `false` si se pausó. */
    override fun upload(sessionDir: File, progress: (sent: Long, total: Long) -> Unit): Boolean {
        val sid = sessionDir.name
        if (!SessionPaths.validSid(sid)) {
            // The id is checked before it goes into the request paths.
            throw UploadException("el id de sesion '$sid' no cumple ^[A-Za-z0-9_-]{8,64}\$")
        }
        val files = SessionPaths.list(sessionDir)
        if (files.isEmpty()) throw UploadException("la sesion no tiene archivos")
        val totalBytes = files.sumOf { it.second.length() }

        try {
            // 1) Resume de verdad: el offset que tiene el servicio, por archivo.
            val remote = status(sid)
            var sent = 0L
            progress(0L, totalBytes)
            for ((rel, f) in files) {
                val size = f.length()
                // A remote offset larger than the local file is ignored, and the upload starts
                // from 0.
                val start = remote[rel]?.offset?.takeIf { it <= size } ?: 0L
                // When `complete` is missing, only offset == size with size > 0 counts as done. An
                // empty file is still sent, as a zero-byte PUT.
                val known = remote[rel]
                // Ya completo en el servidor: se saltea.
                if (known != null &&
                    (known.complete == true || known.complete == null && size > 0L && known.offset == size) &&
                    known.offset <= size
                ) {
                    sent += size
                    progress(sent, totalBytes)
                    continue
                }
                // Per-file progress is added to the bytes of earlier files, so the callback always
                // reports session totals.
                putFile(sid, rel, f, start) { offset ->
                    progress(sent + offset, totalBytes)
                }
                sent += size
                progress(sent, totalBytes)
            }

            // 2) Cierre de la sesión.
            val complete = call("POST", "/sessions/$sid/complete", null, null)
            if (complete.code !in 200..299) {
                throw UploadException(
                    "POST /complete respondio HTTP ${complete.code}: ${complete.text.take(200)}",
                )
            }
            return true
        } catch (e: Paused) {
            // Pausar no es un error: la próxima pasada pregunta /status y
            // retoma desde lo que el servidor confirmó.
            return false
        } catch (e: NeedsLoginException) {
            // A login failure while fetching the token comes out as an UploadException flagged
            // needsLogin.
            throw UploadException(e.message ?: "falta iniciar sesion", needsLogin = true)
        }
    }

    /** Offsets que ya tiene el servicio. Una sesión virgen es un 404. */
    private fun status(sid: String): Map<String, Remote> {
        val r = call("GET", "/sessions/$sid/status", null, null)
        // A 404 gives an empty map, so every file is uploaded from 0.
        if (r.code == 404) return emptyMap()
        if (r.code != 200) {
            throw UploadException("GET /status respondio HTTP ${r.code}: ${r.text.take(200)}")
        }
        return parseStatus(r.text)
    }

    /**
     * Tolera ambas formas del campo `files`: mapa `{ruta: offset}`, o lista
     * `[{path, offset, ...}]`. Un JSON irreconocible da `{}` y la sesión se
     * trata como virgen, igual que con un 404.
     */
    private fun parseStatus(text: String): Map<String, Remote> {
        val root = try {
            // A body that is not a JSON object, or does not parse, is treated like a 404.
            MiniJson.parse(text) as? Map<*, *>
        } catch (e: IllegalArgumentException) {
            null
        } ?: return emptyMap()
        val out = HashMap<String, Remote>()
        when (val f = root["files"]) {
            is Map<*, *> -> for ((k, v) in f) {
                val rel = k as? String ?: continue
                parseStatusEntry(out, rel, v)
            }
            is List<*> -> for (e in f) {
                val o = e as? Map<*, *> ?: continue
                val rel = o["path"] as? String ?: continue
                parseStatusEntry(out, rel, o)
            }
            else -> {}
        }
        return out
    }

    private fun parseStatusEntry(out: HashMap<String, Remote>, rel: String, e: Any?) {
        when (e) {
            is Double -> out[rel] = Remote(e.toLong(), null)
            is Map<*, *> -> {
                val complete = e["complete"] as? Boolean
                val length = (e["length"] as? Double)?.toLong()
                // `offset`/`received`/`size` es el progreso; `length` solo
                // cuenta si el archivo ya está completo.
                val offset = (e["offset"] as? Double)?.toLong()
                    ?: (e["received"] as? Double)?.toLong()
                    ?: (e["size"] as? Double)?.toLong()
                    ?: (length?.takeIf { complete == true })
                // Entries with no usable offset are left out, and that file restarts from 0.
                if (offset != null) out[rel] = Remote(offset, complete)
            }
        }
    }

    /**
     * Sube [f] desde [start] en trozos de hasta [chunkSize] bytes. Devuelve
     * con el progreso llevado al final del archivo o lanza.
     */
    private fun putFile(
        sid: String, rel: String, f: File, start: Long, onOffset: (Long) -> Unit,
    ) {
        val size = f.length()
        var offset = start
        var conflicts = 0
        RandomAccessFile(f, "r").use { raf ->
            while (true) {
                // Example: with the default 4 MiB chunks, a 10 MiB file from offset 0 goes up as
                // 4, 4 and 2 MiB. When offset == size, n is 0 and an empty PUT is sent.
                val n = minOf(chunkSize.toLong(), size - offset).toInt()
                val chunk = ByteArray(n)
                raf.seek(offset)
                raf.readFully(chunk)
                val r = call(
                    "PUT", "/sessions/$sid/files/$rel",
                    mapOf(
                        "Upload-Offset" to offset.toString(),
                        "Upload-Length" to size.toString(),
                    ),
                    chunk,
                )
                when (r.code) {
                    200 -> {
                        val reply = try {
                            MiniJson.parse(r.text) as? Map<*, *>
                        } catch (e: IllegalArgumentException) {
                            null
                        }
                        // If the reply has no `offset`, the whole chunk is taken as accepted.
                        val next = (reply?.get("offset") as? Double)?.toLong() ?: (offset + n)
                        // El offset del servidor no puede retroceder ni pasar
                        // del tamaño del archivo local.
                        if (next < offset || next > size) {
                            throw UploadException(
                                "$rel: el servidor respondio offset $next fuera de [0,$size]",
                            )
                        }
                        val done = reply?.get("complete") as? Boolean ?: false
                        if (!done && next < size) {
                            // Sin avance, repetir el PUT daría lo mismo.
                            if (next == offset && n > 0) {
                                throw UploadException("$rel: el servidor no avanza (offset $offset)")
                            }
                            // The 409 counter is reset only by a 200 that advances. A 409 at a
                            // different offset neither increments it nor resets it.
                            conflicts = 0
                            onOffset(next)
                            offset = next
                            continue
                        }
                        onOffset(size)
                        return
                    }
                    409 -> {
                        // El servidor informa su offset en `Upload-Offset` y
                        // se sigue desde ahí.
                        val server = r.offsetHeader
                            ?: throw UploadException("$rel: 409 sin Upload-Offset")
                        if (server > size) {
                            throw UploadException(
                                "$rel: el servidor tiene $server bytes y el archivo local $size",
                            )
                        }
                        // Three 409s at the same offset are tolerated. The fourth aborts.
                        if (server == offset && ++conflicts > 3) {
                            throw UploadException("$rel: 409 repetido en offset $offset")
                        }
                        // El servidor ya tiene el archivo completo.
                        if (server == size && size > 0) {
                            onOffset(size)
                            return
                        }
                        onOffset(server)
                        offset = server
                    }
                    else -> throw UploadException(
                        "$rel: HTTP ${r.code}: ${r.text.take(200)}",
                    )
                }
            }
        }
    }

    // --- Transporte con reintentos ------------------------------------------

    /**
     * De acá sale todo tráfico a ar-ingest y por acá entra toda pausa del
     * usuario: cada turno revisa la cancelación y espera la red *antes* de
     * tocar la conexión.
     */
    private fun call(
        method: String, path: String, headers: Map<String, String>?, body: ByteArray?,
    ): Resp {
        var transport = 0
        var refreshed = false
        var token: String? = null
        while (true) {
            if (control.cancelled()) throw Paused()
            // Sin red no se gasta un intento: esperar no consume reintentos.
            if (!control.networkOk()) {
                control.sleep(3_000L)
                continue
            }
            val neterr: IOException
            try {
                // Un IOException al pedir el token cuenta como fallo de red y
                // se reintenta.
                if (token == null) token = auth.freshAccess()
                val r = http(method, path, token, headers, body)
                when {
                    r.code == 401 -> {
                        if (refreshed) {
                            throw UploadException(
                                "ar-ingest rechazo la sesion (401): hay que iniciar sesion de nuevo",
                                needsLogin = true,
                            )
                        }
                        token = auth.refreshAfter401(token)
                        refreshed = true
                    }
                    // 5xx, 408 and 429 become an IOException so they share the retry count and
                    // backoff with network errors.
                    r.code >= 500 || r.code == 408 || r.code == 429 ->
                        throw IOException("HTTP ${r.code}")
                    else -> return r
                }
                // A 401 retries once with a refreshed token and does not count as a transport
                // retry. A second 401 in the same call asks for a new login.
                continue
            } catch (e: IOException) {
                neterr = e
            }
            transport++
            if (transport > maxRetries) {
                throw UploadException(
                    "sin conexion con ar-ingest tras $maxRetries reintentos " +
                        "(${neterr.message}); se retoma con Subir",
                )
            }
            // Backoff doubles from 1 s and is capped at maxBackoffMs. The shift is capped at 20 so
            // the Long cannot overflow. With the defaults, retries sleep 1, 2, 4, 8, 16, 30, 30,
            // 30 s.
            control.sleep(minOf(maxBackoffMs, 1_000L shl minOf(transport - 1, 20)))
            // Checking again after the sleep lets a pause take effect without sending one more
            // request.
            if (control.cancelled()) throw Paused()
        }
    }

    private class Resp(val code: Int, val offsetHeader: Long?, val text: String)

    /**
     * Estado remoto de un archivo: offset confirmado y, si el servicio lo
     * informa, si ya está completo.
     */
    private class Remote(val offset: Long, val complete: Boolean?)

    private fun http(
        method: String, path: String, token: String,
        headers: Map<String, String>?, body: ByteArray?,
    ): Resp {
        val conn = URL("${base.trimEnd('/')}$path").openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = 15_000
            conn.readTimeout = 60_000
            conn.setRequestProperty("Authorization", "Bearer $token")
            headers?.forEach { (k, v) -> conn.setRequestProperty(k, v) }
            when {
                body != null -> {
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/octet-stream")
                    // Tamaño fijo, sin chunked transfer.
                    conn.setFixedLengthStreamingMode(body.size)
                    // Fixed-length streaming sends Content-Length equal to the chunk size.
                    conn.outputStream.use { it.write(body) }
                }
                // POST sin cuerpo: se manda con longitud 0.
                method == "POST" -> {
                    conn.doOutput = true
                    // A POST with no body still sends an explicit Content-Length of 0.
                    conn.setFixedLengthStreamingMode(0)
                    conn.outputStream.close()
                }
            }
            // Reading responseCode completes the request. For codes of 400 or more the body comes
            // from errorStream, which can be null and then yields "".
            val code = conn.responseCode
            // La respuesta se lee entera; los mensajes de error la recortan a
            // 200 caracteres en el punto de uso.
            val text = (if (code < 400) conn.inputStream else conn.errorStream)
                ?.use { it.readBytes().toString(Charsets.UTF_8) }
                .orEmpty()
            // A missing or non-numeric Upload-Offset gives null. A 409 without it aborts the file.
            val offsetHeader = conn.getHeaderField("Upload-Offset")?.trim()?.toLongOrNull()
            return Resp(code, offsetHeader, text)
        } finally {
            conn.disconnect()
        }
    }
}
