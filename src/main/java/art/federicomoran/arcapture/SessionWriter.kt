package art.federicomoran.arcapture

import android.util.Log
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter

/**
 * Escribiente de sesión: streams JSONL + blobs binarios bajo un directorio.
 *
 * Las líneas y los blobs se escriben en dos workers acotados ("ar-lines" y
 * "ar-blobs"). close() cierra primero los blobs y después las líneas.
 */
class SessionWriter(val dir: File, private val budget: Budget) {

    companion object {
        const val TAG = "ar-capture"
        const val LINES_QUEUE = 4096
        const val BLOBS_QUEUE = 16
    }

    private val writers = HashMap<String, BufferedWriter>()
    private val bins = HashMap<String, FileOutputStream>()

    class Idx {
        var file: String? = null
        var files: Long = 0
        var records: Long = 0
        var first: Long = -1
        var last: Long = -1
    }
    // Solo se toca bajo synchronized(idx).
    private val idx = LinkedHashMap<String, Idx>()

    /**
     * A full queue calls budget.drop and a failed job calls jobError; each worker closes only its
     * own files.
     */
    private val lines = BoundedWorker("ar-lines", LINES_QUEUE, budget::drop, ::jobError, ::closeLines)
    private val blobs = BoundedWorker("ar-blobs", BLOBS_QUEUE, budget::drop, ::jobError, ::closeBlobs)

    // streams/ existe siempre, aunque no se escriba ninguna línea.
    init { File(dir, "streams").mkdirs() }

    internal fun jobError(stream: String, t: Throwable) {
        Log.e(TAG, "job $stream", t)
        budget.drop("io_error:$stream")
    }

    fun queued(): Int = lines.queued() + blobs.queued()

    /**
     * Encola en el worker de líneas la escritura de las líneas que arma
     * [build]; todas se anotan con el mismo [seq].
     */
    fun lines(stream: String, seq: Long, build: () -> List<String>): Boolean =
        lines.offer(stream) {
            // build() runs inside the worker job rather than in the caller, and every line it
            // returns gets the same seq.
            for (json in build()) writeLine(stream, seq, json)
        }
    fun line(stream: String, seq: Long, build: () -> String): Boolean =
        lines(stream, seq) { listOf(build()) }

    /** Encola [run] en el worker de blobs bajo la clave [stream]. */
    fun blob(stream: String, run: (SessionWriter) -> Unit): Boolean =
        blobs.offer(stream) { run(this) }

    fun writeLine(stream: String, seq: Long, json: String) {
        // The first line of a stream checks its path and opens the file without append, replacing
        // any earlier file of that name.
        val w = writers.getOrPut(stream) {
            val rel = "streams/$stream.jsonl"
            requireUploadable(rel)
            BufferedWriter(
                OutputStreamWriter(FileOutputStream(File(dir, rel)), Charsets.UTF_8), 65536)
        }
        // Writer.write(Int) writes one char, so this ends the record with a single newline.
        w.write(json); w.write('\n'.code)
        noteRecord(stream, seq, "streams/$stream.jsonl")
    }

    /** Apéndice binario; devuelve el offset de inicio del blob (target del index). */
    fun appendBin(rel: String, bytes: ByteArray): Long {
        val s = bins.getOrPut(rel) {
            requireUploadable(rel)
            File(dir, rel).also { it.parentFile?.mkdirs() }.let { FileOutputStream(it) }
        }
        // The position is read before writing, so the returned value is where this blob starts:
        // writing 100 then 50 bytes returns 0, then 100.
        val off = s.channel.position()
        s.write(bytes); return off
    }

    /** Archivo independiente (ej. JPEG de foto); cuenta como un archivo más del stream. */
    fun writeFile(stream: String, seq: Long, rel: String, bytes: ByteArray) {
        requireUploadable(rel)
        val f = File(dir, rel)
        f.parentFile?.mkdirs()
        // This overwrites an existing file at rel; it counts under files, not records, and does
        // not set file.
        f.writeBytes(bytes)
        noteFile(stream, seq)
    }

    private fun requireUploadable(rel: String) {
        require(SessionPaths.validPath(rel)) { "ruta de sesion fuera del contrato de ar-ingest: $rel" }
    }

    private fun noteRecord(stream: String, seq: Long, file: String) = synchronized(idx) {
        idx.getOrPut(stream) { Idx() }.run {
            range(this, seq); records++; this.file = file
        }
    }
    // Devuelve el conteo de archivos previo a este.
    private fun noteFile(stream: String, seq: Long): Long = synchronized(idx) {
        idx.getOrPut(stream) { Idx() }.run {
            range(this, seq); files++
        }
    }
    /**
     * -1 means no seq yet; seqs 7, 3, 9 give first 3 and last 9, whatever their order.
     */
    private fun range(e: Idx, seq: Long) {
        if (e.first < 0 || seq < e.first) e.first = seq
        if (seq > e.last) e.last = seq
    }

    internal fun closeLines() {
        // runCatching keeps one failing writer from stopping the rest being flushed and closed.
        writers.values.forEach { w -> runCatching { w.flush(); w.close() } }
    }

    internal fun closeBlobs() {
        bins.values.forEach { s -> runCatching { s.flush(); s.close() } }
    }

    /** Cierra los workers: primero blobs, después líneas. */
    @Throws(InterruptedException::class)
    fun close() { blobs.close(); lines.close() }

    /** Índice por stream; los contadores de idx se leen bajo synchronized(idx). */
    fun indexJson(extra: Map<String, JObj> = emptyMap()): JObj {
        val streams = JObj()
        // The budget counters are read inside the same lock, so each entry is one snapshot.
        synchronized(idx) { idx.forEach { (name, e) ->
            streams.o(name, JObj().n("count", e.records)
                .n("first_seq", e.first)
                .n("last_seq", e.last)
                .also { o -> e.file?.let { o.s("file", it) } }
                .also { o -> if (e.files > 0) o.n("files", e.files) }
                .n("dropped", budget.dropped[name]?.get() ?: 0L)
                .n("lost", budget.lostOf(name))
                .n("unavailable", budget.unavailable[name]?.get() ?: 0L)) } }
        // extra entries are added after the per-stream entries.
        extra.forEach { (k, v) -> streams.o(k, v) }
        return streams
    }
}
