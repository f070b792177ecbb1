/*
 * Immutable value pairing access and refresh strings with a millisecond expiry timestamp.
 */
package art.federicomoran.arcapture

data class Tokens(val access: String, val refresh: String, val expiresAtMs: Long)
