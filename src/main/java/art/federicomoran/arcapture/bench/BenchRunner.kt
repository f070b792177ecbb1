package art.federicomoran.arcapture.bench

import android.content.Context
import android.os.Debug
import android.os.Process
import art.federicomoran.arcapture.JObj
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.max

/**
 * Corre cada combinacion modelo x backend en un hilo aparte y deja cada resultado en
 * disco apenas se obtiene.
 *
 * El archivo parcial progress/<id>.json se escribe ANTES de cada combinacion medida y se
 * actualiza DESPUES de cada una: si el proceso muere a mitad, lo que ya se midio queda en disco.
 */
class BenchRunner(
    ctx: Context,
    private val store: BenchModelStore,
    private val sessionsRoot: File,
    private val progressDir: File
) {
    interface Listener {
        fun onUpdate(current: Measurement?, note: String)
        fun onDone(status: String, sessionDir: File?)
    }

    private val app: Context = ctx.applicationContext

    @Volatile private var cancelled = false
    @Volatile var running = false; private set

    val measurements = CopyOnWriteArrayList<Measurement>()

    @Volatile var id: String = ""; private set

    fun cancel() { cancelled = true }

    /**
     * [skip]: combinaciones "modelId|backendId" que se marcan skipped_crash sin tocar el runtime.
     * [parallel] se guarda tal cual en el reporte.
     */
    fun start(models: List<BenchModel>, backends: List<BackendSpec>, frames: Frames,
              cfg: BenchConfig, skip: Set<String>, listener: Listener, parallel: String? = null) {
        // Starting while another run is active throws IllegalStateException instead of queueing
        // the request.
        check(!running) { "ya hay un bench corriendo" }
        running = true
        cancelled = false
        measurements.clear()
        Thread({
            // A priority the platform rejects is ignored, so the run goes ahead at the default
            // priority.
            try { Process.setThreadPriority(cfg.threadPriority) } catch (_: Throwable) {}
            var status = "done"
            var sessionDir: File? = null
            try {
                sessionDir = runAll(models, backends, frames, cfg, skip, listener, parallel)
                // Cancelling still returns a session directory, so a cancelled run keeps the
                // report of what was measured.
                status = if (cancelled) "cancelled" else "done"
            } catch (t: Throwable) {
                listener.onUpdate(null, "bench abortado: ${t.javaClass.simpleName}: ${t.message}")
                // Any throwable leaves sessionDir null, so onDone receives null on error.
                status = "error"
            }
            // la bandera se libera ANTES del callback: onDone puede volver a llamar a start
            running = false
            listener.onDone(status, sessionDir)
        }, "ar-bench").start()
    }

    private fun iso(d: Date): String {
        val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT)
        f.timeZone = TimeZone.getTimeZone("UTC")
        return f.format(d)
    }

    private fun runAll(
        models: List<BenchModel>, backends: List<BackendSpec>, frames: Frames, cfg: BenchConfig,
        skip: Set<String>, listener: Listener, parallel: String?
    ): File {
        val startedAt = Date()
        // The id is set only when the worker starts, so it keeps the previous run's value until
        // then.
        id = BenchIds.newId(startedAt)
        val progressFile = File(progressDir, "$id.json")

        listener.onUpdate(null, "sondas del equipo...")
        val deviceJ = BenchProbes.device(app)
        val arcoreJ = BenchProbes.arcore(app)
        val runtimeJ = JObj().o("runtime", BenchProbes.runtime(app))
        // datos de la app: se guardan en el bench.json para saber que version se midio
        val appJ = JObj()
            .s("package", app.packageName)
            .s("version_name", try {
                app.packageManager.getPackageInfo(app.packageName, 0).versionName
            } catch (_: Throwable) { null })
            .s("litert", "2.3.0")
        val thermalBefore = BenchProbes.thermal(app)

        // Model files are checked once for the report. Each combination checks again before it is
        // measured.
        val modelsJ = models.map { m ->
            val check = store.check(m)
            m.toJson()
                .s("local_state", check.state.name)
                .s("local_sha256", check.sha256)
        }

        fun snapshot(status: String, currentCombo: String?): String =
            BenchReport.build(id, iso(startedAt), status, appJ, deviceJ, arcoreJ, cfg, frames.info,
                modelsJ, runtimeJ, thermalBefore, measurements, currentCombo, parallel).toString()

        // escritura parcial ANTES de medir nada: si el proceso muere queda algo en disco
        BenchReport.writeAtomic(progressFile, snapshot("running", null))

        outer@ for (model in models) {
            for (spec in backends) {
                // Cancel is checked before each combination, so one that is already running
                // finishes its own loop first.
                if (cancelled) break@outer
                val m = Measurement(model, spec)
                // The measurement is added before it is classified, so every snapshot lists it,
                // even if it was unavailable or skipped.
                measurements.add(m)
                val combo = "${model.id}|${spec.id}"

                when {
                    spec.kind == Kind.UNAVAILABLE -> {
                        m.status = Status.UNAVAILABLE; m.error = spec.unavailableReason
                    }
                    combo in skip -> {
                        m.status = Status.SKIPPED_CRASH
                        m.error = "la corrida anterior murio (senal nativa) en $combo; se omite hasta reintentar"
                    }
                    store.check(model, false).state != BenchModelStore.State.OK -> {
                        m.status = Status.MODEL_MISSING
                        m.error = "modelo no descargado o con tamano distinto: ${model.file}"
                    }
                    else -> {
                        // vuelco ANTES de tocar el runtime: el parcial identifica el cruce en
                        // curso por si el proceso se cuelga o muere durante la medicion.
                        BenchReport.writeAtomic(progressFile, snapshot("running", combo))
                        listener.onUpdate(m, "midiendo $combo")
                        measure(m, frames, cfg, listener)
                    }
                }
                // This rewrite runs after every combination, including unavailable, skipped and
                // failed ones.
                BenchReport.writeAtomic(progressFile, snapshot("running", null))
                listener.onUpdate(m, "${m.status} $combo")
                // pausa entre cruces medidos
                if (m.status == Status.OK && !cancelled && cfg.cooldownMs > 0) sleepCancellable(cfg.cooldownMs)
            }
        }

        val status = if (cancelled) "cancelled" else "done"
        val sessionDir = File(sessionsRoot, id)
        BenchReport.writeAtomic(File(sessionDir, "bench.json"), snapshot(status, null))
        // la sesion quedo completa y persistida: el parcial ya no hace falta
        progressFile.delete()
        return sessionDir
    }

    private fun sleepCancellable(ms: Long) {
        var left = ms
        // Sleeping in 100 ms slices notices a cancel within about 100 ms. For example, 250 ms
        // sleeps 100, 100 and then 50.
        while (left > 0 && !cancelled) { Thread.sleep(minOf(left, 100L)); left -= 100 }
    }

    private fun measure(m: Measurement, frames: Frames, cfg: BenchConfig, listener: Listener) {
        val model = m.model
        val spec = m.backend
        m.thermalBefore = BenchProbes.thermal(app)
        val nativeBase = Debug.getNativeHeapAllocatedSize()
        val rt0 = Runtime.getRuntime()
        // These baselines make the peak deltas at least zero, because each peak starts at its
        // baseline and only grows.
        val javaBase = rt0.totalMemory() - rt0.freeMemory()
        val nativePeak = LongRef(nativeBase)
        val javaPeak = LongRef(javaBase)

        var rt: InferenceRuntime? = null
        var pre: Preprocessor? = null
        // etapa en la que fallo, para clasificar el error
        var phase = "init"
        try {
            pre = Preprocessor(model)
            val tInit = System.nanoTime()
            rt = BenchRuntimes.open(app, store.file(model), model, spec)
            // initMs covers only opening the runtime, not building the Preprocessor.
            m.initMs = ms(System.nanoTime() - tInit)
            m.inputInfo = rt.inputInfo
            m.outputInfo = rt.outputInfo
            phase = "run"

            // PRIMERA medicion despues de init (incluye el primer run del runtime):
            // la "primera inferencia" real que paga el usuario.
            m.firstRunMs = measureOnce(pre, frames, rt, m, 0, null, nativePeak, javaPeak)

            // The first run counts as warmup iteration 0, so warmup 0 or 1 adds no extra runs. A
            // cancel here returns with runs and stages unset, and the finally block still records
            // memory and thermal data.
            for (i in 1 until cfg.warmup) {
                if (cancelled) { m.status = Status.CANCELLED; return }
                measureOnce(pre, frames, rt, m, i, null, nativePeak, javaPeak)
            }
            m.warmup = cfg.warmup

            // series pre-alocadas; al resumir se recortan a las corridas hechas
            val series = Array(6) { DoubleArray(cfg.runs) }
            val scratch = DoubleArray(6)
            var done = 0
            for (i in 0 until cfg.runs) {
                if (cancelled) break
                // The frame index continues past the warmup, so the measured runs never reuse the
                // warmup's frame indexes.
                measureOnce(pre, frames, rt, m, cfg.warmup + i, scratch, nativePeak, javaPeak)
                for (s in 0 until 6) series[s][i] = scratch[s]
                done++
            }
            m.runs = done
            val stageNames = listOf("preprocess", "input_copy", "run", "run_overhead", "output_read", "total")
            // copyOf(done) drops unfilled slots. If the run is cancelled before any iteration, the
            // summaries get empty arrays.
            for (s in stageNames.indices) m.stages[stageNames[s]] = Summary.of(series[s].copyOf(done))
            m.drift = Summary.drift(series[5].copyOf(done))
            m.outputChecksum = rt.checksum()
            // A cancel that arrives after the last run still counts as "ok".
            m.status = if (cancelled && done < cfg.runs) Status.CANCELLED else Status.OK
        } catch (t: Throwable) {
            m.status = if (t is InputMismatch) Status.INPUT_MISMATCH
                else Status.classify(phase, t.javaClass.simpleName, t.message)
            m.error = "${t.javaClass.name}: ${t.message}".take(600)
        } finally {
            // Errors from close are swallowed so the memory and thermal fields are always filled.
            try { rt?.close() } catch (_: Throwable) {}
            pre?.release()
            m.nativeHeapPeakDeltaBytes = nativePeak.get() - nativeBase
            m.javaHeapPeakDeltaBytes = javaPeak.get() - javaBase
            m.thermalAfter = BenchProbes.thermal(app)
        }
    }

    private class LongRef(var v: Long) { fun get() = v; fun set(x: Long) { v = x } }

    /** Una corrida completa; devuelve total en ms. Si [out] != null llena las 6 etapas (ms). */
    private fun measureOnce(
        pre: Preprocessor, frames: Frames, rt: InferenceRuntime,
        m: Measurement, iteration: Int, out: DoubleArray?,
        nativeRef: LongRef, javaRef: LongRef
    ): Double {
        val t0 = System.nanoTime()
        pre.prepare(frames.at(iteration))
        val tPre = System.nanoTime()
        rt.writeInput(pre.floats, pre.bytes)
        val tIn = System.nanoTime()
        rt.run()
        val tRun = System.nanoTime()
        rt.readOutputs()
        val tEnd = System.nanoTime()

        if (out != null) {
            val native = rt.lastNativeNanos
            val round = tRun - tIn
            out[0] = ms(tPre - t0)
            out[1] = ms(tIn - tPre)
            if (native > 0) {
                // el runtime reporto el tiempo nativo de run(): el resto del roundtrip va como overhead
                out[2] = ms(native)
                // For example, a 12 ms roundtrip with 9 ms reported gives run 9 and overhead 3. If
                // native exceeds the roundtrip, the overhead is clamped to 0.
                out[3] = ms(max(0L, round - native))
                m.nativeRunReported = true
            } else {
                // sin tiempo nativo: run() es el roundtrip completo y no hay overhead separado
                out[2] = ms(round)
                out[3] = 0.0
            }
            out[4] = ms(tEnd - tRun)
            out[5] = ms(tEnd - t0)
        }
        // Heap peaks are sampled after every run, warmup included, not continuously.
        nativeRef.set(max(nativeRef.get(), Debug.getNativeHeapAllocatedSize()))
        val rt1 = Runtime.getRuntime()
        javaRef.set(max(javaRef.get(), rt1.totalMemory() - rt1.freeMemory()))
        return ms(tEnd - t0)
    }

    /**
     * For example, 1_500_000 ns becomes 1.5 ms.
     */
    private fun ms(ns: Long) = ns / 1_000_000.0
}
