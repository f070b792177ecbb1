package art.federicomoran.arcapture

/** Cliente OAuth de la app: emisor (ingest), client id publico y redirect del esquema propio. */
data class OAuthConfig(
    val issuer: String = AppAuth.INGEST,
    val clientId: String = "arcapture-android",
    val redirectUri: String = "arcapture://oauth/callback",
)
