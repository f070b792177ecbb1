/*
 * Produces PKCE values from one shared SecureRandom: a verifier of 64 random bytes in base64url,
 * and its S256 challenge, the base64url SHA-256 of the verifier's ASCII bytes.
 */
package art.federicomoran.arcapture

import java.security.MessageDigest
import java.security.SecureRandom

object Pkce {
    private val rnd = SecureRandom()
    fun randomUrlSafe(bytes: Int): String =
        ByteArray(bytes).also(rnd::nextBytes).let(Base64Url::encode)

    /** verifier PKCE (RFC 7636): 64 bytes aleatorios en base64url. */
    fun verifier(): String = randomUrlSafe(64)

    /** challenge = base64url(sha256(verifier)), S256. */
    fun challenge(verifier: String): String =
        Base64Url.encode(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))
}
