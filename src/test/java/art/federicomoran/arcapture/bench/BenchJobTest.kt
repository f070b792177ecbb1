/*
 * Runs the benchmark screen end to end on the simulated device. A local IngestServer serves the
 * model files, and the buttons of BenchActivity choose frames, download models and start a run.
 * Each test then reads the bench.json report that the run leaves under sessions. BenchHolder
 * carries status, frames and flags between the activity and its background work, so setUp resets
 * it before building the activity. The tests wait by polling its status while idling the main
 * looper.
 */
package art.federicomoran.arcapture.bench

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import art.federicomoran.arcapture.MiniJson
import art.federicomoran.arcapture.click
import ingest.IngestServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * The bench through BenchActivity: synthetic frames, models downloaded from the stand-in server at
 * https://models.example (stubs/models, written by tools/make_tflite.py), a run to the end.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BenchJobTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var server: IngestServer
    private lateinit var act: BenchActivity

    @Before fun setUp() {
        // The server listens on port 443 and takes its key store from the folder of the file named
        // by the javax.net.ssl.trustStore system property, so the test JVM must set that property
        // or the !! fails.
        server = IngestServer(443, tmp.newFolder(), File("stubs/models"),
            File(System.getProperty("javax.net.ssl.trustStore")!!).resolveSibling("ingest.p12"), "changeit").start()
        // BenchHolder is reached statically and outlives the activity, so frames, image, runner
        // and flags from an earlier test are cleared here; otherwise await conditions could hold
        // at once on stale state.
        BenchHolder.apply { frames = null; image = null; runner = null; status = ""; downloading = false; loading = false }
        act = Robolectric.buildActivity(BenchActivity::class.java).setup().get()
    }

    /**
     * Stopping the server frees its port for the next test's setUp.
     */
    @After fun tearDown() { server.stop() }

    private fun click(label: String) = click(act.window.decorView, label)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles the main looper until [done], for at most 60 s. */
    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!done()) {
            assertTrue("timeout; status: ${BenchHolder.status}", System.currentTimeMillis() < end)
            Thread.sleep(20); idle()
        }
        idle()
    }

    /**
     * Waits for any status beginning with "bench ", then requires exactly "bench done: <dir>", so
     * a failure status stops the test here with its own text; the directory is the part after ":
     * ".
     */
    private fun runToEnd(): Map<*, *> {
        click("Correr")
        await { BenchHolder.status.startsWith("bench ") }
        val dir = File(BenchHolder.status.substringAfter(": "))
        assertEquals("bench done: ${dir.path}", BenchHolder.status)
        assertEquals(File(act.filesDir, "sessions"), dir.parentFile)
        assertTrue(dir.name.startsWith("bench-"))
        // the run's progress file is gone once bench.json is written
        assertEquals(0, File(act.filesDir, "bench_progress").list()!!.size)
        return MiniJson.parse(File(dir, "bench.json").readText()) as Map<*, *>
    }

    private fun download() {
        click("Descargar")
        await { !BenchHolder.downloading }
        assertEquals("modelos descargados", BenchHolder.status)
    }

    @Test fun syntheticFramesDownloadAndRunToTheEnd() {
        click("Sintetico")
        download()
        val store = BenchModelStore(File(act.filesDir, "models"))
        for (m in BenchModelStore.catalog(act)) assertEquals(BenchModelStore.State.OK, store.check(m).state)

        val report = runToEnd()
        assertEquals("done", report["status"])
        assertNull(report["current_combo"])
        assertEquals("synthetic", (report["frames"] as Map<*, *>)["kind"])
        val cfg = report["config"] as Map<*, *>
        assertEquals(BenchActivity.CONFIG.runs.toDouble(), cfg["runs"])
        assertEquals(listOf("OK", "OK"), (report["models"] as List<*>).map { (it as Map<*, *>)["local_state"] })

        val ms = (report["measurements"] as List<*>).map { it as Map<*, *> }
        // Keys join model and backend id, as in "reshape_u8|compiled_cpu"; associateBy keeps
        // first-seen order, so comparing keys.toList() checks both the set of combinations and
        // their order.
        val byCombo = ms.associateBy { "${it["model"]}|${(it["backend"] as Map<*, *>)["id"]}" }
        // each model x backend, in order; the stand-in LiteRT has only the CPU
        assertEquals(listOf("reshape_f32", "reshape_u8").flatMap { m ->
            listOf("interpreter_cpu", "compiled_cpu", "compiled_gpu", "compiled_npu").map { "$m|$it" } }, byCombo.keys.toList())
        for ((combo, m) in byCombo) {
            // Compiled GPU and NPU combinations must be unavailable with an error mentioning "no
            // ofrece"; every other one must be ok, with each stage measured as many times as
            // cfg["runs"].
            val compiledOff = combo.endsWith("gpu") || combo.endsWith("npu")
            assertEquals(combo, if (compiledOff) "unavailable" else "ok", m["status"])
            if (compiledOff) { assertTrue((m["error"] as String).contains("no ofrece")); continue }
            val stages = m["stages_ms"] as Map<*, *>
            assertEquals(listOf("preprocess", "input_copy", "run", "run_overhead", "output_read", "total"), stages.keys.toList())
            for (s in stages.values) assertEquals(cfg["runs"], (s as Map<*, *>)["n"])
            assertTrue((m["init_ms"] as Double) >= 0.0)
            // the output is the input reshaped: its checksum is a real sum of bytes
            assertTrue((m["output_checksum"] as Double) > 0.0)
        }
        assertEquals(true, byCombo["reshape_f32|interpreter_cpu"]!!["run_is_native_time"])
        assertEquals("[1, 16, 16, 3] UINT8", byCombo["reshape_u8|interpreter_cpu"]!!["input"])
    }

    @Test fun aCrashedCombinationIsSkippedOnceThenRetried() {
        click("Sintetico")
        download()
        // a run that died while measuring reshape_u8 on compiled_cpu left its progress file
        val progress = File(act.filesDir, "bench_progress").apply { mkdirs() }
        // This progress file says a run is still running inside reshape_u8|compiled_cpu, which the
        // next run must treat as a combination that crashed.
        File(progress, "bench-20260101-000000-0000.json").writeText(
            """{"id":"bench-20260101-000000-0000","status":"running","current_combo":"reshape_u8|compiled_cpu","measurements":[]}""")

        fun statusOf(report: Map<*, *>, combo: String) = (report["measurements"] as List<*>).map { it as Map<*, *> }
            .first { "${it["model"]}|${(it["backend"] as Map<*, *>)["id"]}" == combo }["status"]

        val first = runToEnd()
        assertEquals("skipped_crash", statusOf(first, "reshape_u8|compiled_cpu"))
        assertEquals("ok", statusOf(first, "reshape_f32|compiled_cpu"))
        // runToEnd already checked that the first run left bench_progress empty, so the second run
        // sees no crash record and measures the combination again.
        assertEquals("ok", statusOf(runToEnd(), "reshape_u8|compiled_cpu"))
    }

    @Test fun aPickedImageRunsWithoutModelsAsMissingAndDownloadCanBeCancelled() {
        click("Ultima captura")
        assertEquals("no hay capturas con video.mp4", BenchHolder.status)
        click("Imagen")
        // Robolectric records the picker intent instead of starting it; receiveResult below hands
        // back the registered content URI as if that document had been chosen.
        val pick = shadowOf(act).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        val png = ByteArrayOutputStream().also {
            // A 40 x 20 synthetic bitmap saved as PNG, so the report must give src_w 40 and src_h
            // 20 with a count of one frame.
            Bitmap.createBitmap(BenchFrames.syntheticPixels(40, 20), 40, 20, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val uri = Uri.parse("content://docs/foto.png")
        shadowOf(act.contentResolver).registerInputStream(uri, ByteArrayInputStream(png))
        shadowOf(act).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        await { BenchHolder.image != null && !BenchHolder.loading }

        val report = runToEnd()
        assertEquals(mapOf("kind" to "image", "id" to "foto.png", "count" to 1.0, "src_w" to 40.0, "src_h" to 20.0),
            (report["frames"] as Map<*, *>).filterKeys { it in setOf("kind", "id", "count", "src_w", "src_h") })
        val st = (report["measurements"] as List<*>).map { (it as Map<*, *>)["status"] }.toSet()
        // No models were downloaded in this test, so the only statuses seen are model_missing and
        // unavailable.
        assertEquals(setOf("model_missing", "unavailable"), st)
        assertEquals(listOf("MISSING", "MISSING"), (report["models"] as List<*>).map { (it as Map<*, *>)["local_state"] })

        val store = BenchModelStore(File(act.filesDir, "models"))
        val m = BenchModelStore.catalog(act)[0]
        // The cancel callback answers true at once, so download returns false, the model stays
        // MISSING and no .part file remains.
        assertFalse(store.download(m, { _, _ -> }, { true }))
        assertEquals(BenchModelStore.State.MISSING, store.check(m).state)
        assertFalse(File(store.dir, m.file + ".part").exists())
    }
}
