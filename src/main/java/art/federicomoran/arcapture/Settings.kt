/*
 * Holds capture settings as an ordered map of string values seeded from DEFAULTS, read through
 * typed getters that parse the string again on every access. update() merges edited key=value text
 * into the map, toText() renders it back in the same format, and save() and load() pass that text
 * through the "settings" SharedPreferences under the key "text".
 */
package art.federicomoran.arcapture

import android.content.Context

/**
 * Ajustes editables como texto clave=valor y persistidos en las
 * SharedPreferences "settings".
 */
class Settings(private val m: LinkedHashMap<String, String> = LinkedHashMap<String, String>(DEFAULTS)) {

    // Lectura tolerante (texto editado a mano): un valor ausente o inválido
    // cae a su default.
    fun d(k: String): Double = m[k]?.toDoubleOrNull() ?: (DEFAULTS[k]!!.toDouble())
    /**
     * toInt() truncates toward zero, so "2.9" gives 2 and "-1.5" gives -1.
     */
    fun i(k: String): Int = d(k).toInt()
    /**
     * Falls back only when the key is absent; a present but empty or odd string is returned as is.
     */
    fun s(k: String): String = m[k] ?: DEFAULTS[k]!!

    // Cadencias en Hz por track.
    val poseHz: Double get() = d("pose_hz")
    val planesHz: Double get() = d("planes_hz")
    val anchorsHz: Double get() = d("anchors_hz")
    val pointsHz: Double get() = d("points_hz")
    val lightHz: Double get() = d("light_hz")
    val cubeHz: Double get() = d("cube_hz")
    val depthHz: Double get() = d("depth_hz")
    val semanticHz: Double get() = d("semantic_hz")
    val maxPoints: Int get() = i("max_points")
    val depthMode: String get() = s("depth_mode")
    val semantic: Boolean get() = i("semantic") != 0
    val video: Boolean get() = i("video") != 0
    val videoMbps: Double get() = d("video_mbps")
    // Solo el signo cuenta: negativo → -1, cualquier otro → +1.
    val mainDirSign: Double get() = if (d("main_dir_sign") < 0) -1.0 else 1.0
    val cameraConfig: Int get() = i("camera_config")
    val epochJumpM: Double get() = d("epoch_jump_m")
    val epochJumpDeg: Double get() = d("epoch_jump_deg")

    /**
     * The output is valid input for update(), which splits each line on its first '=', so values
     * containing '=' survive the round trip.
     */
    fun toText(): String = m.entries.joinToString("\n") { "${it.key}=${it.value}" }

    fun toJson(): JObj = JObj().also { o ->
        m.forEach { (k, v) -> o.s(k, v) }
    }

    fun update(text: String) {
        text.lines().forEach { line ->
            val l = line.trim()
            if (l.isEmpty() || l.startsWith("#")) return@forEach
            val eq = l.indexOf('=')
            // eq > 0 needs a non-empty key, so "=5" and lines without '=' are ignored; "a=b=c"
            // stores "b=c" under "a".
            if (eq > 0) {
                val k = l.substring(0, eq).trim()
                val v = l.substring(eq + 1).trim()
                // Values are not checked here, so "pose_hz=abc" is stored and poseHz later reads
                // the default 0.
                if (DEFAULTS.containsKey(k)) m[k] = v
            }
        }
    }

    // Persistencia best-effort: un error de prefs se ignora.
    fun save(ctx: Context) {
        // apply() queues the write to disk instead of waiting for it.
        runCatching { ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)
            .edit().putString("text", toText()).apply() }
    }

    companion object {
        // Claves admitidas y sus valores por defecto; update() ignora las demás.
        val DEFAULTS = linkedMapOf(
            "pose_hz" to "0",
            "planes_hz" to "2", "anchors_hz" to "2", "points_hz" to "5",
            "light_hz" to "5",
            "cube_hz" to "1", "depth_hz" to "5", "semantic_hz" to "5",
            "max_points" to "2000", "depth_mode" to "auto", "semantic" to "1",
            "video" to "1", "video_mbps" to "16",
            "main_dir_sign" to "1",
            "camera_config" to "-1",
            "epoch_jump_m" to "0.75", "epoch_jump_deg" to "45",
            "provider_reeval" to "on",
            "objects" to "1",
            "obj_light_gain" to "0.3183",
            "obj_shadow" to "1",
            "obj_ibl" to "arcore",
            "sched" to "auto", "heavy_ms" to "8", "stage_cost_ms" to "",
            "planes_phase" to "-1", "anchors_phase" to "-1", "points_phase" to "-1",
            "light_phase" to "-1", "depth_phase" to "-1", "semantic_phase" to "-1",
        )

        /**
         * The stored text overlays a fresh default map, so keys it lacks keep their defaults, and
         * a failed prefs read leaves only defaults.
         */
        fun load(ctx: Context): Settings = Settings().also { s ->
            runCatching {
                ctx.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("text", null)
                    ?.let(s::update)
            }
        }
    }
}
