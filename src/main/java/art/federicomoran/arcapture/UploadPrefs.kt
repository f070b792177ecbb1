package art.federicomoran.arcapture

import android.content.Context
import android.content.SharedPreferences

/** Preferencia de red de subida, en SharedPreferences propias. */
object UploadPrefs {
    private fun sp(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences("upload", Context.MODE_PRIVATE)

    /** Por defecto SOLO Wi-Fi. */
    fun wifiOnly(ctx: Context): Boolean = sp(ctx).getBoolean("wifi_only", true)

    fun setWifiOnly(ctx: Context, v: Boolean) {
        // apply() writes to disk asynchronously; reads in this process see the value at once.
        sp(ctx).edit().putBoolean("wifi_only", v).apply()
    }
}
