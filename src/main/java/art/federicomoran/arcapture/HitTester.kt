package art.federicomoran.arcapture

import android.media.Image
import com.google.ar.core.Coordinates2d
import com.google.ar.core.DepthPoint
import com.google.ar.core.Frame
import com.google.ar.core.Plane
import com.google.ar.core.Point
import com.google.ar.core.Pose
import com.google.ar.core.TrackingState
import java.nio.ByteOrder

/**
 * Hit-test por toque con mejor esfuerzo:
 * 1) hitTest de ARCore (plano real: poligono + pose delante de la camara;
 *    punto de profundidad; punto con normal estimada);
 * 2) si no hay impacto valido, consulta los proveedores de profundidad en
 *    marcha leyendo la imagen de profundidad directamente en el toque
 *    (z medida);
 * 3) descarte con motivo legible.
 *
 * Stateless salvo la referencia al registro de proveedores (para el tag de
 * origen): el llamador aporta el [Frame] ya adquirido.
 */
class HitTester(private val registry: () -> ProviderRegistry) {

    /**
     * @param wantPlaneOnly true en modo "cubo a ras de suelo": exige
     *   un HIT SOBRE PLANO; jamas cae a profundidad.
     */
    fun hit(
        frame: Frame,
        xPx: Float,
        yPx: Float,
        seq: Long,
        epoch: Int,
        wantPlaneOnly: Boolean = false,
    ): HitOutcome {
        val camera = frame.camera
        if (camera.trackingState != TrackingState.TRACKING) {
            return HitOutcome(
                point = null,
                hit = null,
                reason = "sin tracking (${camera.trackingState.name})",
            )
        }
        val camPose = camera.pose
        val camDisplayPose = camera.displayOrientedPose
        val ts = frame.timestamp

        // Primer impacto valido en orden de cercania que cumple el filtro
        // (con wantPlaneOnly: solo planos).
        for (hit in frame.hitTest(xPx, yPx)) {
            val trackable = hit.trackable
            if (trackable.trackingState != TrackingState.TRACKING) continue
            val pose = hit.hitPose
            // For a hit pose, axis 1 is its local Y, which on a plane hit is the plane normal
            // expressed in world coordinates.
            val normal = pose.getTransformedAxis(1, 1f)
            val isPlane: Boolean
            val captured: Boolean
            val source: HitSource
            when (trackable) {
                is Plane -> {
                    isPlane = true; source = HitSource.PLANE
                    // A plane hit only counts if it falls inside the detected polygon and its
                    // normal faces the camera. A hit on the plane's extension or its back face is
                    // skipped.
                    captured = trackable.isPoseInPolygon(pose) &&
                        facingCamera(pose, camDisplayPose)
                }
                is DepthPoint -> {
                    isPlane = false; source = HitSource.DEPTH; captured = true
                }
                is Point -> {
                    isPlane = false; source = HitSource.POINT
                    captured = trackable.orientationMode ==
                        Point.OrientationMode.ESTIMATED_SURFACE_NORMAL
                }
                else -> { isPlane = false; source = HitSource.POINT; captured = false }
            }
            if (!captured || (wantPlaneOnly && !isPlane)) continue
            val provider = when (source) {
                HitSource.PLANE -> "arcore.planes"
                HitSource.POINT -> "arcore.points"
                // Depth hits are tagged with the active depth provider, or with the fallback id
                // when none is active.
                HitSource.DEPTH -> registry().active("depth")?.id ?: "arcore.depth.auto"
            }
            return HitOutcome(
                point = HitPoint(
                    pArcore = doubleArrayOf(pose.tx().toDouble(), pose.ty().toDouble(),
                        pose.tz().toDouble()),
                    source = source,
                    conf = null,
                    provider = provider,
                    seq = seq,
                    tNs = ts,
                    epoch = epoch,
                    detail = trackable.javaClass.simpleName,
                ),
                hit = hit,
                reason = null,
                normalArcore = doubleArrayOf(
                    normal[0].toDouble(), normal[1].toDouble(), normal[2].toDouble()),
                plane = trackable as? Plane,
            )
        }

        // Plane-only mode never falls back to depth, even when depth is running.
        if (wantPlaneOnly) {
            return HitOutcome(point = null, hit = null, reason = "ningun plano detectado ahi")
        }
        // Sin impacto valido: profundidad medida en el propio toque.
        return depthHit(frame, camPose, xPx, yPx, seq, epoch, ts)
    }

    /** El plano debe mirar a la camara: su normal (orientacion) apunta al ojo. */
    private fun facingCamera(hit: Pose, cam: Pose): Boolean {
        val normal = hit.getTransformedAxis(1, 1f) // eje Y en coords.de mundo
        val ex = cam.tx() - hit.tx()
        val ey = cam.ty() - hit.ty()
        val ez = cam.tz() - hit.tz()
        // A positive dot product between the normal and the hit-to-camera vector means the camera
        // is on the normal's side. Zero (seen edge-on) is rejected.
        return normal[0] * ex + normal[1] * ey + normal[2] * ez > 0f
    }

    private fun depthHit(
        frame: Frame,
        camPose: Pose,
        x: Float,
        y: Float,
        seq: Long,
        epoch: Int,
        ts: Long,
    ): HitOutcome {
        // Toque en coordenadas normalizadas de textura de camara (rotacion OK).
        val uv = FloatArray(2)
        frame.transformCoordinates2d(
            Coordinates2d.VIEW, floatArrayOf(x, y),
            Coordinates2d.TEXTURE_NORMALIZED, uv,
        )
        // uv outside 0 to 1 means the tap lies on a part of the view that shows no camera image.
        if (uv[0] < 0f || uv[0] > 1f || uv[1] < 0f || uv[1] > 1f) {
            return HitOutcome(point = null, hit = null, reason = "toque fuera de la imagen")
        }
        val running = registry().snapshot.running["depth"].orEmpty()
        if (running.isEmpty()) {
            return HitOutcome(
                point = null,
                hit = null,
                reason = "sin planos ni profundidad ahi (proveedor de profundidad apagado)")
        }
        // Recorre los proveedores en marcha; gana la primera imagen usable.
        for (id in running) {
            val raw = id == "arcore.depth.raw"
            // The acquire call can throw while depth is not ready yet. Any throwable, or a null
            // result, moves on to the next provider.
            val depthImg: Image = (try {
                if (raw) frame.acquireRawDepthImage16Bits()
                else frame.acquireDepthImage16Bits()
            } catch (e: Throwable) { null }) ?: continue
            var confImg: Image? = null
            try {
                // Copia a buffer propio: la imagen se libera al salir.
                val w = depthImg.width
                val h = depthImg.height
                val mm = ShortArray(w * h)
                val plane = depthImg.planes[0]
                val buf = plane.buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN)
                for (row in 0 until h) {
                    for (col in 0 until w) {
                        // Reads use rowStride and pixelStride rather than w, so padded rows are
                        // skipped. The absolute getShort leaves the shared buffer's position
                        // untouched.
                        mm[row * w + col] =
                            buf.getShort(row * plane.rowStride + col * plane.pixelStride)
                    }
                }
                // Confianza: solo la profundidad raw trae su imagen propia
                // (mismas dimensiones).
                var conf: ByteArray? = null
                if (raw) {
                    confImg = try {
                        frame.acquireRawDepthConfidenceImage()
                    } catch (e: Throwable) { null }
                    if (confImg != null) {
                        val cp = confImg.planes[0]
                        val cbuf = cp.buffer.duplicate()
                        // The confidence image is indexed with the depth width, so it assumes the
                        // same dimensions as the depth image.
                        conf = ByteArray(w * h) { i ->
                            val row = i / w
                            val col = i % w
                            cbuf.get(row * cp.rowStride + col * cp.pixelStride)
                        }
                    }
                }
                val px = uv[0] * w
                val py = uv[1] * h
                // uv equal to 1 gives px equal to w, so the clamp keeps the index in range. For
                // example, uv of 0.5 with w of 160 gives column 80.
                val cx = px.toInt().coerceIn(0, w - 1)
                val cy = py.toInt().coerceIn(0, h - 1)
                val sampled = Geo.sampleWindow(mm, w, h, cx, cy, 1, 3, conf)
                    ?: continue // sin dato valido: probar el siguiente proveedor
                val intr = frame.camera.textureIntrinsics
                val f = intr.focalLength
                val p = intr.principalPoint
                val dim = intr.imageDimensions
                val k = Geo.K(
                    f[0].toDouble(), f[1].toDouble(), p[0].toDouble(), p[1].toDouble(), dim[0].toDouble(), dim[1].toDouble())
                // Unprojection uses the texture intrinsics, so uv is scaled to k.w by k.h, not to
                // the depth resolution. The depth is divided by 1000, so 1500 becomes 1.5 in world
                // units.
                val cam = Geo.unprojectGl(k, uv[0] * k.w, uv[1] * k.h,
                    sampled.value / 1000.0)
                // The camera point is mapped with the camera pose, not the display-oriented pose.
                val world = camPose.transformPoint(
                    floatArrayOf(cam[0].toFloat(), cam[1].toFloat(), cam[2].toFloat()))
                return HitOutcome(
                    point = HitPoint(
                        pArcore = doubleArrayOf(world[0].toDouble(), world[1].toDouble(),
                            world[2].toDouble()),
                        source = HitSource.DEPTH,
                        conf = sampled.conf,
                        provider = id,
                        seq = seq,
                        tNs = ts,
                        epoch = epoch,
                        detail = "px=($cx,$cy) ${w}x$h mm=${sampled.value.toInt()} " +
                            "validos=${sampled.valid}",
                    ),
                    hit = null,
                    reason = null,
                )
            } finally {
                // This finally block also runs on the continue at the sampling step, so both
                // images are closed before the next provider is tried.
                depthImg.close()
                confImg?.close()
            }
        }
        return HitOutcome(point = null, hit = null, reason = "sin plano ni profundidad valida ahi")
    }
}
