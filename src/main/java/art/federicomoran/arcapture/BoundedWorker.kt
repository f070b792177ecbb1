package art.federicomoran.arcapture

import java.util.concurrent.LinkedBlockingQueue

/**
 * Tubo de trabajos de fondo ACOTADO.
 *
 * Encola hasta `capacity` trabajos y un solo hilo los ejecuta en orden. Si la
 * cola esta llena (o ya cerrada), el trabajo se descarta y se avisa por onDrop.
 */
class BoundedWorker(
    name: String,
    val capacity: Int,
    private val onDrop: (stream: String) -> Unit,
    private val onError: (stream: String, Throwable) -> Unit = { _, _ -> },
    private val onFinish: () -> Unit = {},
) {
    private class Job(val stream: String, val run: (() -> Unit)?)

    private val queue = LinkedBlockingQueue<Job>(capacity)
    @Volatile private var closed = false

    private val thread = Thread({
        while (true) {
            val job = queue.take()
            // A job with null run is the close sentinel. It stops the loop only after all earlier
            // jobs ran.
            job.run ?: break
            // A failing job is reported and skipped, and the thread keeps serving the queue.
            try { job.run.invoke() } catch (t: Throwable) { onError(job.stream, t) }
        }
        try { onFinish() } catch (t: Throwable) { onError("finish", t) }
    }, name)

    init { thread.start() }

    fun queued(): Int = queue.size

    /** false = cola llena (o ya cerrado) → el trabajo SE CUENTA COMO PERDIDO (onDrop). */
    fun offer(stream: String, run: () -> Unit): Boolean {
        val ok = !closed && queue.offer(Job(stream, run))
        if (!ok) onDrop(stream)
        return ok
    }

    /** Bloquea hasta que entre. No-op si el tubo ya se cerro. */
    fun put(stream: String, run: () -> Unit) {
        // Unlike offer, a full queue blocks the caller instead of dropping the job.
        if (!closed) queue.put(Job(stream, run))
    }

    /** Deja correr la cola y espera a que termine de drenar. */
    fun close() {
        if (closed) return
        closed = true
        // The sentinel goes last in the queue, so queued work drains before join returns.
        queue.put(Job("", null))
        thread.join()
    }
}
