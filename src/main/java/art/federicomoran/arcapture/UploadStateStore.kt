/*
 * Keeps one upload state per session id in a private preferences file, stored as the enum name. A
 * session that was never written reads as UState.NONE.
 */
package art.federicomoran.arcapture

import android.content.Context
import android.content.SharedPreferences

/** UState por carpeta de sesion, persistido en SharedPreferences. */
class UploadStateStore(ctx: Context) {
    private val prefs: SharedPreferences =
        ctx.applicationContext.getSharedPreferences("upload_state", Context.MODE_PRIVATE)

    fun get(sid: String): UState =
        prefs.getString(sid, null)?.let(UState::valueOf) ?: UState.NONE

    fun set(sid: String, s: UState) {
        prefs.edit().putString(sid, s.name).apply()
    }
}
