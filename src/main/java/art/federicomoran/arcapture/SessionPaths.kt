package art.federicomoran.arcapture

import java.io.File

/**
 * Rutas seguras de la sesion: validacion por whitelist de `sid` y de las
 * rutas relativas de los archivos.
 */
internal object SessionPaths {

    /** Maximo de segmentos de una ruta relativa. */
    const val MAX_DEPTH = 4
    val SID = Regex("^[A-Za-z0-9_-]{8,64}$")
    /**
     * Dots are allowed here, so "." and ".." match and need the explicit check in validPath.
     */
    val SEGMENT = Regex("^[A-Za-z0-9._-]{1,128}$")

    fun validSid(sid: String): Boolean = SID.matches(sid)

    /** Criterio de ar-ingest: ruta relativa, al menos un segmento, a lo
     *  sumo 4, cada uno [SEGMENT] y distinto de `.`/`..`. */
    fun validPath(rel: String): Boolean {
        val parts = rel.split('/')
        // A leading or doubled '/' gives an empty segment, which SEGMENT rejects, so absolute
        // paths fail.
        if (parts.size !in 1..MAX_DEPTH) return false
        return parts.all { it.matches(SEGMENT) && it != "." && it != ".." }
    }

    /** Lista recursivamente los archivos de la sesion, ordenados por ruta
     *  relativa. Si uno no cumple el contrato de ar-ingest falla toda la
     *  lista con el nombre exacto. */
    @Throws(UploadException::class)
    fun list(dir: File): List<Pair<String, File>> {
        // invariantSeparatorsPath uses '/' on every OS, which matches the split in validPath.
        // Sorting first makes the reported bad name the first one in path order.
        val files = dir.walkTopDown()
            .filter { it.isFile }
            .map { it.relativeTo(dir).invariantSeparatorsPath to it }
            .sortedBy { it.first }
            .toList()
        files.firstOrNull { !validPath(it.first) }?.let {
            throw UploadException("nombre de archivo fuera del contrato de ar-ingest: ${it.first}")
        }
        return files
    }
}
