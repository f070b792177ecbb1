/*
 * Holds one lazily built AuthClient shared by every caller in the process.
 */
package art.federicomoran.arcapture

import android.content.Context

object AppAuth {
    const val INGEST = "https://ingest.example"

    @Volatile private var client: AuthClient? = null

    fun get(ctx: Context): AuthClient {
        client?.let { return it }
        synchronized(this) {
            // Checked again under the lock so racing threads never build two clients.
            client?.let { return it }
            val built = AuthClient(OAuthConfig(), PrefsTokenStore(ctx))
            client = built
            return built
        }
    }
}
