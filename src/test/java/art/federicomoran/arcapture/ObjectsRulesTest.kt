package art.federicomoran.arcapture

import android.Manifest
import android.util.Half
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** The rules the object job rests on: Ibl's cubemaps and ObjectTool's asset checks and placement limits. */
@RunWith(RobolectricTestRunner::class)
class ObjectsRulesTest {

    private fun mean(f: FloatArray) = f.average()

    @Test fun iblFromShEvaluatesEachTexelDirectionInGlFaceOrder() {
        // Red: a constant term only; green: constant plus a +Y term (Y1-1), so 0.28 + 0.49 y.
        val sh = FloatArray(27)
        sh[0] = 2f
        sh[1] = 1f; sh[4] = 1f
        val c = Ibl.fromSh(sh, 8)
        assertEquals(8, c.n)
        assertEquals(6, c.faces.size)
        for (f in c.faces) for (t in 0 until 64) assertEquals(2 * 0.5 * Math.sqrt(1 / Math.PI), f[t * 3].toDouble(), 1e-5)
        // Faces +X, -X, +Y, -Y, +Z, -Z: green is brightest on +Y, clamped to 0 on -Y where the SH go negative.
        assertEquals(0.0f, c.faces[3].filterIndexed { i, _ -> i % 3 == 1 }.min(), 0f)
        val green = c.faces.map { f -> (0 until 64).map { f[it * 3 + 1] }.average() }
        assertEquals(2, green.indices.maxByOrNull { green[it] })
        assertTrue(green[2] > green[0] && green[0] > green[3])
        assertEquals(green[0], green[4], 1e-6)
    }

    @Test fun iblFromArcoreCubeReadsSixHalfFloatFacesInOrder() {
        val n = 2
        val bb = ByteBuffer.allocate(6 * n * n * 8).order(ByteOrder.LITTLE_ENDIAN)
        for (f in 0 until 6) for (t in 0 until n * n) {
            for (ch in 0..2) bb.putShort(Half.toHalf(f + t * 0.25f + ch * 0.125f))
            bb.putShort(Half.toHalf(1f))   // alpha, dropped
        }
        val c = Ibl.fromArcoreCube(bb.array(), n)
        assertEquals(n, c.n)
        for (f in 0 until 6) for (t in 0 until n * n) for (ch in 0..2)
            assertEquals(f + t * 0.25f + ch * 0.125f, c.faces[f][t * 3 + ch], 1e-3f)
        try { Ibl.fromArcoreCube(ByteArray(6 * n * n * 8 - 1), n); fail() } catch (_: IllegalArgumentException) {}
    }

    @Test fun iblPrefilterHalvesEachLevelAndBlursMoreWithRoughness() {
        // A bright spot at the centre of +X on a dim background.
        val n = 16
        val faces = List(6) { FloatArray(n * n * 3) { 0.1f } }
        for (j in 7..8) for (i in 7..8) for (ch in 0..2) faces[0][(j * n + i) * 3 + ch] = 50f
        val root = Ibl.Cube(n, faces)
        val chain = Ibl.prefilter(root)
        assertEquals(listOf(16, 8, 4, 2, 1), chain.map { it.n })
        assertSame(root, chain[0])
        chain.forEach { lv -> lv.faces.forEach { assertEquals(lv.n * lv.n * 3, it.size) } }
        // Peak over mean of the whole cube falls level after level.
        val contrast = chain.map { lv -> lv.faces.maxOf { it.max() } / lv.faces.map(::mean).average() }
        for (k in 1 until chain.size) assertTrue("level $k: $contrast", contrast[k] < contrast[k - 1])
        // The roughest level averages the hemisphere: +X sees the spot, -X none of it.
        val last = chain.last()
        assertTrue(last.faces[0][0] > last.faces[2][0])
        assertEquals(0.1f, last.faces[1][0], 1e-4f)
    }

    private fun tool(): ObjectTool = CaptureEngine(RuntimeEnvironment.getApplication()).objects

    private fun rejects(t: ObjectTool, key: String, why: String) =
        try { t.loadAsset(key); fail(key) } catch (e: IllegalArgumentException) { assertTrue(e.message, e.message!!.startsWith(why)) }

    @Test fun assetChecks() {
        val app = RuntimeEnvironment.getApplication()
        val dir = File(app.filesDir, "assets").apply { mkdirs() }
        File(dir, "mine.glb").writeBytes(app.assets.open("demo_object.glb").readBytes())
        File(dir, "empty.glb").writeBytes(ByteArray(0))
        File(dir, "bad.glb").writeBytes("not a GLB file, only some text".toByteArray())
        File(app.filesDir, "assets2").mkdirs()
        File(app.filesDir, "assets2/x.glb").writeBytes(app.assets.open("demo_object.glb").readBytes())
        val t = tool()
        // The contact shadow is bundled but not offered.
        val listed = t.listAssets()
        assertTrue(listed.toString(), listed.containsAll(listOf("asset:demo_object.glb", "file:bad.glb", "file:empty.glb", "file:mine.glb")))
        assertFalse(listed.toString(), listed.any { it.contains("shadow_blob") })

        val demo = t.loadAsset("asset:demo_object.glb")
        assertEquals("asset://demo_object.glb", demo.uri)
        assertTrue(demo.license, demo.license.contains("tools/make_glb.py"))
        assertEquals(GlbInfo.sha256(demo.bytes), demo.sha256)
        demo.info.size.forEach { assertEquals(0.2, it, 1e-6) }
        assertEquals(1.0, PlacedObject.autoScale(demo.info), 0.0)
        val blob = GlbInfo.parse(app.assets.open(ObjectTool.BLOB).readBytes())
        assertEquals(1.0, blob.size[0], 1e-6)
        assertEquals(0.0, blob.size[1], 0.0)
        assertEquals("file://assets/mine.glb", t.loadAsset("file:mine.glb").uri)

        rejects(t, "file:../assets2/x.glb", "ruta fuera de assets/")
        rejects(t, "file:empty.glb", "GLB de 0 bytes")
        rejects(t, "file:missing.glb", "GLB de 0 bytes")
        rejects(t, "http:demo_object.glb", "modelo desconocido")
        rejects(t, "file:bad.glb", "no es un GLB")
        // A model that fails to load leaves the selection as it was and says why.
        t.selectAsset("file:mine.glb")
        t.selectAsset("file:bad.glb")
        assertEquals("no se pudo cargar file:bad.glb: no es un GLB (magic)", t.snapshot.status)
        assertEquals("file://assets/mine.glb", t.snapshot.assetName)
    }
}
