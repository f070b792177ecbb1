/*
 * Records one AR session frame by frame, turning each new camera frame into a numbered `seq` that
 * always gets `time`, `pose` and `exposure` lines, plus whichever scheduled stages (planes,
 * anchors, points, light, depth, semantic) fall on that frame. `onFrame` drives everything: it
 * detects gaps, ticks the scheduler, builds a `Ctx` snapshot of the frame, and hands it to each
 * stage method, which shares `base` for the common line header. Stage methods copy ARCore data on
 * the calling thread and build JSON or PNGs inside `bg`, which times that work. Every part is
 * timed into `budget`, and plane and anchor ids come from maps that live as long as the recorder.
 */
package art.federicomoran.arcapture

import android.media.Image
import android.util.Log
import com.google.ar.core.Anchor
import com.google.ar.core.CameraIntrinsics
import com.google.ar.core.Coordinates2d
import com.google.ar.core.Frame
import com.google.ar.core.ImageMetadata
import com.google.ar.core.LightEstimate
import com.google.ar.core.Plane
import com.google.ar.core.Pose
import com.google.ar.core.Session
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale

/**
 * Orquestador de la sesión AR. Por cada frame nuevo de la cámara (un `seq`)
 * escribe `time`, `pose` y `exposure`, y corre los stages que el
 * [StageScheduler] da por tocados en ese frame (planes, anchors, points,
 * light, depth, semantic). Las líneas y blobs salen por [SessionWriter] y
 * los tiempos de cada parte se anotan en [Budget].
 *
 * Posiciones y quaternions se pasan al sistema mundo con [Conv]; los ids de
 * plano y ancla los asigna el recorder (densos, estables durante la sesión).
 */
class SessionRecorder(
    val dir: File,
    val sessionId: String,
    private val s: Settings,
    private val session: Session,
    private val budget: Budget,
    val fps: Double = 30.0,
    val registry: ProviderRegistry,
) {
    /**
     * Epoch number returned by `epoch.update` on the last new frame, stamped as `ar_epoch` on
     * every line.
     */
    private var arEpoch = 0
    /**
     * Running byte length of everything appended to `light_cube.bin`, used as the expected offset
     * of the next cubemap; it only grows when a cube blob was written.
     */
    private var cubeBytes = 0L
    var depthCrop: JObj? = null        // se calcula una sola vez y va en la primera línea de depth
        private set
    /**
     * Timestamp of the first accepted frame; set once, because it is only assigned while still 0.
     */
    var firstTs = 0L
        private set
    var lastTs = 0L
        private set
    /**
     * Counts light captures that actually ran, so the cubemap cadence follows light captures and
     * not camera frames.
     */
    private var lightCount = 0L
    /**
     * True only while camera tracking is "TRACKING"; written as `valid` on every line.
     */
    private var valid = false

    val writer = SessionWriter(dir, budget)
    val epoch = EpochTracker(s.epochJumpM, s.epochJumpDeg)
    /**
     * The expected frame period in nanoseconds comes from `fps`, e.g. 30 fps gives 33_333_333 ns.
     */
    private val gap = FrameGapDetector((1e9 / fps).toLong())
    /**
     * Built from settings before any frame arrives, so its slots are available to
     * `declarePeriods`.
     */
    val scheduler: StageScheduler = buildScheduler(s, fps)

    // ids estables del recorder
    private val planeIds = HashMap<Plane, Int>()
    /**
     * Ids are dense: a new key gets the current map size, so the first anchor seen is 0, the next
     * 1, and so on.
     */
    private val anchorIds = HashMap<Anchor, Int>()

    /**
     * Starts at -1 so the first accepted frame becomes seq 0; `event` uses a negative value to
     * know no frame has arrived yet.
     */
    var seq = -1L
        private set
    var tracking = "STOPPED"
        private set

    // cada cuántas capturas de light va el cubemap; 0 = cubemap desactivado
    private val cubeEvery =
        if (s.cubeHz > 0.0 && s.lightHz > 0.0) maxOf(1, Math.round(s.lightHz / s.cubeHz).toInt()) else 0

    /**
     * Output folders for the per-frame depth and semantic PNGs are created up front; the epoch
     * tracker is told the session started before any `update` call.
     */
    init {
        File(dir, "depth").mkdirs()
        File(dir, "semantic").mkdirs()
        epoch.onSessionStart()
    }

    /**
     * Keyed by the provider id that the registry lists as running for "depth"; `depth` skips ids
     * not found here. Each acquire is wrapped in `opt`, so an ARCore exception (e.g. depth not yet
     * available) yields null instead of throwing. Only the raw producer has a confidence acquirer.
     */
    private val depthProducers = mapOf(
        "arcore.depth.auto" to DepthProducer("smooth", "depth.auto", { opt { it.acquireDepthImage16Bits() } }),
        "arcore.depth.raw" to DepthProducer(
            "raw", "depth.raw", { opt { it.acquireRawDepthImage16Bits() } }, { opt { it.acquireRawDepthConfidenceImage() } },
        ),
    )

    /**
     * Declara el período de cada stage en el presupuesto: los de frame usan
     * `framePeriodMs`, los del scheduler su frecuencia efectiva (también para
     * su `bg_`), y el costo de cada productor hereda el período de su stream.
     */
    fun declarePeriods(framePeriodMs: Double) {
        // Frame-level stages use the camera frame period, e.g. 33.3 ms at 30 fps.
        budget.framePeriodMs = framePeriodMs
        budget.setPeriod("frame_total", framePeriodMs)
        budget.setPeriod("frame_work", framePeriodMs)
        listOf("pose", "exposure", "record_streams", "video_draw", "preview_draw")
            .forEach { budget.setPeriod(it, framePeriodMs, true) }
        // A slot's period is the inverse of its effective rate, e.g. 5 Hz gives 200 ms; the same
        // period is given to its `bg_` twin that times the background JSON or file work.
        for (slot in scheduler.slots.values) {
            val period = 1000.0 / scheduler.effectiveHz(slot.name)
            budget.setPeriod(slot.name, period, true)
            budget.setPeriod("bg_${slot.name}", period)
        }
        budget.setPeriod("object_render", framePeriodMs)
        budget.setPeriod("object_snapshot", framePeriodMs, true)
        // Runs after the slot loop so stream names that match slot names already have a period to
        // inherit.
        for (stream in registry.streams) {
            for (p in registry.providers(stream)) {
                val cs = p.costStage ?: continue
                // A provider's cost stage keeps any period set earlier and is skipped when its
                // stream has no period.
                if (cs in budget.periodMs) continue           // ya tiene período
                val per = budget.periodMs[stream] ?: continue // stream sin período
                budget.setPeriod(cs, per, true)
            }
        }
    }

    /**
     * Common header of every line: version, stream, session, seq, frame timestamp, epoch and
     * source, then the primary provider if the snapshot has one, then tracking and validity.
     */
    private fun base(c: Ctx, stream: String): JObj {
        val obj = JObj()
            .s("v", "ar/1").s("stream", stream)
            .s("session", sessionId)
            .n("seq", c.seq).n("t_ns", c.t)
            .n("ar_epoch", c.arEpoch).s("src", "phone")
        // A stream without a primary provider gets no `provider` field here.
        c.prov.primary(stream)?.let { obj.s("provider", it) }
        return obj.s("tracking", c.tracking).b("valid", c.valid)
    }

    /** Captura opcional: cualquier excepción se vuelve null. */
    private inline fun <T> opt(f: () -> T): T? = runCatching { f() }.getOrNull()

    /** Trabajo de fondo medido en el stage `bg_<stage>`. */
    private inline fun <T> bg(stage: String, f: () -> T): T {
        // The elapsed time is recorded in `finally`, so it is counted even when `f` throws.
        val t0 = System.nanoTime()
        try { return f() } finally { budget.stat("bg_$stage").add((System.nanoTime() - t0) / 1e6) }
    }

    /**
     * Un frame de la cámara = un `seq`. Devuelve false si el timestamp es 0 o
     * repite el anterior (no es frame nuevo).
     */
    fun onFrame(
        frame: Frame,
        tMonoNs: Long,
        videoPtsUs: Long,
        updateMs: Double = Double.NaN,
        prevWorkMs: Double = Double.NaN,
    ): Boolean {
        // An early return leaves `seq`, `lastTs` and all other state untouched, so rejected frames
        // leave no trace.
        val t = frame.timestamp
        if (t == 0L || t == lastTs) return false                 // no es frame nuevo
        if (firstTs == 0L) firstTs = t
        lastTs = t
        // `seq` grows by exactly one per accepted frame, whatever gaps the timestamps show.
        seq += 1

        // `lost` is the number of frames the detector infers were skipped before this one; each is
        // charged to the frame total and to every per-frame stream.
        val lost = gap.update(t)
        if (lost > 0) {
            budget.lostFrames(lost.toLong())
            for (st in FRAME_STREAMS) budget.lost(st, lost.toLong())
        }
        val prov = registry.snapshot
        // Copy taken before `tick` so the per-stage increase can be computed, e.g. planes missed 3
        // before and 5 after charges 2 lost planes.
        val missedBefore = HashMap(scheduler.missed)
        val stages = scheduler.tick(gap.slot)
        // lo que cada stage perdió en este tick
        for ((stage, m) in scheduler.missed) {
            val d = m - (missedBefore[stage] ?: 0L)
            if (d > 0) budget.lost(stage, d)
        }

        val cam = frame.camera
        val t0 = System.nanoTime()
        tracking = cam.trackingState.name
        val failure = cam.trackingFailureReason.name
        val p = cam.pose
        val pt = Conv.worldPoint(p.tx(), p.ty(), p.tz())
        val pq = Conv.worldQuat(p.qx(), p.qy(), p.qz(), p.qw())
        // Validity and epoch are derived from the converted world pose before `Ctx` is built, so
        // every line of this frame carries the same values.
        valid = tracking == "TRACKING"
        arEpoch = epoch.update(tracking, pt, pq)
        val c = Ctx(seq, t, arEpoch, tracking, valid, prov)

        // Each array holds fx, fy, cx, cy, width, height in that order, which is the order `kJson`
        // reads back.
        val kImg = intrinsics(cam.imageIntrinsics)
        val kTex = intrinsics(cam.textureIntrinsics)
        val tCam = frame.androidCameraTimestamp
        val slot = gap.slot

        // `pose` timing below covers the time and pose lines plus intrinsics, from `t0` on.
        writer.line("time", c.seq) {
            base(c, "time")
                .n("t_cam_ns", tCam)
                .n("mono_ns", tMonoNs).n("video_pts_us", videoPtsUs)
                .n("lost_before", lost).n("slot", slot)
                .strs("stages", stages)
                .n("update_ms", updateMs).n("prev_work_ms", prevWorkMs)
                .toString()
        }

        writer.line("pose", c.seq) {
            base(c, "pose").s("failure", failure)
                .a("p", pt).a("q", pq)
                .o("k_img", kJson(kImg)).o("k_tex", kJson(kTex))
                .toString()
        }
        budget.stat("pose").add((System.nanoTime() - t0) / 1e6)

        val t1 = System.nanoTime()
        try {
            // Without metadata the stream is marked unavailable and no exposure line is written.
            val md = opt { frame.imageMetadata }
            if (md == null) budget.unavail("exposure")
            else {
                // Each key is read in its own `opt`, so one unsupported key only drops that field
                // and the others are still written.
                val exp = opt { md.getLong(ImageMetadata.SENSOR_EXPOSURE_TIME) }
                val iso = opt { md.getInt(ImageMetadata.SENSOR_SENSITIVITY) }
                val dur = opt { md.getLong(ImageMetadata.SENSOR_FRAME_DURATION) }
                val focal = opt { md.getFloat(ImageMetadata.LENS_FOCAL_LENGTH) }
                val fd = opt { md.getFloat(ImageMetadata.LENS_FOCUS_DISTANCE) }
                val ap = opt { md.getFloat(ImageMetadata.LENS_APERTURE) }
                writer.line("exposure", c.seq) {
                    base(c, "exposure")
                        .apply {
                            // solo se escribe lo que devolvió el dispositivo.
                            if (exp != null) n("exposure_ns", exp)
                            if (iso != null) n("iso", iso)
                            if (dur != null) n("frame_duration_ns", dur)
                            if (focal != null) n("focal_length_mm", focal)
                            if (fd != null) n("focus_distance_dpt", fd)
                            if (ap != null) n("aperture", ap)
                        }.toString()
                }
            }
        } finally {
            budget.stat("exposure").add((System.nanoTime() - t1) / 1e6)
        }

        // stages del scheduler tocados en este frame, cada uno medido en su propio stage
        if ("planes" in stages && prov.runs("planes")) {
            val t2 = System.nanoTime()
            try { planes(c) } finally { budget.stat("planes").add((System.nanoTime() - t2) / 1e6) }
        }
        // Unlike the other stages, anchors run whenever scheduled, without a `prov.runs` check.
        if ("anchors" in stages) {
            val t2 = System.nanoTime()
            try { anchors(c) } finally { budget.stat("anchors").add((System.nanoTime() - t2) / 1e6) }
        }
        if ("points" in stages && prov.runs("points")) {
            val t2 = System.nanoTime()
            try { points(frame, c) } finally { budget.stat("points").add((System.nanoTime() - t2) / 1e6) }
        }
        if ("light" in stages && prov.runs("light")) {
            val t2 = System.nanoTime()
            try {
                // el cubemap va solo en una de cada [cubeEvery] capturas de light
                val every = cubeEvery
                // `withCube` uses the count before it is incremented, e.g. with every = 4 captures
                // 0, 4, 8 carry the cubemap and 1–3 do not; every = 0 never carries it.
                val withCube = every > 0 && lightCount % every == 0L
                lightCount += 1
                light(frame, c, withCube)
            } finally { budget.stat("light").add((System.nanoTime() - t2) / 1e6) }
        }
        if ("depth" in stages && prov.runs("depth")) {
            val t2 = System.nanoTime()
            try { depth(frame, c) } finally { budget.stat("depth").add((System.nanoTime() - t2) / 1e6) }
        }
        if ("semantic" in stages && prov.runs("semantic")) {
            val t2 = System.nanoTime()
            try { semantic(frame, c) } finally { budget.stat("semantic").add((System.nanoTime() - t2) / 1e6) }
        }
        return true
    }

    // ── ids estables (ancla, plano) ──

    fun anchorId(a: Anchor): Int = anchorIds.getOrPut(a) { anchorIds.size }

    /**
     * Escribe una línea suelta en `stream` atribuida a `provider`, con el
     * contexto del último frame. Devuelve false si todavía no hubo frame.
     */
    fun event(stream: String, provider: String, fill: JObj.() -> Unit): Boolean {
        // The line reuses the last frame's seq, timestamp, epoch and tracking, with a fresh
        // provider snapshot, so it is grouped with that frame.
        if (seq < 0) return false
        val c = Ctx(seq, lastTs, arEpoch, tracking, valid, registry.snapshot)
        val line = base(c, stream).s("provider", provider).apply(fill).toString()
        return writer.line(stream, c.seq) { line }
    }

    // ── captures ──

    class Ctx(val seq: Long, val t: Long, val arEpoch: Int, val tracking: String, val valid: Boolean, val prov: ProviderSnapshot)
    private class PlaneSnap(val id: Int, val type: String, val trk: String, val subsumed: Int,
        val cp: Pose, val yAxis: FloatArray, val ex: Float, val ez: Float, val poly: FloatArray)
    private class Img(val w: Int, val h: Int, val bytes: ByteArray)
    /**
     * `product` names the output file suffix and JSON key, `stage` the budget stage the producer's
     * total time goes to.
     */
    private class DepthProducer(
        val product: String,
        val stage: String,
        val acquire: (Frame) -> Image?,
        val confidence: ((Frame) -> Image?)? = null,
    )
    /**
     * One successful depth capture: which provider produced it, its product name, the copied image
     * and the optional confidence image.
     */
    private class DepthGot(val provider: String, val product: String, val img: Img, val conf: Img?)

    /** u16 little-endian → `n` valores u16. */
    private fun toU16(bytes: ByteArray, n: Int): ShortArray {
        /**
         * Precondition: `bytes` must hold at least 2·n bytes, otherwise the buffer `get` throws
         * `BufferUnderflowException`.
         */
        val out = ShortArray(n)
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(out)
        return out
    }

    /**
     * acquire + copia del Image y cierre inmediato. null = faltó el dato; los
     * tiempos van a `<stage>_acquire` y `<stage>_copy`.
     */
    private inline fun grab(stage: String, acquire: () -> Image?): Img? {
        // Acquire time is taken before the null check so a missing image still records its acquire
        // cost.
        val t0 = System.nanoTime()
        val image = acquire()
        val t1 = System.nanoTime()
        if (image == null) {
            budget.stat("${stage}_acquire").add((t1 - t0) / 1e6)
            return null
        }
        // If `packPlane` throws, no acquire or copy stat is recorded, but the image is still
        // closed.
        return try {
            Img(image.width, image.height, packPlane(image))
                .also { budget.stat("${stage}_acquire").add((t1 - t0) / 1e6) }
                .also { budget.stat("${stage}_copy").add((System.nanoTime() - t1) / 1e6) }
        } finally { image.close() }   // cierre siempre, también con error
    }

    /**
     * ARCore returns focal length, principal point and dimensions as separate arrays; they are
     * flattened into one six-value array.
     */
    private fun intrinsics(i: CameraIntrinsics): DoubleArray {
        val f = i.focalLength; val pp = i.principalPoint; val d = i.imageDimensions
        return doubleArrayOf(
            f[0].toDouble(), f[1].toDouble(), pp[0].toDouble(), pp[1].toDouble(),
            d[0].toDouble(), d[1].toDouble()
        )
    }

    private fun kJson(k: DoubleArray): JObj = JObj()
        .n("fx", k[0].toFloat()).n("fy", k[1].toFloat())
        .n("cx", k[2].toFloat()).n("cy", k[3].toFloat())
        .n("w", k[4].toInt()).n("h", k[5].toInt())

    /** Punto LOCAL de un pose (de plano/ancla) → mundo. */
    private fun poseLocal(p: Pose, x: Float, y: Float, z: Float): DoubleArray {
        // ARCore's `transformPoint` gives the point in ARCore world space, which `Conv.worldPoint`
        // then maps to the recorder's world frame.
        val w = p.transformPoint(floatArrayOf(x, y, z))
        return Conv.worldPoint(w[0], w[1], w[2])
    }

    /**
     * Snapshots all planes first, then builds one line per plane inside `bg`; no lines are written
     * when the session has no planes.
     */
    private fun planes(c: Ctx) {
        // ids asignados acá, también para los planos que subsumen a otros.
        val snaps = session.getAllTrackables(Plane::class.java).mapNotNull { pl ->
            val id = planeIds.getOrPut(pl) { planeIds.size }
            // The polygon is a flat list of x,z pairs in the plane's local frame, so n vertices
            // give 2n floats.
            val poly = pl.polygon
            // Reading from a duplicate leaves the position of ARCore's buffer unchanged.
            val poly2d = FloatArray(poly.remaining()).also { poly.duplicate().get(it) }
            val cp = pl.centerPose
            val type = pl.type.name
            val trk = pl.trackingState.name
            val subsumedBy = pl.subsumedBy
            // The subsuming plane gets an id here even if it has not been seen yet, e.g. plane A
            // subsumed by unseen B gives A = 0, B = 1; -1 means not subsumed.
            val subsumed = if (subsumedBy != null) planeIds.getOrPut(subsumedBy) { planeIds.size } else -1
            val yAxis = cp.getTransformedAxis(1, 1f)
            val ex = pl.extentX
            val ez = pl.extentZ
            PlaneSnap(id, type, trk, subsumed, cp, yAxis, ex, ez, poly2d)
        }
        // Nothing is written or timed under `bg_planes` when no plane exists.
        if (snaps.isEmpty()) return
        writer.lines("planes", c.seq) {
            bg("planes") { snaps.map { p ->
                // polígono local [x,0,z] → mundo
                val poly3d = StringBuilder("[")
                // Each local (x, z) vertex is lifted to (x, 0, z) and transformed by the center
                // pose, so the polygon is written as world-space 3D points.
                for (i in 0 until p.poly.size / 2) {
                    val wp = poseLocal(p.cp, p.poly[2 * i], 0f, p.poly[2 * i + 1])
                    if (i > 0) poly3d.append(',')
                    poly3d.append('[').append(JObj.num(wp[0])).append(',').append(JObj.num(wp[1])).append(',').append(JObj.num(wp[2])).append(']')
                }
                poly3d.append(']')
                base(c, "planes").n("id", p.id).s("type", p.type)
                    .s("plane_tracking", p.trk).n("subsumed_by", p.subsumed)
                    .a("center", Conv.worldPoint(p.cp.tx(), p.cp.ty(), p.cp.tz()))
                    .a("normal", Conv.worldPoint(p.yAxis[0], p.yAxis[1], p.yAxis[2]))
                    .a("q", Conv.worldQuat(p.cp.qx(), p.cp.qy(), p.cp.qz(), p.cp.qw()))
                    .n("extent_x", p.ex).n("extent_z", p.ez)
                    .raw("polygon3d", poly3d.toString())
                    .toString()
            } }
        }
    }

    private fun anchors(c: Ctx) {
        // Pose and tracking state are read now, on the frame's thread; only the JSON building runs
        // inside `bg`.
        val snaps = session.allAnchors.map { a ->
            Triple(anchorIds.getOrPut(a) { anchorIds.size }, a.trackingState.name, a.pose)
        }
        if (snaps.isEmpty()) return
        writer.lines("anchors", c.seq) {
            bg("anchors") { snaps.map { (id, trk, pose) ->
                base(c, "anchors").n("id", id).s("anchor_tracking", trk)
                    .a("p", Conv.worldPoint(pose.tx(), pose.ty(), pose.tz()))
                    .a("q", Conv.worldQuat(pose.qx(), pose.qy(), pose.qz(), pose.qw()))
                    .toString()
            } }
        }
    }

    private fun points(frame: Frame, c: Ctx) {
        // A failed acquire (e.g. no cloud this frame) marks points unavailable and writes no line.
        val cloud = opt { frame.acquirePointCloud() } ?: run {
            budget.unavail("points"); return
        }
        // copia chica en el callback; submuestreo y JSON afuera
        val (pts, ids) = cloud.use { pc ->
            val pb = pc.points.duplicate()
            val idb = pc.ids.duplicate()
            FloatArray(pb.remaining()).also { pb.get(it) } to IntArray(idb.remaining()).also { idb.get(it) }
        }
        // Cap on written points, read once before the work is handed to `bg`.
        val maxPts = s.maxPoints                          // < 1 = sin tope
        writer.line("points", c.seq) { bg("points") {
            // Each point takes 4 floats: x, y, z and confidence.
            val nTotal = pts.size / 4
            // Ceiling division so at most `maxPts` points remain, e.g. 1000 points with cap 300
            // gives step 4 and 250 written; a cap of at least the total, or below 1, keeps every
            // point.
            val step = if (maxPts in 1..<nTotal) (nTotal + maxPts - 1) / maxPts else 1
            val ptsArr = StringBuilder("["); var n = 0
            for (i in 0 until nTotal step step) {
                val o = 4 * i
                val w = Conv.worldPoint(pts[o], pts[o + 1], pts[o + 2])
                if (n++ > 0) ptsArr.append(',')
                // A point whose index is beyond the id array is written with id -1.
                ptsArr.append('[').append(if (i < ids.size) ids[i] else -1).append(',')
                    .append(JObj.num(w[0])).append(',').append(JObj.num(w[1])).append(',').append(JObj.num(w[2])).append(',')
                    .append(JObj.num(pts[o + 3])).append(']')   // [id,x,y,z,conf]
            }
            ptsArr.append(']')
            base(c, "points").n("n_total", nTotal).n("n", n)
                .s("fields", "id,x,y,z,conf")
                .raw("pts", ptsArr.toString())
                .toString()
        } }
    }

    private fun light(frame: Frame, c: Ctx, withCube: Boolean) {
        val le = frame.lightEstimate
        // This local `valid` is the light estimate's state, not tracking validity; the line's
        // header still carries tracking validity from `base`.
        val valid = le.state == LightEstimate.State.VALID
        // signo aplicado a la dirección principal antes de pasarla al mundo
        val sign = s.mainDirSign
        // HDR fields are only read for a valid estimate, and each read failure turns into null.
        val mainDir = if (valid) opt { le.environmentalHdrMainLightDirection } else null
        val amb = if (valid) opt { le.environmentalHdrAmbientSphericalHarmonics } else null
        val intensity = if (valid) opt { le.environmentalHdrMainLightIntensity } else null
        // HDR counts as present only when direction, spherical harmonics and intensity were all
        // read.
        val hdr = mainDir != null && amb != null && intensity != null
        var cube: JObj? = null
        var cubeDropped = false
        // The cubemap is only attempted on a valid, HDR estimate in a capture chosen by the cube
        // cadence.
        if (valid && hdr && withCube) {
            // las 6 caras se copian en el callback y se anexan a un único .bin
            val faces = opt { le.acquireEnvironmentalHdrCubeMap() }
            if (!faces.isNullOrEmpty()) {
                try {
                    val w = faces[0].width
                    val h = faces[0].height
                    var bpp = 0
                    // Faces are packed in the order ARCore returns them; bytes per pixel is taken
                    // from the last face packed.
                    val collected = faces.map { image ->
                        val b = packPlane(image)
                        bpp = image.planes[0].pixelStride
                        b
                    }
                    val imgFmt = faces[0].format
                    val total = collected.sumOf { it.size }
                    val payload = ByteArray(total)
                    var pos = 0
                    for (b in collected) {
                        b.copyInto(payload, pos)
                        pos += b.size
                    }
                    // The expected offset is captured before the write, so it matches the file
                    // length only if every earlier write was counted in `cubeBytes`.
                    val expectedOff = cubeBytes
                    // A mismatch between the returned offset and `cubeBytes` is only logged; the
                    // line still reports the expected offset.
                    val wrote = writer.blob("cube") { wr ->
                        bg("cube") {
                            val off = wr.appendBin("streams/light_cube.bin", payload)
                            if (off != expectedOff) Log.w(TAG, "cube_offset $off != $expectedOff")
                        }
                    }
                    // Only a written blob advances `cubeBytes` and is described in the line;
                    // otherwise the line flags `cube_dropped`.
                    if (wrote) {
                        cubeBytes += total.toLong()
                        cube = JObj().s("file", "streams/light_cube.bin").n("face_w", w).n("face_h", h)
                            .n("faces", faces.size).n("bytes_per_pixel", bpp).n("image_format", imgFmt)
                            .s("pixel", "RGBA_F16 little-endian (verificar)")
                            .s("face_order", "+X,-X,+Y,-Y,+Z,-Z (GL; sin verificar)")
                            .s("frame", "arcore_y_up")
                            .n("cube_offset", expectedOff)
                    } else cubeDropped = true
                } finally { faces.forEach { it.close() } }       // siempre, también si no se escribió
            } else budget.unavail("cube")
        }
        val cubeObj = cube
        val droppedCube = cubeDropped
        writer.line("light", c.seq) { bg("light") {
            // The light line is written on every light capture, with only validity and constants
            // when the estimate is not valid.
            val obj = base(c, "light").b("light_valid", valid)
                .s("sh_basis", SH_BASIS)
                .s("cube_frame", "arcore_y_up")
                .n("main_dir_sign", sign)
            if (valid) {
                obj.b("hdr", hdr)
                if (hdr) {
                    // The configured sign is applied to each component before conversion; the
                    // unconverted ARCore direction is also kept as `main_dir_arcore_raw`.
                    val dir = Conv.worldVector(
                        doubleArrayOf(mainDir!![0] * sign, mainDir[1] * sign, mainDir[2] * sign))
                    obj.a("main_dir_arcore_raw", mainDir).a("main_dir", dir)
                        .a("main_intensity", intensity!!)
                        .a("sh_arcore_raw", amb!!).a("sh", Sh.rotateRgb27(amb))
                    cubeObj?.let { obj.o("cube", it) }
                    if (droppedCube) obj.b("cube_dropped", true)
                }
            }
            obj.toString()
        } }
    }

    private fun depth(frame: Frame, c: Ctx) {
        // Six-digit zero-padded name shared by every file of this frame, e.g. seq 42 gives
        // `000042`.
        val name = String.format(Locale.ROOT, "%06d", c.seq)
        val got = ArrayList<DepthGot>()
        // Every depth provider running in the snapshot is tried in turn, each timed under its own
        // producer stage.
        for (id in c.prov.running["depth"] ?: emptyList()) {
            val producer = depthProducers[id] ?: continue
            val t0 = System.nanoTime()
            try {
                // Both producers share the `depth` stage in `grab`, so their acquire and copy
                // times add up under `depth_acquire` and `depth_copy`.
                val img = grab("depth") { producer.acquire(frame) }
                if (img == null) budget.unavail("depth")
                else {
                    // Confidence is only fetched after a depth image was obtained, and only for
                    // producers that define it.
                    val conf = producer.confidence?.let { acq -> grab("depth") { acq(frame) } }
                    got.add(DepthGot(id, producer.product, img, conf))
                }
            } finally { budget.stat(producer.stage).add((System.nanoTime() - t0) / 1e6) }
        }
        // With no depth image from any producer, neither files nor a line are written.
        if (got.isEmpty()) return
        // el crop se calcula una vez y viaja solo en la primera línea que lo obtuvo
        val crop = if (depthCrop == null) opt { cropRect(frame) }.also { depthCrop = it } else null
        val obj = base(c, "depth")
        val products = JObj()
        for (g in got) {
            obj.s(g.product, "depth/${name}_${g.product}.png").n("w", g.img.w).n("h", g.img.h)
            if (g.conf != null) obj.s("conf", "depth/${name}_conf.png")
            products.s(g.product, g.provider)
            registry.observe(g.provider, "${g.img.w}x${g.img.h}")
        }
        if (crop != null) obj.o("crop", crop)
        obj.s("unit", "mm (u16, 0 = sin dato)").o("products", products)
        // `provider_actual` is added only when the first provider that delivered differs from the
        // snapshot's primary.
        if (c.prov.primary("depth") != got[0].provider) obj.s("provider_actual", got[0].provider)
        // PNGs are written through the blob writer; the JSON line is only written if the blob step
        // reports success, so lines never point to files that were not written.
        val wrote = writer.blob("depth") { wr ->
            bg("depth") {
                for (g in got) {
                    wr.writeFile("depth", c.seq, "depth/${name}_${g.product}.png",
                        Png.gray16(g.img.w, g.img.h, toU16(g.img.bytes, g.img.w * g.img.h)))
                    val conf = g.conf
                    if (conf != null) {
                        wr.writeFile("depth", c.seq, "depth/${name}_conf.png",
                            Png.gray8(conf.w, conf.h, conf.bytes))
                    }
                }
            }
        }
        if (wrote) writer.line("depth", c.seq) { obj.toString() }
    }

    /** Esquinas de la textura en coordenadas de imagen y viceversa. */
    private fun cropRect(frame: Frame): JObj {
        // Texture corners in the order TL, TR, BL, BR as (u,v) pairs, reused as the input for all
        // three transforms.
        val corners = floatArrayOf(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f)
        val inImageNorm = FloatArray(8)
        val inImagePx = FloatArray(8)
        val inTexNorm = FloatArray(8)
        // Texture corners are mapped to normalized and pixel image coordinates, and image corners
        // back to texture space.
        frame.transformCoordinates2d(Coordinates2d.TEXTURE_NORMALIZED, corners, Coordinates2d.IMAGE_NORMALIZED, inImageNorm)
        frame.transformCoordinates2d(Coordinates2d.TEXTURE_NORMALIZED, corners, Coordinates2d.IMAGE_PIXELS, inImagePx)
        frame.transformCoordinates2d(Coordinates2d.IMAGE_NORMALIZED, corners, Coordinates2d.TEXTURE_NORMALIZED, inTexNorm)
        return JObj().s("assumption", "u,v normalizados de la profundidad == TEXTURE_NORMALIZED (sin verificar)")
            .s("corners_order", "TL,TR,BL,BR de la textura en (0,0),(1,0),(0,1),(1,1)")
            .a("tex_corners_in_image_norm", inImageNorm).a("tex_corners_in_image_px", inImagePx)
            .a("image_corners_in_tex_norm", inTexNorm)
    }

    private fun semantic(frame: Frame, c: Ctx) {
        val name = String.format(Locale.ROOT, "%06d", c.seq)
        // The label image is required: without it semantic is marked unavailable and nothing is
        // written.
        val label = grab("semantic") { opt { frame.acquireSemanticImage() } } ?: run {
            budget.unavail("semantic"); return
        }
        // Confidence is optional; a missing one only drops the `conf` field and file.
        val conf = grab("semantic") { opt { frame.acquireSemanticConfidenceImage() } }
        val obj = base(c, "semantic").s("label", "semantic/${name}_label.png").n("w", label.w)
            .n("h", label.h)
        if (conf != null) obj.s("conf", "semantic/${name}_conf.png")
        val wrote = writer.blob("semantic") { wr ->
            bg("semantic") {
                wr.writeFile("semantic", c.seq, "semantic/${name}_label.png",
                    Png.gray8(label.w, label.h, label.bytes))
                if (conf != null) {
                    wr.writeFile("semantic", c.seq, "semantic/${name}_conf.png",
                        Png.gray8(conf.w, conf.h, conf.bytes))
                }
            }
        }
        // The line is only written when the label (and optional confidence) PNGs were written.
        if (wrote) writer.line("semantic", c.seq) { obj.toString() }
    }

    companion object {
        const val SH_BASIS = "real SH l<=2, index l*l+l+m, 9 coef x RGB intercalado [c0r,c0g,c0b,c1r,...]; normalizacion/escala por banda de ARCore SIN VERIFICAR (TODO); rotado con Rx(+90) (Sh.rotateRgb27)"
        const val TAG = "ar-capture"

        /** Streams que se escriben en cada frame. */
        val FRAME_STREAMS = listOf("time", "pose", "exposure")

        /** Costo estimado por defecto de cada stage, en ms. */
        val DEFAULT_COST_MS = linkedMapOf(
            "planes" to 2.0,
            "anchors" to 0.5,
            "points" to 2.0,
            "light" to 2.0,
            "depth" to 14.0,
            "semantic" to 17.0,
        )

        fun buildScheduler(s: Settings, fps: Double): StageScheduler {
            // Defaults first, then costs parsed from settings override them per stage.
            val costs = LinkedHashMap(DEFAULT_COST_MS)
            costs.putAll(StageScheduler.parseCosts(s.s("stage_cost_ms")))
            // `sched` set to "off" forces every phase to 0, so all stages share the same phase.
            val off = s.s("sched") == "off"
            // con el scheduler apagado todas las fases van en 0
            fun spec(name: String, hz: Double, enabled: Boolean = true): StageSpec {
                val phase = if (off) 0 else s.i("${name}_phase")
                // A disabled stage keeps its slot with a rate of 0.0, and a stage with no cost
                // entry defaults to 1.0 ms.
                return StageSpec(name, if (enabled) hz else 0.0, costs[name] ?: 1.0, phase)
            }
            return StageScheduler(
                listOf(
                    spec("planes", s.planesHz),
                    spec("anchors", s.anchorsHz),
                    spec("points", s.pointsHz),
                    spec("light", s.lightHz),
                    spec("depth", s.depthHz, s.depthMode != "off"),
                    spec("semantic", s.semanticHz, s.semantic),
                ),
                fps,
                s.d("heavy_ms"),
            )
        }
    }
}
