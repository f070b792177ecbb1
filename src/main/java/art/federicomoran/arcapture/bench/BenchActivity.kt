/*
 * Builds the benchmark screen in code and hands long work to background threads: loading frames,
 * downloading models and running the benchmark. State that must outlive one Activity instance
 * lives in BenchHolder: the chosen image or frames, the loading and downloading flags, the runner
 * and the status text. refresh redraws the three text views from that state. Worker threads never
 * touch views directly; they post to the main Handler, and Relay reaches the visible instance
 * through the companion's current field, which onCreate sets and onDestroy clears.
 */
package art.federicomoran.arcapture.bench

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import art.federicomoran.arcapture.MiniJson
import art.federicomoran.arcapture.button
import java.io.File
import java.util.Locale

/**
 * Pantalla del benchmark, armada en codigo: fuente de cuadros (ultima captura con video.mp4,
 * una imagen o sintetico), Descargar, Correr y Cancelar, y el estado de la corrida. Lo que
 * debe sobrevivir a la Activity vive en [BenchHolder].
 */
class BenchActivity : Activity() {
    private lateinit var framesView: TextView
    private lateinit var statusView: TextView
    private lateinit var resultsView: TextView
    private lateinit var store: BenchModelStore
    private lateinit var models: List<BenchModel>
    private val main = Handler(Looper.getMainLooper())

    private val sessionsRoot get() = File(filesDir, "sessions")
    private val progressDir get() = File(filesDir, "bench_progress")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = BenchModelStore(File(filesDir, "models"))
        models = BenchModelStore.catalog(this)
        val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(24, 24, 24, 24) }
        framesView = TextView(this).also { col.addView(it) }
        val src = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        button(src, "Ultima captura") { lastCapture() }
        button(src, "Imagen") {
            startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"), REQ_IMAGE)
        }
        button(src, "Sintetico") { setFrames(BenchFrameSource.synthetic(), null) }
        col.addView(src)
        val acts = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        button(acts, "Descargar") { download() }
        button(acts, "Correr") { run() }
        button(acts, "Cancelar") {
            // Cancel only raises a flag. The download loop sees it through the callback passed to
            // store.download, while the runner is asked to cancel on its own.
            if (BenchHolder.downloading) BenchHolder.cancelDownload = true
            BenchHolder.runner?.cancel()
        }
        col.addView(acts)
        statusView = TextView(this).also { col.addView(it) }
        resultsView = TextView(this).also { col.addView(it) }
        setContentView(ScrollView(this).apply { addView(col) })
        // Registers this instance so Relay can refresh it; a newer instance replaces an older one.
        current = this
        refresh()
    }

    override fun onDestroy() {
        // Clears the field only if it still points here, so a new Activity created before the old
        // one is destroyed keeps its registration.
        if (current === this) current = null
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // Results from other requests, a cancelled picker or a missing URI are ignored.
        if (requestCode != REQ_IMAGE || resultCode != RESULT_OK || uri == null) return
        background("cargando imagen...") {
            val f = contentResolver.openInputStream(uri)!!.use {
                BenchFrameSource.fromImage(it, uri.lastPathSegment ?: "imagen", MAX_SIDE)
            }
            // The swap happens on the main thread, where refresh and run read these fields, and
            // the old image is released first.
            main.post { BenchHolder.image?.release(); BenchHolder.image = f; refresh() }
        }
    }

    private fun lastCapture() {
        // Uses the first directory that sessionsWithVideo returns. If there is none, only a status
        // note is shown.
        val dir = BenchFrameSource.sessionsWithVideo(sessionsRoot).firstOrNull()
            ?: return status("no hay capturas con video.mp4")
        background("leyendo ${dir.name}/video.mp4...") {
            // Per-frame progress goes to the status line, for example "cuadro 3/10".
            val f = BenchFrameSource.fromSession(dir, FRAME_COUNT, MAX_SIDE, { k, n -> post("cuadro $k/$n") })
            main.post { setFrames(f, dir) }
        }
    }

    /** Cuadros de una captura o sinteticos; reemplazan a la imagen elegida. */
    private fun setFrames(f: Frames, dir: File?) {
        // run and refresh prefer an image over frames, so the image is dropped here so that the
        // new frames take effect.
        BenchHolder.image?.release(); BenchHolder.image = null
        BenchHolder.frames?.release()
        BenchHolder.frames = f
        BenchHolder.lastDir = dir
        refresh()
    }

    /** Corre [work] fuera del hilo principal con [BenchHolder.loading] puesto; un error va al estado. */
    private fun background(note: String, work: () -> Unit) {
        // A second request while one is loading is ignored, not queued. The flag is cleared in
        // finally, so an exception still unlocks it.
        if (BenchHolder.loading) return
        BenchHolder.loading = true
        status(note)
        Thread({
            // "listo" is posted only after work returns normally; any Throwable instead becomes an
            // "error:" note.
            try { work(); post("listo") } catch (t: Throwable) { post("error: ${t.message}") }
            finally { BenchHolder.loading = false }
        }, "bench-frames").start()
    }

    private fun download() {
        if (BenchHolder.downloading) return
        // Only models whose store check is not OK are downloaded. When every model is OK, nothing
        // starts.
        val todo = models.filter { store.check(it).state != BenchModelStore.State.OK }
        if (todo.isEmpty()) return status("modelos al dia")
        BenchHolder.downloading = true
        BenchHolder.cancelDownload = false
        status("descargando ${todo.size} modelo(s)...")
        Thread({
            var note = "modelos descargados"
            try {
                for (m in todo) {
                    val ok = store.download(m, { done, total -> post("${m.file}: $done/$total bytes") },
                        { BenchHolder.cancelDownload })
                    // A false result means the download was cancelled, and the remaining models
                    // are skipped.
                    if (!ok) { note = "descarga cancelada"; break }
                }
            } catch (t: Throwable) {
                note = "descarga fallida: ${t.message}"
            }
            // The flag is cleared before the final note is posted, whether the loop finished, was
            // cancelled or threw.
            BenchHolder.downloading = false
            post(note)
        }, "bench-download").start()
    }

    private fun run() {
        if (BenchHolder.runner?.running == true) return
        // The image takes precedence over frames. With neither, run stops with a note.
        val frames = BenchHolder.image ?: BenchHolder.frames ?: return status("elegir cuadros primero")
        // Combos that leftover progress files mark as in progress are handed to the runner as
        // skip, and the files are deleted before the new run starts.
        val skip = crashedCombos(progressDir)
        // el parcial de la corrida muerta ya dio su cruce; se borra para reintentar en la siguiente
        progressDir.listFiles()?.forEach { it.delete() }
        val runner = BenchRunner(this, store, sessionsRoot, progressDir)
        BenchHolder.runner = runner
        // Relay is a single object, so runner updates keep reaching BenchHolder.status even if
        // this Activity is recreated.
        runner.start(models, backends(LiteRtCm.availableAccelerators(this)), frames, CONFIG, skip, Relay)
        refresh()
    }

    private fun refresh() {
        val f = BenchHolder.image ?: BenchHolder.frames
        framesView.text = if (f == null) "cuadros: sin elegir"
            else "cuadros: ${f.info.kind} ${f.info.id ?: ""} (${f.info.count}, ${f.info.storedW}x${f.info.storedH})"
        statusView.text = BenchHolder.status
        // A measurement line shows p50 and p95 only when its status is OK. Locale.ROOT keeps the
        // dot as decimal separator.
        resultsView.text = BenchHolder.runner?.measurements?.joinToString("\n") {
            "${it.model.id} ${it.backend.id}: ${it.status}" +
                if (it.status == Status.OK) " p50 %.2f ms p95 %.2f ms".format(Locale.ROOT, it.totalP50, it.totalP95) else ""
        } ?: ""
    }

    private fun status(note: String) { BenchHolder.status = note; refresh() }

    private fun post(note: String) { main.post { status(note) } }

    /** Avisos del runner (desde su hilo) al estado y a la Activity visible, si la hay. */
    private object Relay : BenchRunner.Listener {
        override fun onUpdate(current: Measurement?, note: String) { show(note) }
        override fun onDone(status: String, sessionDir: File?) { show("bench $status: ${sessionDir?.path ?: "-"}") }

        /**
         * Listener calls arrive on the runner's thread, so each one is posted to the main looper
         * before it sets the status and refreshes.
         */
        private fun show(note: String) = Handler(Looper.getMainLooper()).post {
            BenchHolder.status = note
            BenchActivity.current?.refresh()
        }
    }

    companion object {
        private const val REQ_IMAGE = 7
        const val FRAME_COUNT = 10
        const val MAX_SIDE = 960
        const val THREADS = 4
        val CONFIG = BenchConfig(warmup = 3, runs = 20, cooldownMs = 200, threadPriority = Process.THREAD_PRIORITY_DISPLAY)

        /**
         * Holds the visible Activity for Relay; onCreate and onDestroy keep it current.
         */
        private var current: BenchActivity? = null

        /** INTERPRETER_CPU y COMPILED_CPU/GPU/NPU; un CompiledModel cuyo acelerador no esta en [available] queda UNAVAILABLE. */
        fun backends(available: List<String>): List<BackendSpec> =
            listOf(Kind.INTERPRETER_CPU, Kind.COMPILED_CPU, Kind.COMPILED_GPU, Kind.COMPILED_NPU).map { k ->
                val id = k.name.lowercase(Locale.ROOT)
                // A CompiledModel kind whose accelerator is missing from available becomes an
                // UNAVAILABLE spec that keeps its lowercase id and gets a reason listing what is
                // available. Kinds with another api are always kept, and only COMPILED_GPU gets
                // fp16 = true.
                if (k.api == "CompiledModel" && k.accelerator !in available)
                    BackendSpec(id, Kind.UNAVAILABLE, THREADS,
                        unavailableReason = "LiteRT no ofrece ${k.accelerator} en este equipo (hay: $available)")
                else BackendSpec(id, k, THREADS, fp16 = if (k == Kind.COMPILED_GPU) true else null)
            }

        /** Cruces "modelo|backend" que un parcial de progreso deja como en curso: la corrida murio ahi. */
        fun crashedCombos(progressDir: File): Set<String> =
            progressDir.listFiles { f -> f.name.endsWith(".json") }.orEmpty().mapNotNull {
                // A file that fails to parse, is not an object or has a current_combo that is not
                // a string contributes nothing, because runCatching also absorbs a failed cast.
                runCatching { (MiniJson.parse(it.readText()) as Map<*, *>)["current_combo"] as String? }.getOrNull()
            }.toSet()
    }
}
