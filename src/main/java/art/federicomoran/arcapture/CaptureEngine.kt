/*
 * Runs the AR capture loop as the GLSurfaceView renderer. Each onDrawFrame clears the screen,
 * applies pending display geometry, updates the ARCore session and draws the camera quad. It then
 * publishes a CamSnap, updates the tracking epoch and opens or closes recording as wantRecording
 * asks. While recording it feeds the SessionRecorder and an optional H.264 VideoOut, then runs
 * queued UI actions, objects and provider re-evaluation, and finally records timing stats. UI and
 * touch calls from other threads only push closures onto the actions queue, which the GL thread
 * drains with the current frame and sequence number. Nothing is drawn beyond a black clear until
 * resume has created the session and onSurfaceCreated has created the quad.
 */
package art.federicomoran.arcapture

import android.content.Context
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLExt
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.os.Build
import android.util.Log
import android.view.Surface
import android.view.WindowManager
import com.google.ar.core.Config
import com.google.ar.core.Coordinates2d
import com.google.ar.core.Frame
import com.google.ar.core.Session
import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue
import javax.microedition.khronos.opengles.GL10

/**
 * Motor de captura: renderer del GLSurfaceView. Por cada cuadro actualiza la sesion ARCore,
 * dibuja la camara, publica el [CamSnap] para el overlay, alimenta mediciones y objetos y,
 * mientras se graba, el [SessionRecorder] y el video.
 *
 * Todo lo que toca el frame corre en el hilo GL: los toques y las acciones de la UI se encolan
 * y se ejecutan dentro de [onDrawFrame].
 */
class CaptureEngine(private val ctx: Context) : GLSurfaceView.Renderer {

    /** Camara del ultimo cuadro (vista, proyeccion) y tamano de la vista en px. */
    class CamSnap(val view: FloatArray, val proj: FloatArray, val w: Int, val h: Int)

    companion object {
        const val TAG = "ar-capture"
        /**
         * NEAR and FAR are the clip distances handed to getProjectionMatrix, so every CamSnap.proj
         * is built with them.
         */
        const val NEAR = 0.05f
        const val FAR = 100f
        /** Cuadros por ventana de re-evaluacion de proveedores. */
        const val REEVAL_FRAMES = 30
    }

    /**
     * One Budget is shared with ObjectRenderer, ObjectTool and each SessionRecorder;
     * beginRecording resets it so its stats cover a single recording.
     */
    val budget = Budget()
    @Volatile var settings: Settings = Settings.load(ctx)
        private set
    /**
     * Rebuilt wholesale by configure; tester and objects read it through lambdas, so they always
     * see the latest registry rather than the empty one captured at construction.
     */
    @Volatile var registry: ProviderRegistry = ProviderRegistry(emptyList())
        private set
    @Volatile var session: Session? = null
        private set
    @Volatile var recorder: SessionRecorder? = null
        private set
    /**
     * Follows the recorder, not the request, so it can lag wantRecording by one drawn frame.
     */
    val recording: Boolean get() = recorder != null
    /** Pedido de la UI; el hilo GL abre o cierra la grabacion en el proximo cuadro. */
    @Volatile var wantRecording = false
        private set
    /**
     * A fresh CamSnap with new arrays each frame, so a reader on another thread never gets view
     * and projection matrices from two different frames.
     */
    @Volatile var camSnap: CamSnap? = null
        private set

    private val tester = HitTester { registry }
    /**
     * Measurement events go to the current recorder; the callback returns false when nothing is
     * recording.
     */
    val measure = MeasureTool { fill, provider -> recorder?.event("measurements", provider, fill) ?: false }
    val objectRenderer = ObjectRenderer(budget)
    val objects = ObjectTool(ctx, budget, objectRenderer, tester, { registry }, { recorder }, { settings })

    /**
     * 48 dp converted to pixels, for example 144 px at density 3.0.
     */
    private val touchRadiusPx = 48.0 * ctx.resources.displayMetrics.density
    /**
     * Any thread may add; only onDrawFrame polls, so every action runs on the GL thread with a
     * live Frame.
     */
    private val actions = ConcurrentLinkedQueue<(Frame, Long) -> Unit>()
    @Volatile private var quad: CameraQuad? = null
    private val uvs = FloatArray(8)
    @Volatile private var width = 0
    @Volatile private var height = 0
    /**
     * Set by resume and onSurfaceChanged and consumed by the next frame, which passes rotation and
     * size to setDisplayGeometry.
     */
    @Volatile private var geometryChanged = false
    /**
     * Replaced in configure by the upper bound of the camera config's fps range; 30 only until the
     * first configure.
     */
    private var fps = 30.0
    private val epoch = EpochTracker(settings.epochJumpM, settings.epochJumpDeg)
    /**
     * Starts at -1 so the first updated frame is numbered 0.
     */
    private var seq = -1L
    /**
     * Work time of the previous frame, handed to the recorder; NaN before any frame has finished.
     */
    private var prevWorkMs = Double.NaN
    /**
     * Set when a recording opens; the first recorded frame clears it and moves existing
     * measurements and objects into the recording.
     */
    private var carry = false
    private var startedUtc = ""
    private var video: VideoOut? = null

    // ── ciclo de vida (hilo principal) ──

    /** Crea (la primera vez), configura y reanuda la sesion ARCore. */
    fun resume() {
        // The session is created only once per engine lifetime, or again after close; only then
        // does the epoch tracker start a new capture session. If the GL surface already exists,
        // its camera texture is bound here, otherwise onSurfaceCreated binds it.
        val s = session ?: Session(ctx).also { s ->
            quad?.let { s.setCameraTextureName(it.texture) }
            epoch.onSessionStart()
            session = s
        }
        // Reloaded so that settings saved from the settings dialog take effect on every resume.
        settings = Settings.load(ctx)
        @Suppress("DEPRECATION")
        val configs = s.supportedCameraConfigs
        // camera_config < 0 (o fuera de rango) deja la configuracion por defecto de ARCore.
        if (settings.cameraConfig in configs.indices) s.setCameraConfig(configs[settings.cameraConfig])
        // Configuration must be applied before resume so the session starts with the chosen depth
        // and semantic modes.
        configure(s)
        s.resume()
        // Forces the next frame to resend display rotation and size to the resumed session.
        geometryChanged = true
    }

    /** Llamar despues de pausar el GLSurfaceView: ya no corre el hilo GL. */
    fun pause() {
        // Clearing the request first keeps the first frame after the next resume from opening a
        // new recording.
        wantRecording = false
        if (recorder != null) finishRecording()
        session?.pause()
    }

    fun close() {
        // Nulling the session lets a later resume build a new one instead of reusing a closed one.
        session?.close(); session = null
        objects.shutdownLight()
        objectRenderer.shutdown()
    }

    /** Configuracion ARCore desde los ajustes; rehace flags y registro de proveedores. */
    private fun configure(s: Session) {
        val st = settings
        // Maps "auto" and "raw" to depth modes and anything else to DISABLED; a mode the device
        // does not support also falls back to DISABLED. For example, "raw" on a device without
        // depth support gives DISABLED, so depthRaw ends up false.
        val depth = when (st.depthMode) {
            "auto" -> Config.DepthMode.AUTOMATIC
            "raw" -> Config.DepthMode.RAW_DEPTH_ONLY
            else -> Config.DepthMode.DISABLED
        }.takeIf { s.isDepthModeSupported(it) } ?: Config.DepthMode.DISABLED
        // Semantics are enabled only when both the setting asks for them and the session supports
        // them.
        val semantic = st.semantic && s.isSemanticModeSupported(Config.SemanticMode.ENABLED)
        val config = Config(s)
            .setDepthMode(depth)
            .setSemanticMode(if (semantic) Config.SemanticMode.ENABLED else Config.SemanticMode.DISABLED)
            .setLightEstimationMode(Config.LightEstimationMode.ENVIRONMENTAL_HDR)
            .setPlaneFindingMode(Config.PlaneFindingMode.HORIZONTAL_AND_VERTICAL)
            .setUpdateMode(Config.UpdateMode.BLOCKING)
        s.configure(config)
        // The flags describe the configuration actually applied after fallbacks. depthRaw is true
        // for both AUTOMATIC and RAW_DEPTH_ONLY.
        val flags = ArcoreFlags(
            depthRaw = depth != Config.DepthMode.DISABLED,
            depthAuto = depth == Config.DepthMode.AUTOMATIC,
            semantics = semantic,
            envHdr = true,
            planes = true,
        )
        registry = ProviderRegistry(ProviderCatalog.arcore(flags, st) + ProviderCatalog.objects(st))
        // With an fps range of 30..60, fps becomes 60.0, and beginRecording then declares a 16.67
        // ms period.
        fps = s.cameraConfig.fpsRange.upper.toDouble()
    }

    /** Grabar / Detener: lo ejecuta el hilo GL en el proximo cuadro. */
    fun setRecording(on: Boolean) { wantRecording = on }

    // ── toques y acciones (cualquier hilo → hilo GL) ──

    fun measureTap(x: Float, y: Float) {
        // Hit testing happens when the GL thread runs the action, with that frame and the epoch
        // current at that moment, not at tap time.
        actions.add { f, sq ->
            val hr = tester.hit(f, x, y, sq, measure.currentEpoch)
            measure.tap(hr.point, hr.reason)
        }
    }
    fun objectTap(x: Float, y: Float) {
        // camSnap is read when the action runs; it has already been set from the same frame, since
        // onDrawFrame publishes it before draining actions.
        actions.add { f, sq -> objects.tap(f, camSnap, x, y, touchRadiusPx, sq, measure.currentEpoch) }
    }
    fun objectDragBegin(x: Float, y: Float) { actions.add { _, _ -> objects.dragBegin(camSnap, x, y, touchRadiusPx) } }
    fun objectDrag(x: Float, y: Float) { actions.add { f, sq -> objects.drag(f, x, y, sq, measure.currentEpoch) } }
    fun objectTransform(scale: Double, dYaw: Double) { actions.add { _, _ -> objects.transform(scale, dYaw) } }
    fun objectCommit() { actions.add { _, _ -> objects.commit() } }
    /** Cualquier accion sobre mediciones u objetos, en el hilo GL. */
    fun onGlThread(block: () -> Unit) { actions.add { _, _ -> block() } }

    // ── GLSurfaceView.Renderer (hilo GL) ──

    override fun onSurfaceCreated(gl: GL10?, config: javax.microedition.khronos.egl.EGLConfig?) {
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        // The quad owns the camera texture; it is recreated whenever the EGL surface is created,
        // and it is rebound to an existing session here.
        val q = CameraQuad()
        quad = q
        session?.setCameraTextureName(q.texture)
    }

    override fun onSurfaceChanged(gl: GL10?, w: Int, h: Int) {
        // Stored for CamSnap and for restoring the viewport after drawing into the video encoder.
        width = w; height = h
        GLES20.glViewport(0, 0, w, h)
        geometryChanged = true
    }

    override fun onDrawFrame(gl: GL10?) {
        // t0 covers the whole frame, including the clear and the ARCore update.
        val t0 = System.nanoTime()
        // Clearing before the early returns leaves a black screen while there is no session or
        // quad.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
        val s = session ?: return
        val q = quad ?: return
        if (geometryChanged) {
            geometryChanged = false
            @Suppress("DEPRECATION")
            val rot = (ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.rotation
            s.setDisplayGeometry(rot, width, height)
        }
        // A failed update skips the frame after logging, so seq is not advanced for it.
        val frame = try { s.update() } catch (e: Exception) { Log.w(TAG, "update", e); return }
        // updateMs covers everything from t0 through update, including any setDisplayGeometry
        // call.
        val updateMs = (System.nanoTime() - t0) / 1e6
        // The engine's own counter, independent of recording; used as the action sequence when no
        // recorder exists.
        seq += 1

        // Maps the quad's NDC corners to camera texture coordinates for the current display
        // rotation, which the preview draw then uses.
        frame.transformCoordinates2d(Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES, q.ndc,
            Coordinates2d.TEXTURE_NORMALIZED, uvs)
        budget.time("preview_draw") { q.draw(uvs) }

        val cam = frame.camera
        val view = FloatArray(16).also { cam.getViewMatrix(it, 0) }
        val proj = FloatArray(16).also { cam.getProjectionMatrix(it, 0, NEAR, FAR) }
        camSnap = CamSnap(view, proj, width, height)
        val p = cam.pose
        // Camera pose is converted to the Z-up world with Conv before the epoch check, and the
        // resulting epoch is pushed to the measure tool each frame.
        measure.setEpoch(epoch.update(cam.trackingState.name,
            Conv.worldPoint(p.tx(), p.ty(), p.tz()), Conv.worldQuat(p.qx(), p.qy(), p.qz(), p.qw())))

        // Grabar / Detener pedidos por la UI.
        if (wantRecording && recorder == null) beginRecording(s)
        // Opening runs first, so a recording started on this frame is fed this same frame below.
        if (!wantRecording && recorder != null) finishRecording()

        val rec = recorder
        if (rec != null) {
            val v = video
            // pts del video relativo al primer cuadro grabado; -1 sin video.
            val pts = when {
                v == null -> -1L
                rec.firstTs == 0L -> 0L
                else -> (frame.timestamp - rec.firstTs) / 1000
            }
            // The video frame is drawn only when onFrame accepts the frame and an encoder exists;
            // pts goes back to nanoseconds for eglPresentationTimeANDROID.
            if (rec.onFrame(frame, System.nanoTime(), pts, updateMs, prevWorkMs) && v != null) {
                budget.time("video_draw") { v.frame(pts * 1000) { q.draw(videoUvs(frame)) } }
                // VideoOut.frame sets the viewport to the encoder size, so the view's size is
                // restored here.
                GLES20.glViewport(0, 0, width, height)
            }
            if (carry) {
                // Lo que ya existia entra en la grabacion una vez que hay un primer cuadro.
                carry = false
                measure.startRecording()
                objects.startRecording()
            }
        }
        // While recording, actions and objects use the recorder's sequence so their events line up
        // with recorded frames.
        val sq = rec?.seq ?: seq
        // Drains every queued action, including any added while draining, before objects update
        // for this frame.
        while (true) actions.poll()?.invoke(frame, sq) ?: break
        objects.onFrame(frame, cam, sq)

        // Runs on recorded frames where seq+1 is a multiple of REEVAL_FRAMES, that is rec.seq 29,
        // 59, 89 and so on, only if the provider_reeval setting is "on".
        if (rec != null && settings.s("provider_reeval") == "on" && (rec.seq + 1) % REEVAL_FRAMES == 0L) {
            val costs = BudgetCosts(budget)
            val work = costs.recent("frame_work", REEVAL_FRAMES)
            // Load is null when there are no recent frame_work samples.
            val load = work?.let { GlobalLoad(it.p95, it.n, budget.framePeriodMs) }
            for (ev in registry.evaluate(costs, load, rec.seq, frame.timestamp)) {
                rec.event("providers", ev.provider) { o("event", ev.toJson()) }
            }
        }
        val totalMs = (System.nanoTime() - t0) / 1e6
        budget.stat("frame_total").add(totalMs)
        // Work time excludes the update wait; it is stored as frame_work and handed to the next
        // frame's onFrame call.
        prevWorkMs = totalMs - updateMs
        budget.stat("frame_work").add(prevWorkMs)
    }

    /** uvs del quad para la imagen completa de la camara, sin rotar (video). */
    private fun videoUvs(frame: Frame): FloatArray {
        // Unlike uvs, this mapping ignores display rotation, so the video keeps the camera image's
        // own orientation.
        val out = FloatArray(8)
        // Esquinas del quad (abajo-izq, abajo-der, arriba-izq, arriba-der) en la imagen.
        frame.transformCoordinates2d(Coordinates2d.IMAGE_NORMALIZED, floatArrayOf(0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f),
            Coordinates2d.TEXTURE_NORMALIZED, out)
        return out
    }

    // ── grabacion (hilo GL, o el principal con el hilo GL pausado) ──

    private fun beginRecording(s: Session) {
        // Reloading and reconfiguring here is what makes saved settings take effect from the next
        // recording.
        settings = Settings.load(ctx)
        configure(s)
        budget.reset()
        val id = SessionMeta.newId()
        // Each recording gets its own directory, filesDir/sessions/<id>.
        val dir = File(ctx.filesDir, "sessions/$id").apply { mkdirs() }
        val rec = SessionRecorder(dir, id, settings, s, budget, fps, registry)
        // Expected frame period in milliseconds, for example 1000 / 30 = 33.33.
        rec.declarePeriods(1000.0 / fps)
        startedUtc = SessionMeta.utc()
        if (settings.video) {
            val size = s.cameraConfig.textureSize
            // Sin encoder con Surface de entrada (p. ej. en el host) la sesion sigue sin video.
            video = try {
                VideoOut(File(dir, "video.mp4"), size.width, size.height, settings.videoMbps, fps.toInt())
            } catch (e: RuntimeException) {
                Log.w(TAG, "video no disponible", e); File(dir, "video.mp4").delete(); null
            }
        }
        // session.json is written at the start with no end time and rewritten by finishRecording.
        SessionMeta.write(dir, "session.json", sessionJson(rec, null))
        // The recorder is published last, after the directory, video and session.json are ready.
        recorder = rec
        carry = true
    }

    private fun finishRecording() {
        // Clearing recorder and carry first means later frames stop feeding this recording.
        val rec = recorder ?: return
        recorder = null
        carry = false
        measure.stopRecording()
        val v = video
        video = null
        // The encoder is finished before the writer is closed, so the video's frame count is final
        // when session.json and index.json record it.
        v?.finish()
        rec.writer.close()
        val dir = rec.dir
        // v is passed explicitly because the video field was already nulled above.
        SessionMeta.write(dir, "session.json", sessionJson(rec, SessionMeta.utc(), v))
        SessionMeta.write(dir, "budget.json", budget.toJson())
        SessionMeta.write(dir, "providers.json", registry.toJson(BudgetCosts(budget)))
        SessionMeta.write(dir, "measurements.json", measure.summaryJson())
        val extra = if (v != null) mapOf("video" to v.json()) else emptyMap()
        SessionMeta.write(dir, "index.json", rec.writer.indexJson(extra))
    }

    /**
     * Camera details are added only when a session exists. The ARCore version is null if the
     * package lookup fails, and scheduler data is included only in the final write.
     */
    private fun sessionJson(rec: SessionRecorder, endedUtc: String?, v: VideoOut? = video): JObj {
        val s = session
        val cc = s?.cameraConfig
        val camera = JObj().n("config_index", settings.cameraConfig)
        if (cc != null) {
            camera.s("camera_id", cc.cameraId)
                .n("image_w", cc.imageSize.width).n("image_h", cc.imageSize.height)
                .n("texture_w", cc.textureSize.width).n("texture_h", cc.textureSize.height)
                .n("fps_min", cc.fpsRange.lower).n("fps_max", cc.fpsRange.upper)
        }
        val device = JObj().s("manufacturer", Build.MANUFACTURER).s("model", Build.MODEL)
            .n("sdk", Build.VERSION.SDK_INT).toString()
        val arcore = runCatching { ctx.packageManager.getPackageInfo("com.google.ar.core", 0).versionName }.getOrNull()
        return SessionMeta.sessionJson(rec.sessionId, startedUtc, endedUtc, device, camera, settings,
            v?.json(), rec.seq + 1, rec.firstTs, rec.lastTs, arcore,
            if (endedUtc != null) rec.scheduler.toJson() else null)
    }

    /**
     * Video H.264 del cuadro de camara: encoder MediaCodec con Surface de entrada, dibujado con
     * el mismo contexto GL sobre un EGLSurface propio, y MediaMuxer a MP4.
     */
    private class VideoOut(private val file: File, val w: Int, val h: Int, private val mbps: Double, private val fps: Int) {
        private val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
        private val muxer = MediaMuxer(file.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        private val info = MediaCodec.BufferInfo()
        /**
         * The display is taken from the current EGL context, so VideoOut must be built on the GL
         * thread while its context is current, as beginRecording does.
         */
        private val display = EGL14.eglGetCurrentDisplay()
        private val input: Surface
        private val surface: android.opengl.EGLSurface
        /**
         * Stays -1 until the encoder reports its output format; only then is the muxer track added
         * and the muxer started.
         */
        private var track = -1
        var frames = 0L
            private set

        init {
            val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, w, h).apply {
                setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
                setInteger(MediaFormat.KEY_BIT_RATE, (mbps * 1e6).toInt())
                setInteger(MediaFormat.KEY_FRAME_RATE, fps)
                // One key frame per second.
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
            }
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            input = codec.createInputSurface()
            codec.start()
            // La superficie del encoder usa la misma configuracion EGL que el contexto actual.
            val id = IntArray(1)
            // The encoder surface is created with the config ID of the current context, so the
            // same context can be made current on it.
            EGL14.eglQueryContext(display, EGL14.eglGetCurrentContext(), EGL14.EGL_CONFIG_ID, id, 0)
            val configs = arrayOfNulls<EGLConfig>(1)
            EGL14.eglChooseConfig(display, intArrayOf(EGL14.EGL_CONFIG_ID, id[0], EGL14.EGL_NONE), 0,
                configs, 0, 1, IntArray(1), 0)
            surface = EGL14.eglCreateWindowSurface(display, configs[0], input, intArrayOf(EGL14.EGL_NONE), 0)
        }

        /** Dibuja un cuadro en la superficie del encoder con marca de tiempo [ptsNs]. */
        fun frame(ptsNs: Long, draw: () -> Unit) {
            val ctx = EGL14.eglGetCurrentContext()
            // The view's current draw and read surfaces are saved and restored afterwards, so
            // GLSurfaceView's own swap still targets the screen.
            val drawS = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW)
            val readS = EGL14.eglGetCurrentSurface(EGL14.EGL_READ)
            EGL14.eglMakeCurrent(display, surface, surface, ctx)
            GLES20.glViewport(0, 0, w, h)
            draw()
            EGLExt.eglPresentationTimeANDROID(display, surface, ptsNs)
            EGL14.eglSwapBuffers(display, surface)
            EGL14.eglMakeCurrent(display, drawS, readS, ctx)
            frames++
            drain(false)
        }

        private fun drain(end: Boolean) {
            while (true) {
                // At the end each wait is 10 ms (10_000 µs) and keeps repeating until end of
                // stream; during capture it returns as soon as nothing is ready.
                val i = codec.dequeueOutputBuffer(info, if (end) 10_000L else 0L)
                if (i == MediaCodec.INFO_TRY_AGAIN_LATER) { if (end) continue else return }
                if (i == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    track = muxer.addTrack(codec.outputFormat); muxer.start(); continue
                }
                if (i < 0) continue
                val buf = codec.getOutputBuffer(i)
                // Codec config buffers are not written as samples; their size is zeroed so the
                // write below skips them.
                if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) info.size = 0
                // Samples that arrive before a track exists are dropped.
                if (buf != null && info.size > 0 && track >= 0) muxer.writeSampleData(track, buf, info)
                codec.releaseOutputBuffer(i, false)
                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
            }
        }

        fun finish() {
            codec.signalEndOfInputStream()
            drain(true)
            codec.stop(); codec.release()
            // The muxer is stopped only if it was started, that is, only if the format was ever
            // reported.
            if (track >= 0) muxer.stop()
            muxer.release()
            EGL14.eglDestroySurface(display, surface)
            input.release()
        }

        /**
         * The pts field documents how sample times were derived: microseconds since the first
         * recorded frame.
         */
        fun json(): JObj = JObj().s("file", file.name).s("codec", MediaFormat.MIMETYPE_VIDEO_AVC)
            .n("w", w).n("h", h).n("fps", fps).n("mbps", mbps).n("frames", frames)
            .s("pts", "video_pts_us del stream time = (t_ns - first_t_ns) / 1000")
    }
}
