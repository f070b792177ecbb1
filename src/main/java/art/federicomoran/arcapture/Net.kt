package art.federicomoran.arcapture

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/** Permiso de red para subir. */
object Net {
    /** Hay red conectada; con [wifiOnly], ademas Wi-Fi o no medida. */
    fun allowed(ctx: Context, wifiOnly: Boolean): Boolean {
        val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return false
        val caps = cm.getNetworkCapabilities(cm.activeNetwork ?: return false) ?: return false
        return !wifiOnly || caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
    }
}
