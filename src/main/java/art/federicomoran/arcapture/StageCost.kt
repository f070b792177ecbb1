package art.federicomoran.arcapture

/**
 * Per-stage cost statistics from measured ms: sample count, p50, p95
 * and an optional per-stage limit.
 */
class StageCost(
    val n: Long,
    val p50: Double,
    val p95: Double,
    /** Per-stage limit, or null when unset. */
    val limitMs: Double?,
)
