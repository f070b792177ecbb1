package art.federicomoran.arcapture

import android.content.Context
import android.content.Intent
import android.os.Build
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue

/**
 * Cola de subidas de sesiones. Un solo worker serial (sube de a una).
 */
object UploadManager {

    /** Pausa: marca la cancelación y vacía la cola. */
    fun pause() {
        // Stays true until the next start(); the running upload sees it through
        // control.cancelled().
        cancel = true
        // Dropped sessions leave the queued phase, so start() can queue them again.
        generateSequence { queue.poll() }.forEach { items[it.name]?.phase = "pausada" }
    }

    val items = ConcurrentHashMap<String, UploadItem>()
    private val queue = LinkedBlockingQueue<File>()
    @Volatile internal var cancel = false
    @Volatile private var worker: Thread? = null
    /** Llamado (best effort) cuando cambia un item. */
    @Volatile var onChange: (() -> Unit)? = null

    /** Encola la sesión (si no está ya en curso) y arranca el service de subida. */
    fun start(ctx: Context, dir: File) {
        val app = ctx.applicationContext
        // These strings must match the phases set in run(). Finished, paused or failed sessions
        // can be queued again.
        if (items[dir.name]?.phase in listOf("en cola", "subiendo", "esperando Wi-Fi")) return
        // A fresh item drops earlier progress, error and needsLogin.
        items[dir.name] = UploadItem(dir.name)
        // The flag is global, so this also clears a pause for an upload already in flight.
        cancel = false
        queue.add(dir)
        val intent = Intent(app, UploadService::class.java)
        // From API 26 a background start needs startForegroundService, and the service must then
        // call startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) app.startForegroundService(intent) else app.startService(intent)
    }

    fun active(): Boolean = worker != null

    internal fun ensureWorker(app: Context, notify: (String) -> Unit, onIdle: () -> Unit) {
        synchronized(this) {
            // At most one worker. Repeated start commands reuse it.
            if (worker != null) return
            worker = Thread({ loop(app, notify, onIdle) }, "ar-upload").apply { start() }
        }
    }

    private fun loop(app: Context, notify: (String) -> Unit, onIdle: () -> Unit) {
        val states = UploadStateStore(app)
        try {
            while (true) {
                // Clearing worker under the same lock as ensureWorker means an enqueue racing with
                // this exit still gets a new worker.
                val dir = synchronized(this) { queue.poll() ?: run { worker = null; return } }
                run(app, dir, states, notify)
                onChange?.invoke()
            }
        } finally {
            // Also runs if the loop dies unexpectedly, so the service is always stopped.
            synchronized(this) { worker = null }
            onIdle()
            onChange?.invoke()
        }
    }

    private fun run(app: Context, dir: File, states: UploadStateStore, notify: (String) -> Unit) {
        val item = items.getOrPut(dir.name) { UploadItem(dir.name) }
        val control = object : UploadControl {
            override fun cancelled() = cancel
            override fun networkOk(): Boolean {
                val ok = Net.allowed(app, UploadPrefs.wifiOnly(app))
                // Side effect: the row shows the wait for Wi-Fi while the network is refused.
                item.phase = if (ok) "subiendo" else "esperando Wi-Fi"
                return ok
            }
        }
        item.phase = "subiendo"
        var lastEmit = 0L
        try {
            val auth: AccessSource = AppAuth.get(app)
            val uploader = HttpUploader(
                AppAuth.INGEST,
                auth,
                control,
            )
            val done = uploader.upload(dir) { sent, total ->
                item.sent = sent; item.total = total
                // apenas hay bytes enviados, la sesión queda marcada como subida a medias
                if (sent > 0 && states.get(dir.name) != UState.PARTIAL) states.set(dir.name, UState.PARTIAL)
                val now = System.currentTimeMillis()
                // At most one notification per second; the first callback always emits since
                // lastEmit starts at 0.
                if (now - lastEmit > 1000) {
                    lastEmit = now
                    // Integer percent: 3 of 8 gives 37. A zero total shows 0 instead of dividing.
                    notify("${dir.name}: ${if (total > 0) 100 * sent / total else 0}%")
                    onChange?.invoke()
                }
            }
            item.phase = if (done) { states.set(dir.name, UState.DONE); "lista" } else "pausada"
        } catch (e: UploadException) { item.phase = "error"; item.error = e.message; item.needsLogin = e.needsLogin
        } catch (e: Throwable) {
            // Throwable, no solo Exception: un Error tampoco mata el worker; el motivo queda
            // en la fila y el loop sigue con las demás.
            item.phase = "error"; item.error = "${e.javaClass.simpleName}: ${e.message}"
        }
    }
}
