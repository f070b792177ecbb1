/*
 * Places GLB models on detected AR planes by hit testing, keeps each model's pose in step with its
 * ARCore anchor, and hands the renderer a draw list and lighting for every frame. The touch
 * methods change the shared objects list, the anchors map and the selected id. drag and transform
 * only set the moved flag, so commit emits one "moved" event per gesture. onFrame copies tracked
 * anchor poses into the objects, builds DrawItems and a LightState, and publishes a snapshot for
 * the UI. Light is sampled at most every 100 ms, and reflection cubemaps are rebuilt on one
 * background thread whose results reach the renderer through a version counter.
 */
package art.federicomoran.arcapture

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.google.ar.core.Anchor
import com.google.ar.core.Camera
import com.google.ar.core.Frame
import com.google.ar.core.LightEstimate
import com.google.ar.core.TrackingState
import java.io.File
import java.io.IOException
import java.security.NoSuchAlgorithmException
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs
import kotlin.math.atan2

// Objetos 3D anclados a planos AR: colocación por hit test, render Filament
// con iluminación de ARCore y eventos "objects" en la grabación. Solo se ven
// en pantalla; el video grabado no lleva los objetos.
class ObjectTool(
    private val ctx: Context,
    private val budget: Budget,
    private val renderer: ObjectRenderer,
    private val tester: HitTester,
    private val registry: () -> ProviderRegistry,
    private val recorder: () -> SessionRecorder?,
    private val settings: () -> Settings,
) {
    companion object {
        const val FILAMENT_VERSION = "1.77.3"
        /**
         * tap checks this before any hit test, so a full scene never creates an anchor.
         */
        const val MAX_OBJECTS = 8
        const val BLOB = "shadow_blob.glb"
        /**
         * 64 shl 20 is 64 × 1,048,576 = 67,108,864 bytes, the upper bound loadAsset enforces for
         * file: models.
         */
        const val MAX_GLB_BYTES = 64L shl 20
        const val TAG = "ar-capture"
    }

    private val objects = ArrayList<PlacedObject>()
    /**
     * Keyed by PlacedObject.id. drag detaches the old anchor when it is replaced, and remove
     * detaches it when the object goes.
     */
    private val anchors = HashMap<Int, Anchor>()
    /**
     * Ids start at 1 and only grow, so the -1 in selected never matches a real object.
     */
    private var nextId = 1
    private var selected = -1
    private var asset: AssetInfo? = null
    private val assetCache = HashMap<String, AssetInfo>()
    /**
     * Set before the load attempt, so a blob that fails to load is not tried again.
     */
    private var blobLoaded = false
    private var dragging = false
    /**
     * Set by drag and transform and cleared by commit, which emits a single event for the whole
     * gesture.
     */
    private var moved = false
    private var status = ""

    // Estado publicado a la UI.
    @Volatile var snapshot: ObjectsSnapshot = ObjectsSnapshot(emptyList(), "", "", "")
        private set

    // Última estimación de luz.
    private var lightSh: FloatArray? = null
    private var lightTravel: FloatArray? = null
    private var lightRgb: FloatArray? = null
    private var lightLux = 0f
    private var lightSource = "default"
    /**
     * Time of the last sample taken in lightState, used for its 100 ms throttle.
     */
    private var lastLightMs = 0L

    // IBL: el cubemap y su prefiltrado se calculan en un worker; la versión
    // sube con cada resultado nuevo para entregarlo al renderer una vez por
    // cambio.
    private var lastCubeMs = 0L
    /**
     * The worker thread writes this and the frame thread reads it.
     */
    @Volatile private var iblChain: List<Ibl.Cube>? = null
    /**
     * The last iblVersion handed to the renderer; lightState compares the two.
     */
    private var iblSent = 0
    private val iblExec: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "ar-ibl").apply { priority = Thread.MIN_PRIORITY; isDaemon = true }
    }
    /**
     * True from the moment a prefilter job is queued until it finishes, so at most one job is
     * pending at a time.
     */
    private val iblBusy = AtomicBoolean(false)
    private val iblVersion = AtomicInteger(0)
    @Volatile private var iblSource = "sh"
    /**
     * Lets onFrame run one more frame after the last object is removed, so the renderer still gets
     * an empty item list.
     */
    private var wasNonEmpty = false

    fun hasObjects(): Boolean = objects.isNotEmpty()

    /**
     * Returns the keys loadAsset accepts: bundled models as "asset:name", then files as
     * "file:name", with each group sorted by name and the shadow blob left out.
     */
    fun listAssets(): List<String> {
        val out = ArrayList<String>()
        try {
            ctx.assets.list("")?.filter { it.endsWith(".glb") && it != BLOB }
                ?.sorted()?.forEach { out.add("asset:$it") }
        } catch (_: Throwable) {}
        // listFiles returns null when the folder does not exist, and the list then holds only
        // bundled entries.
        File(ctx.filesDir, "assets").listFiles()?.filter {
            it.isFile && it.name.endsWith(".glb", true)
        }?.sortedBy { it.name }?.forEach { out.add("file:${it.name}") }
        return out
    }

    // Carga (con caché) y valida un GLB; lanza IllegalArgumentException con un
    // motivo legible si no cabe en el formato.
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun loadAsset(key: String): AssetInfo {
        // A cache hit returns the same AssetInfo, so each key is read, hashed and parsed once.
        assetCache[key]?.let { return it }
        val bytes: ByteArray
        val uri: String
        val license: String
        when {
            key.startsWith("asset:") -> {
                bytes = ctx.assets.open(key.removePrefix("asset:")).use { it.readBytes() }
                uri = "asset://" + key.removePrefix("asset:")
                license = "CC0-1.0 (generado por tools/make_glb.py)"
            }
            key.startsWith("file:") -> {
                val f = File(File(ctx.filesDir, "assets"), key.removePrefix("file:"))
                // The canonical path must lie strictly under assets/ plus a slash. A key such as
                // "file:../x.glb", or one that resolves to the folder itself, fails with
                // IllegalArgumentException.
                require(f.canonicalPath.startsWith(File(ctx.filesDir, "assets").canonicalPath + "/")) {
                    "ruta fuera de assets/"
                }
                // File.length() is 0 for an empty or missing file, so both fail here as well as
                // files over the limit.
                require(f.length() in 1..MAX_GLB_BYTES) {
                    "GLB de ${f.length()} bytes (maximo 64 MB)"
                }
                bytes = f.readBytes()
                uri = "file://assets/" + f.name
                license = "desconocida"
            }
            else -> throw IllegalArgumentException("modelo desconocido: $key")
        }
        // If parsing throws, nothing is cached and a later call tries again.
        val info = GlbInfo.parse(bytes)
        val a = AssetInfo(key, uri, GlbInfo.sha256(bytes), license, info, bytes)
        assetCache[key] = a
        return a
    }

    fun selectAsset(key: String) {
        // On any failure, including validation errors, the previous asset stays selected and only
        // status changes.
        val a = try { loadAsset(key) } catch (e: Throwable) {
            status = "no se pudo cargar $key: ${e.message}"
            publish(); return
        }
        asset = a
        // Size is multiplied by 100 for the label, so a size of 0.25 shows as "25".
        status = "modelo: ${a.uri} (%.0f x %.0f x %.0f cm)".format(
            Locale.ROOT, a.info.size[0] * 100.0, a.info.size[1] * 100.0, a.info.size[2] * 100.0
        )
        publish()
    }

    private fun currentAsset(): AssetInfo? {
        // The bundled demo model is chosen lazily on the first placement. If it fails to load,
        // asset stays null and tap returns.
        if (asset == null) selectAsset("asset:demo_object.glb")
        return asset
    }

    // Toque: seleccionar el objeto bajo el dedo o colocar uno nuevo sobre el
    // plano tocado.
    fun tap(frame: Frame, cs: CaptureEngine.CamSnap?, x: Float, y: Float,
            touchRadiusPx: Double, seq: Long, epoch: Int) {
        // Picking an existing object comes first, so tapping an object selects it and never stacks
        // a new one on it.
        val tapped = pick(cs, x, y, touchRadiusPx)
        if (tapped != null) {
            select(tapped.id); status = "${tapped.name} seleccionado"; publish(); return
        }
        val a = currentAsset() ?: return
        if (objects.size >= MAX_OBJECTS) {
            status = "maximo ${MAX_OBJECTS} objetos: quitar alguno"; publish(); return
        }
        val hr = tester.hit(frame, x, y, seq, epoch, true)
        val hit = hr.hit
        if (hit == null || hr.point == null) {
            status = "tocar un plano detectado (${hr.reason ?: "sin plano ahi"})"
            publish(); return
        }
        // The object is built only after this succeeds, so a failure adds nothing.
        val anchor = try { hit.createAnchor() } catch (e: Throwable) {
            status = "no se pudo anclar: ${e.message}"; publish(); return
        }
        val ap = anchor.pose
        val q = doubleArrayOf(ap.qx().toDouble(), ap.qy().toDouble(), ap.qz().toDouble(), ap.qw().toDouble())
        val anchorT = doubleArrayOf(ap.tx().toDouble(), ap.ty().toDouble(), ap.tz().toDouble())
        val cp = frame.camera.pose
        // Giro inicial: orientado hacia la cámara, en el marco del anchor.
        val r = Geo.rotMatrix(q)
        val dx = cp.tx() - anchorT[0]; val dy = cp.ty() - anchorT[1]; val dz = cp.tz() - anchorT[2]
        // The dot products give the camera offset along two axes of the anchor's rotation matrix,
        // and atan2 turns them into a yaw about the third axis. A camera lying on the second axis
        // gives 0, and one on the first axis gives pi/2.
        val camYaw = atan2(r[0] * dx + r[3] * dy + r[6] * dz,
            r[2] * dx + r[5] * dy + r[8] * dz)
        // anchorId is -1 when no recorder exists.
        val obj = PlacedObject(nextId++, a, recorder()?.anchorId(anchor) ?: -1,
            q, anchorT, camYaw, 1.0, PlacedObject.autoScale(a.info))
        objects.add(obj); anchors[obj.id] = anchor
        renderer.registerAsset(a.key, a.bytes)
        ensureBlob()
        select(obj.id)
        status = "${obj.name} colocado sobre un plano"
        // emit does nothing when there is no recorder, so placing still works when not recording.
        emit(obj, "placed")
        publish()
    }

    // Empieza un arrastre si el toque cae sobre un objeto, que queda
    // seleccionado.
    fun dragBegin(cs: CaptureEngine.CamSnap?, x: Float, y: Float, touchRadiusPx: Double): Boolean {
        val t = pick(cs, x, y, touchRadiusPx)
        // Clearing dragging here makes later drag calls no-ops until a dragBegin lands on an
        // object.
        if (t == null) { dragging = false; return false }
        select(t.id)
        dragging = true
        publish()
        return true
    }

    fun drag(frame: Frame, x: Float, y: Float, seq: Long, epoch: Int) {
        if (!dragging) return
        val o = objects.firstOrNull { it.id == selected } ?: return
        val hr = tester.hit(frame, x, y, seq, epoch, true)
        // When the finger is off any plane the object stays where it was.
        val hit = hr.hit ?: return
        val old = anchors[o.id]
        val anchor = try { hit.createAnchor() } catch (_: Throwable) { return }
        // Conservar el giro absoluto al cambiar de anchor: el yaw se
        // recalcula relativo a la orientación del anchor nuevo.
        val ap = anchor.pose
        val q = doubleArrayOf(ap.qx().toDouble(), ap.qy().toDouble(), ap.qz().toDouble(), ap.qw().toDouble())
        // The absolute rotation is the old anchor rotation times the local yaw, and the new yaw is
        // taken from inv(newQ) times that rotation. The object keeps its heading when it moves to
        // an anchor with a different orientation.
        val absRot = Conv.qmul(o.q, Geo.quatY(o.yaw))
        o.yaw = Gestures.yawOf(Conv.qmul(Conv.qinv(q), absRot))
        o.q = q
        o.t = doubleArrayOf(ap.tx().toDouble(), ap.ty().toDouble(), ap.tz().toDouble())
        anchors[o.id] = anchor
        o.anchorId = recorder()?.anchorId(anchor) ?: -1
        // The old anchor is detached only once the new one exists, so if createAnchor throws the
        // object stays on its old anchor.
        old?.detach()
        // Nothing is emitted or published per move; commit does that once.
        moved = true
    }

    // Gesto de dos dedos: escala y giro del objeto seleccionado.
    fun transform(scaleFactor: Double, dYaw: Double) {
        val o = objects.firstOrNull { it.id == selected } ?: return
        o.scale = Gestures.clampScale(o.scale * scaleFactor)
        o.yaw += dYaw
        moved = true
        // Kotlin's % keeps the sign: a yaw of 7 rad is about 401°, shown as 41, while -0.5 rad
        // shows as -29.
        status = "${o.name}: escala %.2f, giro %.0f grados".format(
            Locale.ROOT, o.scale, Math.toDegrees(o.yaw) % 360.0
        )
    }

    fun commit() {
        dragging = false
        // A gesture that neither moved nor transformed anything emits nothing.
        if (!moved) return
        moved = false
        objects.firstOrNull { it.id == selected }?.let { emit(it, "moved") }
        publish()
    }

    fun removeSelected() {
        val o = objects.firstOrNull { it.id == selected }
        if (o == null) { status = "no hay objeto seleccionado"; publish(); return }
        remove(o)
    }

    /**
     * Iterates over a copy because remove changes objects.
     */
    fun removeAll() { for (o in ArrayList(objects)) remove(o) }

    private fun remove(o: PlacedObject) {
        // The event is emitted before removal, so it carries the object's last pose and anchor.
        emit(o, "removed")
        objects.remove(o)
        anchors.remove(o.id)?.detach()
        // Selection falls back to the most recently placed remaining object, or to -1 when none is
        // left.
        if (selected == o.id) selected = objects.lastOrNull()?.id ?: -1
        status = "${o.name} quitado"
        publish()
    }

    private fun select(id: Int) { selected = id }

    // Elige el objeto cuyo centro proyectado quede más cerca del dedo,
    // dentro del radio.
    private fun pick(cs: CaptureEngine.CamSnap?, x: Float, y: Float, radiusPx: Double): PlacedObject? {
        if (cs == null || objects.isEmpty()) return null
        // Slots stay NaN for objects worldToScreen cannot project (a null result), so index i
        // still lines up with objects.
        val screen = DoubleArray(objects.size * 2) { Double.NaN }
        objects.forEachIndexed { i, o ->
            // Punto medio de la caja en la escala vigente, en mundo Y-arriba.
            val world = doubleArrayOf(
                o.t[0], o.t[1] + o.asset.info.size[1] * 0.5 * o.totalScale, o.t[2]
            )
            Geo.worldToScreen(cs.view, cs.proj, world, cs.w, cs.h)?.let {
                screen[i * 2] = it[0]; screen[i * 2 + 1] = it[1]
            }
        }
        // screen holds x, y pairs in objects order, so j indexes objects directly.
        val j = Gestures.nearest(screen, x, y, radiusPx)
        return if (j >= 0) objects[j] else null
    }

    // ---------- eventos objects ------------------------------------------

    private fun renderJson(): JObj = JObj()
        .s("engine", "filament")
        .s("engine_version", FILAMENT_VERSION)
        .s("lighting", if (lightSource == "arcore.env_hdr") "arcore.env_hdr" else "default")
        .s("ibl_reflections", iblSource)
        .s("shadow", if (settings().i("obj_shadow") != 0) "contact_blob+sun_self" else "contact_blob")
        .s("layer", "preview_only (el video grabado no lleva el objeto)")

    // Proveedor vigente de objetos, o el por defecto.
    private fun providerId(): String = registry().snapshot.primary("objects") ?: "filament.pbr"

    private fun emit(o: PlacedObject, state: String, carried: Boolean = false) {
        val rec = recorder() ?: return
        // o.fill writes the object's data, the state, the render description and the carried flag
        // into the event.
        rec.event("objects", providerId()) { o.fill(this, state, renderJson(), carried) }
    }

    // Al empezar a grabar: re-emitir cada objeto existente como placed.
    fun startRecording() {
        // carried marks objects that existed before recording began.
        for (o in objects) emit(o, "placed", carried = true)
    }

    // ---------- render por frame -----------------------------------------

    // Con cero objetos y sin estado previo no hay nada que publicar.
    fun onFrame(frame: Frame, cam: Camera, seq: Long) {
        if (objects.isEmpty() && !wasNonEmpty) return
        val t0 = System.nanoTime()
        val primary = registry().snapshot.primary("objects")
        val half = primary == "filament.pbr.half"
        // everyN is 2 only for the filament.pbr.half provider, and 1 otherwise.
        renderer.everyN = if (half) 2 else 1
        val items = ArrayList<DrawItem>(objects.size)
        for (o in objects) {
            val anchor = anchors[o.id]
            // A missing anchor counts as STOPPED, and its object keeps the pose from the last
            // frame it was tracked.
            val ts = anchor?.trackingState ?: TrackingState.STOPPED
            if (anchor != null && ts == TrackingState.TRACKING) {
                val p = anchor.pose
                o.q = doubleArrayOf(p.qx().toDouble(), p.qy().toDouble(), p.qz().toDouble(), p.qw().toDouble())
                o.t = doubleArrayOf(p.tx().toDouble(), p.ty().toDouble(), p.tz().toDouble())
            }
            // Untracked objects, or all objects when no provider is set, are still listed but with
            // draw false and no blob model.
            val draw = ts == TrackingState.TRACKING && primary != null
            items.add(DrawItem(o.id, o.asset.key, o.model(),
                if (draw) o.blobModel() else null, draw))
        }
        // The near and far planes of 0.05 and 30 are passed to both the projection and
        // RenderFrame, so the two agree.
        val proj = FloatArray(16).also { cam.getProjectionMatrix(it, 0, 0.05f, 30f) }
        val view = FloatArray(16).also { cam.displayOrientedPose.toMatrix(it, 0) }
        // On the final empty frame no light is sampled and null is sent.
        val light = if (objects.isNotEmpty()) lightState(frame) else null
        renderer.submit(RenderFrame(seq, DoubleArray(16) { proj[it].toDouble() },
            view, 0.05, 30.0, items, light))
        wasNonEmpty = objects.isNotEmpty()
        publish()
        // Nanoseconds divided by 1,000,000 give milliseconds, so 1,500,000 ns is recorded as 1.5.
        budget.stat("object_snapshot").add((System.nanoTime() - t0) / 1_000_000.0)
    }

    private fun ensureBlob() {
        if (blobLoaded) return
        // Set before loading, so a missing blob is logged once and never retried.
        blobLoaded = true
        val b = try {
            ctx.assets.open(BLOB).use { it.readBytes() }
        } catch (e: Throwable) { Log.w(TAG, "blob", e); return }
        try { renderer.setBlob(b) } catch (e: Throwable) { Log.w(TAG, "blob", e) }
    }

    private fun lightState(frame: Frame): LightState {
        val now = SystemClock.elapsedRealtime()
        if (now - lastLightMs >= 100) { // como mucho 10 Hz
            lastLightMs = now
            val est = frame.lightEstimate
            var ok = false
            if (est.state == LightEstimate.State.VALID) {
                try {
                    val sh = est.environmentalHdrAmbientSphericalHarmonics
                    val dir = est.environmentalHdrMainLightDirection
                    val inten = est.environmentalHdrMainLightIntensity
                    if (sh.size >= 27 && dir.size >= 3 && inten.size >= 3) {
                        // Copying exactly 27 values drops any extra entries.
                        lightSh = sh.copyOf(27)
                        // Dirección hacia donde viaja la luz (signo configurable).
                        val s = -settings().mainDirSign.toFloat()
                        lightTravel = floatArrayOf(dir[0] * s, dir[1] * s, dir[2] * s)
                        // Dividing by the brightest channel keeps the colour in 0..1 and moves the
                        // brightness into lux; the 1e-4 floor avoids dividing by zero. For
                        // example, intensity (2, 1, 0.5) gives rgb (1, 0.5, 0.25) and lux = 2 ×
                        // gain × pi.
                        val peak = maxOf(inten[0], inten[1], inten[2], 1e-4f)
                        lightRgb = floatArrayOf(inten[0] / peak, inten[1] / peak, inten[2] / peak)
                        lightLux = (peak * settings().d("obj_light_gain") * Math.PI).toFloat()
                        lightSource = "arcore.env_hdr"
                        ok = true
                    }
                } catch (_: Throwable) {
                    ok = false
                }
            }
            // Defaults apply only until the first valid estimate. After that, an invalid frame
            // keeps the last good values.
            if (!ok && lightSh == null) {
                // Valores por defecto hasta la primera estimación válida:
                // ambiente neutro y luz desde arriba.
                lightSh = FloatArray(27) { if (it < 3) 0.8f else 0f }
                lightTravel = floatArrayOf(0.2f, -1f, 0.1f)
                lightRgb = floatArrayOf(1f, 1f, 1f)
                lightLux = 0.8f
                lightSource = "default"
            }
            // Reflections are rebuilt only from a valid estimate, and at most once per second.
            if (ok && now - lastCubeMs >= 1000) {
                lastCubeMs = now
                refreshReflections(est)
            }
        }
        // La cadena IBL se entrega al renderer solo cuando cambia su versión.
        // The version is read before the chain: a chain newer than its version is sent again
        // under the next one, never an older chain under a newer version.
        val v = iblVersion.get()
        val chain = iblChain
        val upload = chain != null && v != iblSent
        if (upload) iblSent = v
        return LightState(lightSh!!, lightTravel, lightRgb, lightLux, if (upload) chain else null, v,
            settings().i("obj_shadow") != 0)
    }

    // Reflexiones IBL: preferir el cubemap HDR de ARCore (texel de 8 bytes)
    // si el dispositivo lo da; si no, un cubemap generado desde los SH.
    // obj_ibl=sh fuerza el segundo camino. El prefiltrado corre en el worker.
    private fun refreshReflections(est: LightEstimate) {
        // When a job is already running, this call is skipped and the next eligible second tries
        // again.
        if (iblBusy.get()) return
        var cubePack: ByteArray? = null
        var cubeSize = 0
        val shMode = settings().s("obj_ibl") == "sh"
        if (!shMode) {
            try {
                val planes = est.acquireEnvironmentalHdrCubeMap()
                try {
                    if (planes.size == 6) {
                        // The first face's width is used as the size of all six faces.
                        cubeSize = planes[0].width
                        val faces = planes.map { packPlane(it) }
                        cubePack = ByteArray(faces.sumOf { it.size })
                        var o = 0
                        for (f in faces) { f.copyInto(cubePack, o); o += f.size }
                        // The check runs after packing: texels that are not 8 bytes wide discard
                        // the cube, and the SH path is used instead.
                        if (planes[0].planes[0].pixelStride != 8) cubePack = null
                    }
                } finally {
                    // The planes are closed even if packing throws.
                    planes.forEach { it.close() }
                }
            } catch (_: Throwable) {
            }
        }
        // The worker gets its own copy, so later estimates do not change the input it is using.
        val sh = lightSh?.copyOf()
        if (cubePack == null && sh == null) return
        // Sin cubemap de ARCore: reconstruir la cadena desde SH solo si los
        // SH cambiaron lo suficiente desde la última.
        if (cubePack == null && sh != null) {
            val prev = iblShForChain
            // Rebuilding is skipped while the largest change in any coefficient is under 0.03; a
            // largest change of 0.02 keeps the current chain.
            if (prev != null && iblChain != null &&
                sh.indices.maxOf { abs(sh[it] - prev[it]) } < 0.03f) return
        }
        // Set before execute, so a second call in between already sees the job as pending.
        iblBusy.set(true)
        val pack = cubePack
        val size = cubeSize
        iblExec.execute {
            try {
                // pack is null only when sh is non-null, because of the return above.
                val roots = if (pack != null) Ibl.fromArcoreCube(pack, size) else Ibl.fromSh(sh!!, 16)
                iblChain = Ibl.prefilter(roots)
                iblSource = if (pack != null) "arcore_cubemap" else "sh_cubemap"
                iblShForChain = sh
                // The version is raised only after the chain and source are written, so the
                // version read in lightState never runs ahead of its chain.
                iblVersion.incrementAndGet()
            } catch (e: Throwable) {
                Log.w(TAG, "ibl", e)
            } finally {
                // Cleared on both success and failure, so a failed job does not block later
                // rebuilds.
                iblBusy.set(false)
            }
        }
    }

    /**
     * The SH that built the current chain; refreshReflections compares new SH against it.
     */
    private var iblShForChain: FloatArray? = null

    private fun publish() {
        val views = objects.map {
            // An object whose anchor is missing is reported as STOPPED.
            val state = anchors[it.id]?.trackingState?.name ?: "STOPPED"
            ObjView(it.id, it.name, it.t, it.id == selected, state, it.totalScale)
        }
        // renderer.lastError is appended to the status line when it is set.
        snapshot = ObjectsSnapshot(views, status, asset?.uri ?: "",
            "${registry().snapshot.primary("objects") ?: "sin proveedor"} | luz $lightSource | ibl $iblSource" +
                (renderer.lastError?.let { " | error: $it" } ?: ""))
    }

    fun shutdownLight() {
        // shutdownNow interrupts a running prefilter and drops any job still queued.
        iblExec.shutdownNow()
    }
}
