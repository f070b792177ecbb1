/*
 * Implements TokenStore over the private SharedPreferences file "auth": three keys hold the
 * session and two hold the pending PKCE pair. Loads return null unless every string key is
 * present, and a missing expires_at reads as 0.
 */
package art.federicomoran.arcapture

import android.content.Context
import android.content.SharedPreferences

/** Persiste la sesion y el PKCE pendiente en SharedPreferences. */
class PrefsTokenStore(ctx: Context) : TokenStore {
    private val prefs: SharedPreferences = ctx.applicationContext.getSharedPreferences("auth", Context.MODE_PRIVATE)

    override fun load(): Tokens? {
        val a = prefs.getString("access", null) ?: return null
        val r = prefs.getString("refresh", null) ?: return null
        return Tokens(a, r, prefs.getLong("expires_at", 0L))
    }

    /**
     * apply() queues the write asynchronously, so a load right after sees the in-memory values.
     */
    override fun save(t: Tokens) {
        prefs.edit().putString("access", t.access).putString("refresh", t.refresh)
            .putLong("expires_at", t.expiresAtMs).apply()
    }

    override fun clear() {
        prefs.edit().remove("access").remove("refresh").remove("expires_at").apply()
    }

    override fun loadPending(): Pending? {
        val v = prefs.getString("pending_verifier", null) ?: return null
        val s = prefs.getString("pending_state", null) ?: return null
        return Pending(v, s)
    }

    override fun savePending(pending: Pending?) {
        // commit() (sincrono)
        val e = prefs.edit()
        // Passing null removes both pending keys instead of storing nulls.
        if (pending == null) e.remove("pending_verifier").remove("pending_state")
        else e.putString("pending_verifier", pending.verifier).putString("pending_state", pending.state)
        // The boolean result of commit is not checked.
        e.commit()
    }
}
