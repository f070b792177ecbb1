package art.federicomoran.arcapture

/**
 * Política del registro de proveedores: umbrales de muestras y ventanas con los
 * que se juzga el coste, esperas de reintento y streams de co-ejecución.
 */
class ProviderPolicy(
    val minSamples: Int = 20,        // muestras (frames) medidos antes de juzgar un coste
    val badWindows: Int = 3,         // ventanas seguidas p95 > límite → baja
    val retryWindows: Int = 30,      // esperas tras bajada (se duplican por bajada repetida)
    val maxRetryWindows: Int = 600,
    val cooldownWindows: Int = 10,   // entre cambios (anti-flapping)
    val recentSamples: Int = 120,
    val coRun: Set<String> = setOf("depth"),
)
