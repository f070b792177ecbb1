/*
 * Checks the bench job's model store, crashed-combination detection, backend list and report
 * writer under Robolectric, with every test working in fresh folders from tmp. Model files are
 * checked by presence, then size, then SHA-256, and a download whose bytes don't match the catalog
 * must leave nothing on disk. The IngestServer test serves the stub models over HTTPS and always
 * stops the server, even when an assertion fails.
 */
package art.federicomoran.arcapture.bench

import art.federicomoran.arcapture.JObj
import art.federicomoran.arcapture.MiniJson
import ingest.IngestServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.IOException

/** Rules the bench job rests on: model file checks, the crashed-combination skip, the report. */
@RunWith(RobolectricTestRunner::class)
class BenchRulesTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Tests pick entries by position: catalog[0] and catalog[1] are used throughout, so their
     * order matters.
     */
    private val catalog = BenchModelStore.catalog(RuntimeEnvironment.getApplication())

    @Test fun checkTellsMissingSizeAndShaApart() {
        val store = BenchModelStore(tmp.newFolder())
        val m = catalog[0]
        assertEquals(BenchModelStore.State.MISSING, store.check(m).state)
        val good = File("stubs/models", m.file).readBytes()
        // One extra zero byte makes the file one byte longer, which the size check catches before
        // any hashing.
        store.file(m).writeBytes(good + 0)
        assertEquals(BenchModelStore.State.SIZE_DIFFERS, store.check(m).state)
        // same size, one byte changed: only the hash sees it
        store.file(m).writeBytes(good.copyOf().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() })
        val bad = store.check(m)
        assertEquals(BenchModelStore.State.SHA256_DIFFERS, bad.state)
        assertEquals(BenchModelStore.sha256(store.file(m)), bad.sha256)
        // With hash = false only the size is compared, so the same-size corrupted file still reads
        // as OK and no digest is computed.
        val cheap = store.check(m, hash = false)
        assertEquals(BenchModelStore.State.OK, cheap.state)
        assertNull(cheap.sha256)
        store.file(m).writeBytes(good)
        // After restoring the reference bytes, the computed digest equals the catalog's.
        assertEquals(m.sha256, store.check(m).sha256)
        assertEquals(BenchModelStore.State.OK, store.check(m).state)
    }

    @Test fun aDownloadThatDoesNotMatchTheCatalogIsNotKept() {
        // The keystore is found beside the JVM trust store.
        val server = IngestServer(443, tmp.newFolder(), File("stubs/models"),
            File(System.getProperty("javax.net.ssl.trustStore")!!).resolveSibling("ingest.p12"), "changeit").start()
        try {
            val store = BenchModelStore(tmp.newFolder())
            // the f32 entry with the u8 file's sha256: the served bytes don't match
            val wrong = catalog[0].copy(sha256 = catalog[1].sha256)
            // The progress callback is ignored and the second lambda returns false, so the
            // download runs to the end; fail() is reached only if no IOException is thrown.
            try { store.download(wrong, { _, _ -> }, { false }); fail() } catch (e: IOException) {
                assertTrue(e.message!!, e.message!!.contains("sha256"))
            }
            // The hash failure must leave the store directory empty, with no partial or temporary
            // file.
            assertEquals(listOf<String>(), store.dir.list()!!.toList())
            try { store.download(wrong.copy(url = "https://models.example/none.tflite"), { _, _ -> }, { false }); fail() }
            catch (e: IOException) { assertTrue(e.message!!, e.message!!.startsWith("HTTP 404")) }
            var last = 0L
            assertTrue(store.download(catalog[1], { done, _ -> last = done }, { false }))
            // The last progress call reports every byte, so it equals the catalog size.
            assertEquals(catalog[1].sizeBytes, last)
            assertEquals(BenchModelStore.State.OK, store.check(catalog[1]).state)
        } finally { server.stop() }
    }

    @Test fun crashedCombosComeFromProgressFilesStillNamingOne() {
        val dir = tmp.newFolder()
        // A directory that doesn't exist gives an empty set rather than an error.
        assertEquals(setOf<String>(), BenchActivity.crashedCombos(File(dir, "none")))
        File(dir, "a.json").writeText("""{"status":"running","current_combo":"m1|compiled_gpu"}""")
        // written between combinations: nothing was being measured
        File(dir, "b.json").writeText("""{"status":"running","current_combo":null}""")
        // A .tmp file is not read, even though it names a combination.
        File(dir, "c.json.tmp").writeText("""{"current_combo":"m2|x"}""")
        assertEquals(setOf("m1|compiled_gpu"), BenchActivity.crashedCombos(dir))
    }

    @Test fun backendsFollowTheAcceleratorsLiteRtOffers() {
        val specs = BenchActivity.backends(LiteRtCm.availableAccelerators(RuntimeEnvironment.getApplication()))
        // With the accelerators reported here, only the two CPU backends are usable; GPU and NPU
        // stay in the list, in fixed positions, as UNAVAILABLE.
        assertEquals(listOf(Kind.INTERPRETER_CPU, Kind.COMPILED_CPU, Kind.UNAVAILABLE, Kind.UNAVAILABLE), specs.map { it.kind })
        assertEquals(listOf("interpreter_cpu", "compiled_cpu", "compiled_gpu", "compiled_npu"), specs.map { it.id })
        val all = BenchActivity.backends(listOf("CPU", "GPU", "NPU"))
        assertFalse(all.any { it.kind == Kind.UNAVAILABLE })
        // Index 2 is compiled_gpu, per the id order above.
        assertEquals(true, all[2].fp16)
    }

    @Test fun theReportHoldsEveryPartAndWritesAtomically() {
        // With only CPU offered, backend index 2 is compiled_gpu, so it is UNAVAILABLE.
        val m = Measurement(catalog[1], BenchActivity.backends(listOf("CPU"))[2]).apply { status = Status.UNAVAILABLE }
        val frames = FramesInfo("synthetic", null, 1, 4, 2, 4, 2, IntArray(0))
        val doc = BenchReport.build("bench-x", "2026-01-01T00:00:00Z", "running", JObj().s("package", "p"),
            JObj(), JObj(), BenchConfig(1, 2, 3L, -4), frames,
            listOf(catalog[1].toJson()), JObj(), JObj().n("t_ms", 5),
            listOf(m), "reshape_u8|compiled_cpu", "no")
        val file = File(tmp.root, "p/bench.json")
        BenchReport.writeAtomic(file, doc.toString())
        // The parent directory p is created, and only bench.json remains in it.
        assertEquals(listOf("bench.json"), file.parentFile.list()!!.toList())
        val j = MiniJson.parse(file.readText()) as Map<*, *>
        // Key order is compared, so the report keeps the order in which build adds its parts.
        assertEquals(listOf("id", "started_utc", "status", "app", "device", "arcore", "config", "frames", "models",
            "runtime", "thermal_before", "measurements", "current_combo", "parallel"), j.keys.toList())
        // MiniJson returns numbers as doubles, so the config's Int and Long values come back as
        // 1.0, 2.0, 3.0 and -4.0.
        assertEquals(mapOf("warmup" to 1.0, "runs" to 2.0, "cooldown_ms" to 3.0, "thread_priority" to -4.0), j["config"])
        val backend = ((j["measurements"] as List<*>)[0] as Map<*, *>)["backend"] as Map<*, *>
        assertEquals("UNAVAILABLE", backend["kind"])
        assertEquals("reshape_u8|compiled_cpu", j["current_combo"])
        assertEquals("uint8", ((j["models"] as List<*>)[0] as Map<*, *>)["input_type"])
    }
}
