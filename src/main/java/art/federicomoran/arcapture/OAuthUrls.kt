/*
 * Builds the authorization URL for the authorization-code flow with PKCE and reads the redirect
 * that comes back. authorizeUrl and any token request body share form, which percent-encodes every
 * key and value as UTF-8. parseCallback checks in a fixed order: the redirect URI, then the state,
 * and only then error or code. The result is one of the three Callback cases.
 */
package art.federicomoran.arcapture

import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder

/** URLs del flujo authorization code + PKCE: autorizacion, callback y cuerpo de formulario. */
object OAuthUrls {

    sealed class Callback {
        /** Sin state o con uno que no es el del login pendiente. */
        object NotOurs : Callback()
        data class Failure(val reason: String) : Callback()
        data class Code(val code: String) : Callback()
    }

    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    fun form(fields: List<Pair<String, String>>): String =
        fields.joinToString("&") { (k, v) -> enc(k) + "=" + enc(v) }

    fun authorizeUrl(config: OAuthConfig, challenge: String, state: String): String =
        config.issuer.trimEnd('/') + "/authorize?" + form(listOf(
            "response_type" to "code",
            "client_id" to config.clientId,
            "redirect_uri" to config.redirectUri,
            "code_challenge" to challenge,
            "code_challenge_method" to "S256",
            "state" to state,
        ))

    /** La URI es nuestro redirect (mismo esquema, host y ruta; la query aparte). */
    fun isCallback(config: OAuthConfig, uri: String): Boolean = uri.substringBefore('?') == config.redirectUri

    fun parseCallback(config: OAuthConfig, uri: String, expectedState: String?): Callback {
        if (!isCallback(config, uri)) return Callback.NotOurs
        val q = query(uri)
        val state = q["state"]
        // A missing state, or one that differs from expectedState (including when expectedState is
        // null), counts as someone else's redirect rather than an error.
        if (state == null || state != expectedState) return Callback.NotOurs
        // An error takes priority over a code. With a description the reason reads like
        // "access_denied: user cancelled".
        q["error"]?.let { return Callback.Failure(q["error_description"]?.let { d -> "$it: $d" } ?: it) }
        return q["code"]?.let { Callback.Code(it) } ?: Callback.Failure("callback sin code")
    }

    private fun query(uri: String): Map<String, String> =
        (URI(uri).rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
}
