/*
 * Pairs a PKCE verifier with its state value while authorization is pending.
 */
package art.federicomoran.arcapture

data class Pending(val verifier: String, val state: String)
