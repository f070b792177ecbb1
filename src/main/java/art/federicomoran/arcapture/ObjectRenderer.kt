/*
 * Draws several GLB models as a transparent 3D overlay with Filament, on a dedicated HandlerThread
 * that owns every engine object and every mutable map. Callers post work: registerAsset and
 * setBlob store raw GLB bytes, setSurface swaps the swap chain, and submit hands in RenderFrames
 * that are drawn latest-wins. The engine is created lazily on the first frame worth drawing. Each
 * draw syncs the live assets with the frame's items, then sets transforms, scene membership, sun
 * and image-based lighting, and camera before rendering. destroy tears everything down in
 * dependency order so a later frame can rebuild from scratch.
 */
package art.federicomoran.arcapture

import android.os.Handler
import android.os.HandlerThread
import android.os.Process
import android.util.Log
import android.view.Surface
import com.google.android.filament.Camera
import com.google.android.filament.ColorGrading
import com.google.android.filament.Engine
import com.google.android.filament.EntityManager
import com.google.android.filament.Filament
import com.google.android.filament.IndirectLight
import com.google.android.filament.LightManager
import com.google.android.filament.LinearToneMapper
import com.google.android.filament.Renderer
import com.google.android.filament.Scene
import com.google.android.filament.SwapChain
import com.google.android.filament.Texture
import com.google.android.filament.View
import com.google.android.filament.Viewport
import com.google.android.filament.gltfio.AssetLoader
import com.google.android.filament.gltfio.FilamentAsset
import com.google.android.filament.gltfio.Gltfio
import com.google.android.filament.gltfio.ResourceLoader
import com.google.android.filament.gltfio.UbershaderProvider
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.abs
import kotlin.math.max

/**
 * Capa de overlay: objetos 3D (varios GLB) dibujados en un View translucido propio.
 * Todo corre en su propio HandlerThread.
 *
 * Camara y luz:
 *  - proyeccion custom + camModel que llegan en cada [RenderFrame].
 *  - iluminacion: IBL propio (IndirectLight) construido desde el sh/reflections de
 *    [LightState], + DirectionalLight con direccion/color/lux del sol.
 *
 * Fit del ULTIMO GLB cargado (bounding box) se reporta para la UI.
 *
 * Blob sombra: GLB opcional aparte, con su propia matriz (blobModel) por item.
 */
class ObjectRenderer(
    private val budget: Budget,
    private val onMessage: (String) -> Unit = {},
) {
    /** Medidas del ultimo GLB cargado (para la UI). */
    class Fit(val key: String, val min: FloatArray, val max: FloatArray) {
        /**
         * Per-axis extent as max minus min, for example min (-0.2, 0, -0.1) and max (0.2, 1, 0.1)
         * give (0.4, 1, 0.2).
         */
        val sizeM: FloatArray get() = floatArrayOf(max[0] - min[0], max[1] - min[1], max[2] - min[2])
    }

    // Display priority keeps overlay rendering ahead of ordinary background work, and the thread
    // starts at construction so posts work immediately.
    private val thread = HandlerThread("ar-objects", Process.THREAD_PRIORITY_DISPLAY).apply { start() }
    // Every private mutable field below is read and written only from runnables posted here, so
    // none of them needs locking.
    private val handler = Handler(thread.looper)

    private var engine: Engine? = null
    private var renderer: Renderer? = null
    private var view: View? = null
    private var scene: Scene? = null
    private var camera: Camera? = null
    private var camEntity = 0

    private var loader: AssetLoader? = null
    private var resLoader: ResourceLoader? = null
    private var provider: UbershaderProvider? = null

    private var surface: Surface? = null
    private var surfaceWidth = 0
    private var surfaceHeight = 0
    private var swapChain: SwapChain? = null

    // luz direccional (se reconfigura por frame en applyLight)
    private var sunEntity = 0
    private var ibl: IndirectLight? = null
    private var iblTex: Texture? = null
    // -1 means no reflections texture has been built yet, so the first LightState carrying
    // reflections always differs from it.
    private var iblVersion = -1
    // Spherical-harmonics coefficients behind the current IBL, kept so shDirty can skip rebuilds
    // for tiny changes.
    private var lastSh: FloatArray? = null
    // Matches the castShadows flag the current sun was built with; init builds it without shadows,
    // so this starts false.
    private var shadowsOn = false
    private var colorGrading: ColorGrading? = null

    // instancias vivas por id + que esta visible en el scene (para toggle barato)
    private class Live(
        val asset: FilamentAsset,
        val blob: FilamentAsset?,
        val key: String,
        val offset: FloatArray,
        val footprint: Float,
    )
    // Keyed by DrawItem id; an entry holds the loaded model, its optional blob and the asset key
    // it was loaded from.
    private val live = HashMap<Int, Live>()
    // Tracks which assets are in the scene, so toggle adds or removes entities only on a real
    // change.
    private val shown = HashSet<FilamentAsset>()
    private val assets = HashMap<String, ByteArray>()
    private var blobBytes: ByteArray? = null

    // Holds only the newest frame; older unconsumed frames are overwritten and never drawn.
    private val pending = AtomicReference<RenderFrame?>(null)

    /** throttle: dibuja 1 de cada N frames enviados. */
    @Volatile var everyN: Int = 1

    // Written only on the render thread, volatile so UI threads read fresh values.
    @Volatile var rendered: Long = 0L; private set
    @Volatile var lastError: String? = null; private set
    /** ultimo fit como lo MIDIO Filament (bounding box real del GLB cargado). */
    @Volatile var lastFit: Fit? = null; private set

    // The map is written on the render thread, so a registration becomes visible to load only
    // after this post runs. The returned Boolean is Handler.post's result.
    fun registerAsset(key: String, bytes: ByteArray): Boolean = handler.post { assets[key] = bytes }
    fun setBlob(bytes: ByteArray): Boolean = handler.post { blobBytes = bytes }

    // destroySwapChain flushes the engine before the old surface goes away. A new chain is made
    // only if the surface is valid and the engine already exists; otherwise init creates it later.
    fun setSurface(s: Surface?, w: Int, h: Int): Boolean = handler.post {
        runCatching {
            destroySwapChain()
            surface = s; surfaceWidth = w; surfaceHeight = h
            if (s != null && s.isValid) swapChainIfReady()
        }.onFailure { fail("surface", it) }
    }

    /** Latest-wins: se dibuja el frame mas reciente. */
    fun submit(f: RenderFrame) {
        // Several posts can be queued at once; the first to run takes the frame and the rest find
        // null and return.
        pending.set(f)
        handler.post(step)
    }

    private var submitted = 0L
    private val step = Runnable {
        // Runs that find no frame neither count toward the throttle nor record timing.
        val f = pending.getAndSet(null) ?: return@Runnable
        submitted += 1
        // With everyN = 3, only the 3rd, 6th and 9th consumed frames are drawn. Skipped frames
        // return before the budget stat.
        if (everyN > 1 && submitted % everyN != 0L) return@Runnable
        val t0 = System.nanoTime()
        runCatching {
            // Avoids creating an engine for frames that have nothing to show and nothing to
            // remove.
            if (f.items.isEmpty() && live.isEmpty() && engine == null) return@Runnable
            // A failed init has already cleaned up and nulled the engine, so the next frame
            // retries init.
            if (engine == null && !init()) return@Runnable
            draw(f)
            rendered++
        }.onFailure { fail("render", it) }
        budget.stat("object_render").add((System.nanoTime() - t0) / 1_000_000.0)
    }

    // Records the error for polling, logs it with the stack trace and forwards a short text to the
    // UI callback.
    private fun fail(what: String, t: Throwable) {
        lastError = "$what: ${t.javaClass.simpleName}: ${t.message}"
        Log.e(TAG, "objetos $what", t)
        onMessage("objetos: $lastError")
    }

    // ---------- init ----------

    private fun init(): Boolean = runCatching {
        Filament.init()
        Gltfio.init()
        val e = Engine.create()
        engine = e
        renderer = e.createRenderer().apply {
            // Fully transparent clear colour, so pixels with no object leave the layer underneath
            // visible.
            clearOptions = Renderer.ClearOptions().apply { clear = true; clearColor = floatArrayOf(0f, 0f, 0f, 0f) }
        }
        scene = e.createScene()

        // View propio: translucido, FXAA, sin dithering, sombras habilitadas.
        val v = e.createView().also { view = it }
        camEntity = e.entityManager.create()
        camera = e.createCamera(camEntity).apply { setExposure(1f) }
        v.camera = camera!!
        v.scene = scene!!
        // Together with the transparent swap chain and clear colour, this lets the overlay
        // composite over other content.
        v.blendMode = View.BlendMode.TRANSLUCENT   // resto transparente
        v.antiAliasing = View.AntiAliasing.FXAA
        v.dithering = View.Dithering.NONE
        v.setShadowingEnabled(true)
        // Color grading con tone mapper lineal.
        colorGrading = ColorGrading.Builder().toneMapper(LinearToneMapper()).build(e)
            .also { v.colorGrading = it }
        v.bloomOptions = View.BloomOptions().apply { enabled = false }
        v.ambientOcclusionOptions = View.AmbientOcclusionOptions().apply { enabled = false }

        // luz sol: direccion/color/lux los pone applyLight por frame
        sunEntity = e.entityManager.create()
        // Placeholder sun: applyLight sets its real direction, colour and lux on each frame that
        // carries a LightState.
        LightManager.Builder(LightManager.Type.DIRECTIONAL)
            .color(1f, 1f, 1f).intensity(1f).direction(0f, -1f, 0f)
            .castShadows(false)
            .build(e, sunEntity)
        scene!!.addEntity(sunEntity)

        provider = UbershaderProvider(e)
        // Asset entities are created from the global EntityManager, the same manager the engine
        // uses.
        loader = AssetLoader(e, provider!!, EntityManager.get())
        resLoader = ResourceLoader(e)

        // Covers the case where setSurface arrived before the engine existed.
        swapChainIfReady()
        true
    }.getOrElse { fail("init", it); destroy(); false }

    private fun swapChainIfReady() {
        val e = engine ?: return
        val s = surface ?: return
        // CONFIG_TRANSPARENT keeps the surface's alpha, which the translucent view relies on.
        if (swapChain == null && s.isValid) swapChain = e.createSwapChain(s, SwapChain.CONFIG_TRANSPARENT)
    }

    private fun destroySwapChain() {
        val e = engine
        val sc = swapChain
        if (e != null && sc != null) {
            // Waiting for the GPU first means the swap chain is not destroyed while frames still
            // use it. A flush failure is ignored so the chain is still released.
            runCatching { e.flushAndWait() }
            e.destroySwapChain(sc)
        }
        swapChain = null
    }

    // ---------- draw ----------

    private fun draw(f: RenderFrame) {
        val e = checkNotNull(engine); checkNotNull(scene)
        val tm = e.transformManager
        // alta / recarga / poda
        val keepIds = f.items.map { it.id }.toSet()
        // Prunes ids absent from this frame. The key list is copied because live is modified while
        // iterating.
        for (id in live.keys.toList()) if (id !in keepIds) release(live.remove(id)!!)
        for (it in f.items) {
            var lv = live[it.id]
            // A changed asset key for the same id releases the old model and loads the new one in
            // its place.
            if (lv == null || lv.key != it.assetKey) {
                live.remove(it.id)?.let { dead -> release(dead) }
                // A failed load stores nothing, so the same item is retried on the next frame.
                lv = load(it) ?: continue
                live[it.id] = lv
            }
            // Hidden items keep their last transform; it is refreshed once they become visible
            // again.
            if (it.visible) {
                tm.setTransform(tm.getInstance(lv.asset.root), it.model)
                if (it.blobModel != null && lv.blob != null) tm.setTransform(tm.getInstance(lv.blob.root), it.blobModel)
            }
            toggle(lv.asset, it.visible)
            // The blob shows only when the item is visible and the frame supplies a blob matrix.
            lv.blob?.let { b -> toggle(b, it.visible && it.blobModel != null) }
        }

        f.light?.let { applyLight(it) }

        val cam = checkNotNull(camera)
        cam.setCustomProjection(f.proj, f.near, f.far)
        cam.setModelMatrix(f.camModel)

        // Clamped to at least 1×1 so a frame that arrives before the surface size is known still
        // gets a valid viewport.
        checkNotNull(view).viewport = Viewport(0, 0, surfaceWidth.coerceAtLeast(1), surfaceHeight.coerceAtLeast(1))
        // Without a swap chain the scene state is still updated, so the first drawn frame is
        // current.
        val sc = swapChain ?: return
        val r = checkNotNull(renderer)
        // beginFrame returning false means Filament asks to skip this frame; endFrame is called
        // only after a successful begin.
        if (r.beginFrame(sc, System.nanoTime())) { r.render(checkNotNull(view)); r.endFrame() }
    }

    private fun toggle(a: FilamentAsset, on: Boolean) {
        if (on == (a in shown)) return
        val sc = checkNotNull(scene)
        if (on) { sc.addEntities(a.entities); shown += a } else { sc.removeEntities(a.entities); shown -= a }
    }

    private fun load(it: DrawItem): Live? {
        val bytes = assets[it.assetKey]
        if (bytes == null) { lastError = "asset sin registrar: ${it.assetKey}"; return null }
        val l = checkNotNull(loader); val rl = checkNotNull(resLoader)
        // The GLB bytes are copied into a native-order direct buffer, the form the Filament
        // loaders take, and then flipped for reading.
        val buf = ByteBuffer.allocateDirect(bytes.size).order(ByteOrder.nativeOrder()).put(bytes).flip()
        val fa = l.createAsset(buf)
        if (fa == null) { lastError = "GLB invalido: ${it.assetKey}"; onMessage("objetos: GLB invalido ${it.assetKey}"); return null }
        // Loads buffers and textures synchronously, after which the asset's own copy of the source
        // data is no longer needed.
        rl.loadResources(fa)
        fa.releaseSourceData()
        // bounding box real del GLB cargado: es el fit verdadero.
        val bb = fa.boundingBox
        val c = bb.center; val he = bb.halfExtent
        lastFit = Fit(it.assetKey,
            floatArrayOf(c[0] - he[0], c[1] - he[1], c[2] - he[2]),
            floatArrayOf(c[0] + he[0], c[1] + he[1], c[2] + he[2]))

        var blobA: FilamentAsset? = null
        val blobData = blobBytes
        // Each item gets its own blob instance from the shared bytes. A blob failure is only
        // logged, and the item still loads without one.
        if (blobData != null) runCatching {
            val blobBuf = ByteBuffer.allocateDirect(blobData.size).order(ByteOrder.nativeOrder()).put(blobData).flip()
            blobA = l.createAsset(blobBuf)?.also { rl.loadResources(it); it.releaseSourceData() }
        }.onFailure { Log.w(TAG, "blob", it) }

        return Live(fa, blobA, it.assetKey, floatArrayOf(0f, 0f, 0f), 0f)
    }

    private fun release(lv: Live) {
        // After destroy there is no scene, and the loader's assets have already been torn down.
        if (scene == null) return
        // Entities leave the scene before their asset is destroyed.
        toggle(lv.asset, false)
        lv.blob?.let { toggle(it, false) }
        loader?.destroyAsset(lv.asset)
        lv.blob?.let { loader?.destroyAsset(it) }
    }

    private fun applyLight(ls: LightState) {
        val e = checkNotNull(engine)
        val lm = e.lightManager
        // sombra del sol: recrea el sol solo si cambia castShadows (antes de aplicarle la luz)
        if (ls.castShadows != shadowsOn) { shadowsOn = ls.castShadows; rebuildSun(ls.castShadows) }
        val sun = lm.getInstance(sunEntity)
        val travel = ls.sunTravel
        val rgb = ls.sunRgb
        // A direction and a colour are both needed; if either is missing the sun is turned off and
        // only the IBL lights the models.
        if (travel != null && rgb != null) {
            lm.setDirection(sun, travel[0], travel[1], travel[2])
            lm.setColor(sun, rgb[0], rgb[1], rgb[2])
            lm.setIntensity(sun, ls.sunLux)
        } else {
            // sin posicion de sol valida: apaga el sol, mandan solo sh + reflections de fondo
            lm.setIntensity(sun, 0f)
        }
        // IBL: solo se reconstruye si llegan reflections nuevas o el sh cambio.
        val ref = ls.reflections
        // New reflections count only when present and carrying a version other than the one
        // already built.
        val rebuild = ref != null && ls.reflectionsVersion != iblVersion
        if (ibl == null || rebuild || shDirty(ls.sh)) {
            val b = IndirectLight.Builder()
                .radiance(3, ls.sh)
                .intensity(1f)
            // Without new reflections the existing texture is reused, so an sh-only rebuild keeps
            // the previous reflections.
            var reflTex = iblTex
            if (rebuild) { reflTex = buildReflections(e, ref!!); iblVersion = ls.reflectionsVersion }
            reflTex?.let { b.reflections(it) }
            val i = b.build(e)
            checkNotNull(scene).indirectLight = i
            // suelta el IBL viejo DESPUES de asignar el nuevo (nunca expone null al renderer)
            ibl?.let { e.destroyIndirectLight(it) }
            ibl = i
            // The old texture is destroyed only after the new IBL is installed, and never when it
            // is the same object.
            if (rebuild) { iblTex?.let { t -> if (t !== reflTex) e.destroyTexture(t) }; iblTex = reflTex }
            // Copied so later changes to the caller's array cannot affect the next comparison.
            lastSh = ls.sh.copyOf()
        }
    }

    private fun shDirty(sh: FloatArray): Boolean {
        val last = lastSh ?: return true
        var d = 0f
        // The largest per-coefficient change decides. For example, 0.500 to 0.515 gives 0.015 and
        // triggers a rebuild, while 0.500 to 0.505 does not.
        for (i in sh.indices) d = max(d, abs(sh[i] - last[i]))
        return d > 0.01f   // solo reconstruir el IBL si el humor de luz cambio de verdad
    }

    /** (Re)crea el sol con o sin castShadows. Nace con intensidad 0; applyLight la reaplica. */
    private fun rebuildSun(shadows: Boolean) {
        val e = checkNotNull(engine); val lm = e.lightManager; val em = e.entityManager
        // The old light leaves the scene and loses its light component before its entity is freed,
        // and the new entity is stored in sunEntity.
        checkNotNull(scene).remove(sunEntity)
        lm.destroy(sunEntity); em.destroy(sunEntity)
        sunEntity = em.create()
        val so = LightManager.ShadowOptions().apply {
            // A 1024 shadow map with shadows limited to 3 m.
            mapSize = 1024; shadowFar = 3f; stable = true
        }
        LightManager.Builder(LightManager.Type.DIRECTIONAL)
            .color(1f, 1f, 1f).intensity(0f).direction(0f, -1f, 0f)
            .castShadows(shadows)
            .shadowOptions(so)
            .build(e, sunEntity)
        checkNotNull(scene).addEntity(sunEntity)
    }

    private fun buildReflections(e: Engine, chain: List<Ibl.Cube>): Texture {
        // The first cube sets the base size and each list entry fills one mip level, so the chain
        // must hold at least one cube.
        val n = chain[0].n
        val tex = Texture.Builder().width(n).height(n).levels(chain.size)
            .sampler(Texture.Sampler.SAMPLER_CUBEMAP)
            .format(Texture.InternalFormat.R11F_G11F_B10F)
            .build(e)
        chain.forEachIndexed { lod, cube ->
            val bb = ByteBuffer.allocateDirect(cube.n * cube.n * 6 * 3 * 4)
                .order(ByteOrder.nativeOrder())
            // las 6 caras en orden, RGB float por texel
            for (face in 0 until 6) { val fs = cube.faces[face]; for (v in fs) bb.putFloat(v) }
            bb.flip()
            // Depth 6 uploads all six faces of this level in one call.
            tex.setImage(e, lod, 0, 0, 0, cube.n, cube.n, 6,
                Texture.PixelBufferDescriptor(bb, Texture.Format.RGB, Texture.Type.FLOAT))
        }
        return tex
    }

    // ---------- ciclo de vida ----------

    fun destroyBlocking() {
        val done = CountDownLatch(1)
        handler.post { try { destroy() } finally { done.countDown() } }
        // Waits at most five seconds and then returns whether or not destroy has finished.
        done.await(5, TimeUnit.SECONDS)
    }

    fun shutdown() {
        destroyBlocking()
        // quitSafely lets already-queued runnables run before the looper stops.
        thread.quitSafely()
    }

    private fun destroy() {
        engine?.let { e ->
            runCatching { e.flushAndWait() }
            runCatching {
                // Assets are released while the loader still exists, since release destroys them
                // through it.
                live.values.toList().forEach { release(it) }
                live.clear(); shown.clear()
                ibl?.let { e.destroyIndirectLight(it) }; iblTex?.let { e.destroyTexture(it) }
                // Resetting the version and sh forces a full IBL rebuild after reinitialisation.
                ibl = null; iblTex = null; iblVersion = -1; lastSh = null
                loader?.destroy(); resLoader?.destroy()
                provider?.destroyMaterials(); provider?.destroy()
                swapChain?.let { e.destroySwapChain(it) }
                swapChain = null
                runCatching { e.lightManager.destroy(sunEntity); e.entityManager.destroy(sunEntity) }
                colorGrading?.let { e.destroyColorGrading(it) }
                view?.let { e.destroyView(it) }; scene?.let { e.destroyScene(it) }
                renderer?.let { e.destroyRenderer(it) }
                runCatching { e.destroyCameraComponent(camEntity); e.entityManager.destroy(camEntity) }
                // The engine is destroyed last, after every object created from it.
                e.destroy()
            }.onFailure { Log.w(TAG, "destroy", it) }
        }
        // Fields are cleared even if teardown threw, so the next frame goes through init again.
        engine = null; renderer = null; scene = null; view = null; camera = null
        loader = null; resLoader = null; provider = null; colorGrading = null
        // Matches the non-shadow sun that init builds.
        shadowsOn = false
    }

    companion object { const val TAG = "ar-capture" }
}
