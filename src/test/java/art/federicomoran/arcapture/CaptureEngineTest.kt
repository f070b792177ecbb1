package art.federicomoran.arcapture

import android.Manifest
import android.app.AlertDialog
import android.opengl.Matrix
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * La app como la arma MainActivity, sobre el dispositivo simulado de stubs/: el hilo GL lo hace el
 * test (surface creada, cambiada y cuadros por el renderer registrado), la UI por sus botones.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
class CaptureEngineTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var act: MainActivity
    private lateinit var eng: CaptureEngine
    private lateinit var overlay: ToolOverlay

    private fun start(settings: String) {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        Settings().apply { update(settings) }.save(app)
        act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        eng = act.engine
        overlay = views(act.window.decorView).filterIsInstance<ToolOverlay>().single()
        eng.onSurfaceCreated(null, null)
        eng.onSurfaceChanged(null, overlay.width, overlay.height)
    }

    private fun click(label: String) = click(act.window.decorView, label)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun frames(n: Int, workMs: Long = 0) = repeat(n) {
        // Trabajo extra en el hilo GL: cuenta en frame_work como cualquier accion de la UI.
        if (workMs > 0) eng.onGlThread { Thread.sleep(workMs) }
        eng.onDrawFrame(null)
        idle()
    }

    /** Toque en MEDIR sobre el overlay; devuelve el punto del piso que da la geometria de camara. */
    private fun measureTap(fx: Float, fy: Float): DoubleArray {
        val x = fx * overlay.width; val y = fy * overlay.height
        val t = SystemClock.uptimeMillis()
        for (a in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val e = MotionEvent.obtain(t, t, a, x, y, 0)
            assertTrue(overlay.dispatchTouchEvent(e)); e.recycle()
        }
        frames(1)   // el toque se resuelve en el cuadro siguiente, con su camara
        return floorPoint(eng.camSnap!!, x, y)
    }

    /** Rayo por el pixel desde (proj * view)^-1, cortado con el piso y = 0. */
    private fun floorPoint(s: CaptureEngine.CamSnap, x: Float, y: Float): DoubleArray {
        val vp = FloatArray(16); val inv = FloatArray(16)
        for (c in 0 until 4) for (r in 0 until 4) {
            vp[c * 4 + r] = (0 until 4).sumOf { k -> (s.proj[k * 4 + r] * s.view[c * 4 + k]).toDouble() }.toFloat()
        }
        assertTrue(Matrix.invertM(inv, 0, vp, 0))
        val nx = 2.0 * x / s.w - 1; val ny = 1 - 2.0 * y / s.h
        fun unproject(z: Double): DoubleArray {
            val o = DoubleArray(4) { r -> inv[r] * nx + inv[4 + r] * ny + inv[8 + r] * z + inv[12 + r] }
            return doubleArrayOf(o[0] / o[3], o[1] / o[3], o[2] / o[3])
        }
        val a = unproject(-1.0); val b = unproject(1.0)
        val t = -a[1] / (b[1] - a[1])
        return DoubleArray(3) { a[it] + t * (b[it] - a[it]) }
    }

    private fun sessionDirs() = File(app.filesDir, "sessions").listFiles().orEmpty().sortedBy { it.name }

    @Suppress("UNCHECKED_CAST")
    private fun json(f: File) = MiniJson.parse(f.readText()) as Map<String, Any?>

    @Suppress("UNCHECKED_CAST")
    private fun lines(dir: File, stream: String): List<Map<String, Any?>> =
        File(dir, "streams/$stream.jsonl").takeIf { it.exists() }?.readLines().orEmpty()
            .map { MiniJson.parse(it) as Map<String, Any?> }

    @Test
    fun recordsSessionWithMeasurementOfTwoFloorPoints() {
        start("video=0")
        frames(12)
        click("Grabar")
        frames(40)
        click("Medir")
        val p1 = measureTap(0.42f, 0.47f)
        frames(3)
        val p2 = measureTap(0.6f, 0.55f)
        // Una segunda medicion, borrada mientras se graba: no queda en el resumen.
        measureTap(0.45f, 0.5f); measureTap(0.55f, 0.5f)
        click("Borrar")
        frames(10)
        click("Detener")
        frames(1)
        assertFalse(eng.recording)

        val dir = sessionDirs().single()
        val session = json(File(dir, "session.json"))
        assertEquals(true, session["complete"])
        assertNotNull(session["ended_utc"])
        assertNull(session["video"])
        val time = lines(dir, "time")
        assertEquals((session["frames"] as Double).toInt(), time.size)
        assertEquals(time.size, lines(dir, "pose").size)
        // El time line lleva los tiempos del cuadro y la marca de video (-1 sin video).
        assertEquals(-1.0, time.last()["video_pts_us"])
        assertTrue((time.last()["update_ms"] as Double) >= 0.0)
        for (s in listOf("exposure", "planes", "points", "light", "depth", "semantic"))
            assertTrue("stream $s", lines(dir, s).isNotEmpty())
        val depth = lines(dir, "depth").first()
        for (product in listOf("smooth", "raw")) {
            val png = File(dir, depth[product] as String)
            assertTrue(png.readBytes().copyOfRange(1, 4).contentEquals("PNG".toByteArray()))
        }
        val index = json(File(dir, "index.json"))
        assertEquals(time.size.toDouble(), (index["time"] as Map<*, *>)["count"])
        assertTrue(json(File(dir, "budget.json")).containsKey("stages"))
        assertTrue(json(File(dir, "providers.json")).containsKey("streams"))

        // La medicion: la distancia entre los dos puntos del piso que dice la camara.
        val expected = Geo.dist(p1, p2)
        assertTrue(expected > 0.1)
        assertEquals(listOf("created", "created", "deleted"), lines(dir, "measurements").map { it["state"] })
        val line = lines(dir, "measurements").first()
        assertEquals("plane", line["source1"])
        assertEquals(expected, line["distance_m"] as Double, 1e-3)
        val summary = (json(File(dir, "measurements.json"))["list"] as List<*>).single() as Map<*, *>
        assertEquals(expected, summary["distance_m"] as Double, 1e-3)
        // Los puntos quedan en el mundo Z-up: (x, y, z) de ARCore -> (x, -z, y), sobre el piso z = 0.
        val q1 = (line["p1"] as List<*>).map { it as Double }
        assertEquals(p1[0], q1[0], 1e-3); assertEquals(-p1[2], q1[1], 1e-3); assertEquals(0.0, q1[2], 1e-3)
        assertEquals(1, eng.measure.items.size)
    }

    @Test
    fun settingsEditAppliesToNextSessionAndCalibrationTakesTruth() {
        start("video=0")
        frames(12)
        click("Ajustes")
        val dlg = ShadowDialog.getLatestDialog() as AlertDialog
        val text = views(dlg.window!!.decorView).filterIsInstance<EditText>().single()
        assertTrue(text.text.contains("depth_mode=auto"))
        text.setText(text.text.toString().replace("depth_mode=auto", "depth_mode=off")
            .replace("provider_reeval=on", "provider_reeval=off"))
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()

        click("Calibrar")
        val cal = ShadowDialog.getLatestDialog() as AlertDialog
        views(cal.window!!.decorView).filterIsInstance<EditText>().single().setText("50")
        cal.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()

        click("Grabar")
        // Cuadros mas lentos que el periodo: sin provider_reeval no hay re-evaluacion.
        frames(100, workMs = 40)
        click("Medir")
        val p1 = measureTap(0.45f, 0.48f)
        val p2 = measureTap(0.55f, 0.52f)
        click("Detener")
        frames(1)

        val dir = sessionDirs().single()
        val settings = json(File(dir, "session.json"))["settings"] as Map<*, *>
        assertEquals("off", settings["depth_mode"])
        assertTrue(lines(dir, "depth").isEmpty())
        assertTrue(File(dir, "depth").list()!!.isEmpty())
        val depthProv = ((json(File(dir, "providers.json"))["streams"] as Map<*, *>)["depth"] as Map<*, *>)
        assertEquals("server", depthProv["covered_by"])
        assertTrue(lines(dir, "providers").isEmpty())
        assertTrue((json(File(dir, "providers.json"))["events"] as List<*>).isEmpty())

        // La medicion de calibracion toma 50 cm como real y se vuelve a la normal.
        val m = lines(dir, "measurements").single()
        val d = Geo.dist(p1, p2)
        assertEquals(0.5, m["truth_m"])
        assertEquals(d, m["distance_m"] as Double, 1e-3)
        assertEquals((d - 0.5) / 0.5, m["rel_err"] as Double, 2e-3)
        val calib = json(File(dir, "measurements.json"))["calibration"] as Map<*, *>
        assertEquals(1.0, calib["n"])
        assertNull(eng.measure.calibTruthM)
    }

    @Test
    fun providerReevaluationDemotesUnderLoadAndWritesEvents() {
        start("video=0\nprovider_reeval=on")
        frames(12)
        click("Grabar")
        // frame_work por encima del periodo del cuadro (33 ms) tres ventanas seguidas.
        frames(95, workMs = 40)
        click("Detener")
        frames(1)

        val dir = sessionDirs().single()
        val ev = lines(dir, "providers").first()
        val e = ev["event"] as Map<*, *>
        assertEquals("demote", e["action"])
        assertEquals(ev["provider"], e["provider"])
        // A la 3a ventana solo juzga la carga global (cada etapa tiene aun < 20 muestras propias).
        val reason = e["reason"] as String
        assertTrue(reason, reason.startsWith("frame_work p95") || reason.startsWith("descartes de cola"))
        assertEquals(3.0, e["window"])
        val events = json(File(dir, "providers.json"))["events"] as List<*>
        assertEquals(e["provider"], (events.first() as Map<*, *>)["provider"])
        assertTrue(eng.registry.isDemoted(e["provider"] as String))
    }
}
