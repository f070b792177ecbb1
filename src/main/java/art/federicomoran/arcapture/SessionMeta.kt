package art.federicomoran.arcapture

import com.google.ar.core.SemanticLabel
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Metadatos de sesion y su escritura (JSON construido a mano). Constantes,
 * esquema de etiquetas, documento de sesion, IDs y timestamps.
 */
internal object SessionMeta {

    /**
     * Criterio de `ar_epoch` que se escribe en `session.json`.
     */
    const val EPOCH_CRITERION: String =
        "ar_epoch empieza en 1 y suma 1 cuando: (1) se inicia la sesion de captura; " +
            "(2) el tracking vuelve a TRACKING desde STOPPED; (3) vuelve a TRACKING " +
            "desde PAUSED con un salto de pose > epoch_jump_m metros o > epoch_jump_deg " +
            "grados respecto de la ultima pose TRACKING. Heuristica: ARCore no avisa en " +
            "Java cuando pierde el origen (sin verificar en el equipo)."

    /** `ws_from_ar` en IDENTIDAD como placeholder: el frame de trabajo se
     *  establece DESPUES (piso). */
    val IDENTITY16: DoubleArray = doubleArrayOf(
        1.0, 0.0, 0.0, 0.0,
        0.0, 1.0, 0.0, 0.0,
        0.0, 0.0, 1.0, 0.0,
        0.0, 0.0, 0.0, 1.0,
    )

    /**
     * A new formatter on each call, because SimpleDateFormat is not thread-safe. Locale.ROOT keeps
     * the digits ASCII whatever the device locale is. Seconds precision only, so milliseconds in
     * ms are dropped.
     */
    fun utc(ms: Long = System.currentTimeMillis()): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date(ms))

    /** Id de sesion automatico `yyyyMMdd-HHmmss-<hex4>`, UTC, generado
     *  localmente. */
    fun newId(): String {
        // UTC with no separators other than '-', so the whole id (20 chars) fits the
        // SessionPaths.SID pattern.
        val s = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date())
        // The value is 0..65534. OR with 0x10000 forces a fifth hex digit, and substring(1) drops
        // it to leave four zero-padded digits, e.g. 0x2a -> "1002a" -> "002a".
        val hex = Integer.toHexString((Math.random() * 65535.0).toInt() or 0x10000).substring(1)
        return "$s-$hex"
    }

    /** Etiquetas semanticas de ARCore: ordinal -> nombre. */
    fun semanticLabels(): Map<Int, String> =
        linkedMapOf<Int, String>().apply {
            // Keys are enum ordinals, so they depend on the SemanticLabel declaration order. The
            // linked map keeps that order in the JSON.
            for (l in SemanticLabel.values()) put(l.ordinal, l.name)
        }

    /**
     * JSON object keys must be strings, so each ordinal is written as its decimal text.
     */
    fun semanticLabelsJson(): JObj = JObj().apply {
        for ((k, v) in semanticLabels()) s(k.toString(), v)
    }

    /**
     * Construye el documento `session.json` (schema ar/1) con los metadatos
     * de la sesion. `video` y `scheduler` se incluyen solo si no son null.
     *
     * `frames` es el conteo de paquetes producidos durante la sesion.
     */
    fun sessionJson(
        id: String,
        startedUtc: String,
        endedUtc: String?,
        deviceJson: String,        // JSON del dispositivo, insertado como OBJETO anidado
        camera: JObj,
        settings: Settings,
        video: JObj?,              // null si no hay video
        frames: Long,
        firstTs: Long,
        lastTs: Long,
        arcoreVersion: String?,
        scheduler: JObj? = null,
    ): JObj {
        // `complete` depends only on whether endedUtc is present.
        val obj = JObj()
            .s("v", "ar/1").s("session", id).s("src", "phone")
            .s("started_utc", startedUtc).s("ended_utc", endedUtc)
            .b("complete", endedUtc != null)
        // device: `raw` inserta el JSON textual ya armado sin re-serializarlo.
        obj.raw("device", deviceJson)
        obj.s("arcore_version", arcoreVersion)
        obj.o("camera", camera)
        obj.n("frames", frames).n("first_t_ns", firstTs).n("last_t_ns", lastTs)
        obj.o("conventions", JObj()
            .s("world", "Z-up, metros; (x,y,z)_arcore -> (x,-z,y)")
            .s("orientation", "q_ar = qR (x) q_arcore, qR = +90deg sobre X = [sqrt(.5),0,0,sqrt(.5)]; la camara local no cambia")
            .s("quaternion_order", "[x,y,z,w]")
            .s("pose", "Camera.getPose() (NO la orientada a pantalla), camara->mundo")
            .s("light_main_dir", "vector unitario desde la escena hacia la luz = main_dir_sign * getEnvironmentalHdrMainLightDirection, convertido a Z-up; SIGNO SIN VERIFICAR")
            .s("sh", "27 floats rotados con Rx(+90) por banda (l=1,2); sh_arcore_raw conserva los originales; ver sh_basis")
            .s("cubemap", "queda en el marco Y-up de ARCore (cube_frame), sin rotar"))
        // ws_from_ar en IDENTIDAD; applied=false mientras no se resuelva el piso.
        obj.o("ws_from_ar", JObj()
            .a("matrix_4x4_row_major", IDENTITY16)
            .b("applied", false)
            .s("note", "identidad inicial; el piso se resuelve despues"))
        obj.s("ar_epoch_criterion", EPOCH_CRITERION)
        obj.s("tracking_rule", "todo registro lleva tracking y valid (valid = TRACKING); los invalidos se marcan, no se descartan")
        // Optional sections are left out entirely rather than written as null.
        if (video != null) obj.o("video", video)
        obj.o("semantic_labels", semanticLabelsJson())
        obj.o("settings", settings.toJson())
        if (scheduler != null) obj.o("scheduler", scheduler)
        return obj
    }

    /**
     * Overwrites any existing file with the same name. Kotlin's writeText defaults to UTF-8.
     */
    fun write(dir: File, name: String, o: JObj) {
        File(dir, name).writeText(o.toString())
    }
}
