package art.federicomoran.arcapture

import java.io.IOException

/**
 * Sesion contra el ingest por OAuth + PKCE.
 *
 * El refresh se SERIALIZA (`synchronized`): un solo request en vuelo, para no
 * rotar dos veces el refresh token desde hilos distintos.
 */
class AuthClient(
    val config: OAuthConfig,
    private val store: TokenStore,
    private val http: TokenTransport = UrlTokenTransport(),
    private val now: () -> Long = { System.currentTimeMillis() },
) : AccessSource {

    companion object {
        /** Con margen: renovar antes de que se venza. */
        const val MARGIN_MS = 60_000L
    }

    fun loggedIn(): Boolean = store.load() != null

    /**
     * Genera PKCE + state, persiste el pending y devuelve la URL de autorizacion.
     * Lo abre el llamador.
     */
    fun startLogin(): String {
        // Saving replaces any earlier pending login, so only the latest authorize URL can
        // complete.
        val pending = Pending(Pkce.verifier(), Pkce.randomUrlSafe(32))
        store.savePending(pending)
        return OAuthUrls.authorizeUrl(config, Pkce.challenge(pending.verifier), pending.state)
    }

    /**
     * Completa el login con el callback recibido. Devuelve true si se consumio.
     * `false` = la URI no es el callback (sin tocar el pending) o el callback no
     * es nuestro.
     */
    @Synchronized
    @Throws(IOException::class)
    fun completeLogin(uri: String): Boolean {
        // Guard PRIMERO: una URI ajena no consume el pending del login en curso.
        if (!OAuthUrls.isCallback(config, uri)) return false
        val pending = store.loadPending()
        // Pending is cleared before parsing, so a callback is single-use even when it fails.
        store.savePending(null)
        when (val parsed = OAuthUrls.parseCallback(config, uri, pending?.state)) {
            is OAuthUrls.Callback.NotOurs -> return false
            is OAuthUrls.Callback.Failure -> error(parsed.reason)
            is OAuthUrls.Callback.Code -> {
                // Sends the verifier saved by startLogin, which the server checks against the
                // challenge from the authorize URL.
                val tokens = request(listOf(
                    "grant_type" to "authorization_code",
                    "code" to parsed.code,
                    "code_verifier" to pending!!.verifier,
                    "redirect_uri" to config.redirectUri,
                    "client_id" to config.clientId,
                )) ?: error("el plano no acepto el codigo")
                store.save(tokens)
            }
        }
        return true
    }

    /**
     * Token corto vigente, renovando si se acerca al vencimiento. SERIALIZADO
     * (`synchronized`): un unico refresh en vuelo.
     *
     * @throws NeedsLoginException si no hay sesion o el refresh quedo invalido.
     */
    @Synchronized
    @Throws(NeedsLoginException::class, IOException::class)
    override fun freshAccess(): String {
        val current = store.load() ?: throw NeedsLoginException("sin sesion")
        // Renews once fewer than MARGIN_MS remain. For example, with expiry at 100000 ms, any now
        // from 40001 on triggers a refresh.
        return if (current.expiresAtMs - MARGIN_MS < now()) refreshLocked(current).access else current.access
    }

    /**
     * Recupero tras un 401: se renueva (salvo que otro hilo ya lo haya hecho con
     * un token distinto al `stale`, en cuyo caso se toma el nuevo).
     */
    @Synchronized
    @Throws(NeedsLoginException::class, IOException::class)
    override fun refreshAfter401(stale: String?): String {
        val current = store.load() ?: throw NeedsLoginException("sin sesion")
        // Reusing the newer token avoids rotating the refresh token a second time.
        if (stale != null && current.access != stale) return current.access  // otro hilo ya refresco
        return refreshLocked(current).access
    }

    // Callers must hold the monitor. A rejected refresh wipes the stored session, so loggedIn
    // turns false.
    @Throws(NeedsLoginException::class, IOException::class)
    private fun refreshLocked(t: Tokens): Tokens {
        val tokens = request(listOf(
            "grant_type" to "refresh_token",
            "refresh_token" to t.refresh,
            "client_id" to config.clientId,
        ))
        if (tokens == null) {
            store.clear()
            throw NeedsLoginException("la sesion vencio: hay que iniciar sesion de nuevo")
        }
        store.save(tokens)
        return tokens
    }

    fun logout() {
        store.clear()
        // Also discards any pending login's verifier and state.
        store.savePending(null)
    }

    /** Llama al token endpoint. null = respuesta 4xx; lanza IOException en otros errores. */
    @Throws(IOException::class)
    private fun request(fields: List<Pair<String, String>>): Tokens? {
        val url = config.issuer.trimEnd('/') + "/token"
        val (code, body) = http.post(url, OAuthUrls.form(fields))
        // A rejected code or refresh token is not an I/O error, so callers decide between login
        // and failure.
        if (code in 400..499) return null           // refresh/code invalido
        if (code != 200) throw IOException("token endpoint HTTP $code")
        val json = MiniJson.parse(body) as? Map<*, *>
            ?: throw IOException("respuesta del token endpoint ilegible")
        val access = json["access_token"] as? String ?: throw IOException("sin access_token")
        val refresh = json["refresh_token"] as? String ?: throw IOException("sin refresh_token")
        // A missing or non-Double expires_in falls back to 900 s, giving an expiry of now + 900000
        // ms.
        val expiresIn = (json["expires_in"] as? Double)?.toLong() ?: 900L
        return Tokens(access, refresh, now() + expiresIn * 1000)
    }
}
