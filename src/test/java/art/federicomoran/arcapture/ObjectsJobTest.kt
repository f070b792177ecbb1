package art.federicomoran.arcapture

import android.Manifest
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import com.google.android.filament.Engine
import com.google.android.filament.EntityManager
import com.google.android.filament.Scene
import com.google.android.filament.gltfio.FilamentAsset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/** Place, move, scale/turn and remove a 3D object through MainActivity on the simulated device. */
@RunWith(RobolectricTestRunner::class)
class ObjectsJobTest {
    private lateinit var act: MainActivity
    private lateinit var eng: CaptureEngine
    private lateinit var overlay: ToolOverlay

    private fun click(text: String) = click(act.window.decorView, text)

    // The GL thread's part: frames through the renderer MainActivity registered.
    private fun frames(n: Int) = repeat(n) { eng.onDrawFrame(null) }

    private fun touch(action: Int, vararg p: Float): Boolean {
        val n = p.size / 2
        val props = Array(n) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(n) { MotionEvent.PointerCoords().apply { x = p[it * 2]; y = p[it * 2 + 1] } }
        val e = MotionEvent.obtain(0L, 0L, action, n, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
        return overlay.dispatchTouchEvent(e).also { e.recycle() }
    }

    private fun <T> field(o: Any, name: String): T =
        @Suppress("UNCHECKED_CAST") (o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o) as T)

    // Waits until the renderer's own thread has run everything submitted so far.
    private fun drainRenderer() {
        val done = CountDownLatch(1)
        field<Handler>(eng.objectRenderer, "handler").post { done.countDown() }
        assertTrue(done.await(10, TimeUnit.SECONDS))
    }

    private fun scene(): Scene = field(eng.objectRenderer, "scene")

    private fun screenOf(p: DoubleArray): DoubleArray = eng.camSnap!!.let { Geo.worldToScreen(it.view, it.proj, p, it.w, it.h)!! }

    private val app get() = RuntimeEnvironment.getApplication()

    private fun start() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        Settings.load(app).apply { update("video=0"); save(app) }
        act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        eng = act.engine
        overlay = views(act.window.decorView).first { it is ToolOverlay } as ToolOverlay
        assertTrue(overlay.width > 0 && overlay.height > 0)
        eng.onSurfaceCreated(null, null)
        eng.onSurfaceChanged(null, overlay.width, overlay.height)
    }

    private fun tap(x: Float, y: Float) {
        touch(MotionEvent.ACTION_DOWN, x, y); touch(MotionEvent.ACTION_UP, x, y)
        frames(1)
    }

    @Test fun placeDragScaleTurnRemove() {
        start()
        val w = overlay.width; val h = overlay.height
        click("Grabar")
        // The floor plane is found after a few frames and grows around the point the view centre sees.
        frames(40)
        assertTrue(eng.recording)
        click("Objetos")
        assertEquals(ToolOverlay.Mode.OBJECT, overlay.mode)

        // Tap on the floor: one object anchored where the camera ray meets the floor (y = 0).
        val tx = w / 2f; val ty = h * 0.55f
        tap(tx, ty)
        assertEquals(eng.objects.snapshot.status, 1, eng.objects.snapshot.items.size)
        val placed = eng.objects.snapshot.items.single()
        assertEquals("TRACKING", placed.state)
        assertEquals(0.0, placed.t[1], 1e-3)
        screenOf(placed.t).let { assertEquals(tx.toDouble(), it[0], 1.0); assertEquals(ty.toDouble(), it[1], 1.0) }
        assertEquals(1, eng.session!!.allAnchors.size)
        assertTrue(eng.objects.snapshot.status, eng.objects.snapshot.status.endsWith("colocado sobre un plano"))
        drainRenderer()
        // The sun, the model's node and its contact shadow's node.
        assertEquals(3, scene().entityCount)
        assertEquals(0.2f, eng.objectRenderer.lastFit!!.sizeM[0], 1e-4f)

        // Drag it 80 px down the screen: it follows the finger on the floor, with a new anchor.
        val a = screenOf(placed.t)
        val ax = a[0].toFloat(); val ay = a[1].toFloat()
        touch(MotionEvent.ACTION_DOWN, ax, ay)
        touch(MotionEvent.ACTION_MOVE, ax, ay + 40f)
        touch(MotionEvent.ACTION_MOVE, ax, ay + 80f)
        touch(MotionEvent.ACTION_UP, ax, ay + 80f)
        frames(1)
        val moved = eng.objects.snapshot.items.single()
        screenOf(moved.t).let { assertEquals(ax.toDouble(), it[0], 1.0); assertEquals(ay + 80.0, it[1], 1.0) }
        assertTrue(hypot(moved.t[0] - placed.t[0], moved.t[2] - placed.t[2]) > 0.05)
        assertEquals(1, eng.session!!.allAnchors.size)
        // The renderer follows: the model's root stands on the new floor point, lifted by its seat offset.
        drainRenderer()
        val root = field<FilamentAsset>(field<Map<Int, Any>>(eng.objectRenderer, "live").getValue(moved.id), "asset").root
        val tm = field<Engine>(eng.objectRenderer, "engine").transformManager
        tm.getTransform(tm.getInstance(root), null).let {
            assertEquals(moved.t[0], it[12].toDouble(), 1e-4)
            assertEquals(0.1, it[13].toDouble(), 1e-4)
            assertEquals(moved.t[2], it[14].toDouble(), 1e-4)
        }
        assertEquals(null, eng.objectRenderer.lastError)
        // Once a second of the light estimate has passed, ARCore's HDR cubemap, prefiltered on the
        // worker, becomes the renderer's reflections.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val end = System.currentTimeMillis() + 10_000
        while (!eng.objects.snapshot.renderInfo.endsWith("ibl arcore_cubemap") && System.currentTimeMillis() < end) {
            frames(1); Thread.sleep(20)
        }
        frames(1)
        drainRenderer()
        assertEquals(1, field<Int>(eng.objectRenderer, "iblVersion"))
        assertEquals(null, eng.objectRenderer.lastError)

        // Two fingers: span 100 -> 200 px and a 30 degree screen turn -> scale x2, yaw -30 degrees.
        val b = screenOf(moved.t)
        val cx = b[0].toFloat(); val cy = b[1].toFloat()
        val r = Math.toRadians(30.0)
        touch(MotionEvent.ACTION_DOWN, cx - 50f, cy)
        touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 50f, cy, cx + 50f, cy)
        val dx = (100 * cos(r)).toFloat(); val dy = (100 * sin(r)).toFloat()
        touch(MotionEvent.ACTION_MOVE, cx - dx, cy - dy, cx + dx, cy + dy)
        touch(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - dx, cy - dy, cx + dx, cy + dy)
        touch(MotionEvent.ACTION_UP, cx - dx, cy - dy)
        frames(1)
        assertEquals(2.0, eng.objects.snapshot.items.single().scale, 1e-3)
        assertTrue(eng.objects.snapshot.status, eng.objects.snapshot.status.startsWith("obj_01: escala 2.00, giro"))

        // Quitar: the object and its anchor go, and the renderer drops its entities.
        click("Quitar")
        frames(1)
        assertTrue(eng.objects.snapshot.items.isEmpty())
        assertTrue(eng.session!!.allAnchors.isEmpty())
        frames(1)
        drainRenderer()
        assertEquals(1, scene().entityCount)
        assertFalse(EntityManager.get().isAlive(root))

        click("Detener")
        frames(1)
        val dir = File(app.filesDir, "sessions").listFiles()!!.single()
        @Suppress("UNCHECKED_CAST")
        val lines = File(dir, "streams/objects.jsonl").readLines().map { MiniJson.parse(it) as Map<String, Any?> }
        assertEquals(listOf("placed", "moved", "moved", "removed"), lines.map { it["state"] })
        assertEquals("obj_01", lines[0]["id"])
        @Suppress("UNCHECKED_CAST")
        assertEquals("asset://demo_object.glb", (lines[0]["asset"] as Map<String, Any?>)["uri"])
        assertTrue((lines[0]["anchor_id"] as Double) >= 0)
        // The two-finger gesture: user scale 1 -> 2 and yaw -30 degrees against the dragged pose.
        assertEquals(2.0, lines[2]["scale_user"] as Double / (lines[1]["scale_user"] as Double), 1e-6)
        assertEquals(-Math.PI / 6, lines[2]["yaw_rad"] as Double - lines[1]["yaw_rad"] as Double, 1e-5)
    }

    // An item whose asset failed to load holds no instance, so switching back to a good asset reloads it.
    @Test fun rendererReloadsAfterAFailedAssetSwitch() {
        start()
        val r = eng.objectRenderer
        r.registerAsset("good", act.assets.open("demo_object.glb").readBytes())
        for (key in listOf("good", "unregistered", "good")) {
            r.submit(RenderFrame(0, DoubleArray(16), FloatArray(16), 0.1, 10.0, listOf(DrawItem(1, key, FloatArray(16), null, true)), null))
            drainRenderer()
        }
        assertEquals("asset sin registrar: unregistered", r.lastError)
        // The sun and the model's node.
        assertEquals(2, scene().entityCount)
    }

    @Test fun placementLimits() {
        start()
        click("Objetos")
        val w = overlay.width; val h = overlay.height
        // Before the floor plane is found a tap places nothing and says so.
        frames(2)
        tap(w / 2f, h * 0.7f)
        assertTrue(eng.objects.snapshot.status, eng.objects.snapshot.status.startsWith("tocar un plano detectado ("))
        assertTrue(eng.objects.snapshot.items.isEmpty())
        frames(50)
        for (row in listOf(0.45f, 0.6f)) for (col in 0..3) tap(w / 2f + (col - 1.5f) * 60f, h * row)
        assertEquals(eng.objects.snapshot.status, ObjectTool.MAX_OBJECTS, eng.objects.snapshot.items.size)
        assertEquals(ObjectTool.MAX_OBJECTS, eng.session!!.allAnchors.size)
        // A ninth is refused; a tap on a placed one selects it instead of placing another.
        tap(w / 2f, 10f)
        assertEquals("maximo 8 objetos: quitar alguno", eng.objects.snapshot.status)
        val third = eng.objects.snapshot.items[2]
        screenOf(third.t).let { tap(it[0].toFloat(), it[1].toFloat() - 5f) }
        assertEquals("obj_03 seleccionado", eng.objects.snapshot.status)
        assertEquals(listOf(3), eng.objects.snapshot.items.filter { it.selected }.map { it.id })
        // Pinches of x10 twice: the scale stops at Gestures.MAX_SCALE.
        repeat(2) {
            val c = screenOf(third.t)
            val x = c[0].toFloat(); val y = c[1].toFloat()
            touch(MotionEvent.ACTION_DOWN, x - 10f, y)
            touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 10f, y, x + 10f, y)
            touch(MotionEvent.ACTION_MOVE, x - 100f, y, x + 100f, y)
            touch(MotionEvent.ACTION_UP, x - 100f, y)
            frames(1)
        }
        assertEquals(Gestures.MAX_SCALE, eng.objects.snapshot.items[2].scale, 1e-9)
        click("Quitar todos")
        frames(1)
        assertTrue(eng.objects.snapshot.items.isEmpty())
        assertTrue(eng.session!!.allAnchors.isEmpty())
    }
}
