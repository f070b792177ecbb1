package art.federicomoran.arcapture

/**
 * Per-stage scheduling input: desired [hz] and measured [costMs].
 */
class StageSpec(val name: String, val hz: Double, val costMs: Double,
                /** Forced phase: deliberate placement; negative ⇒ the heuristic chooses. */
                val forcedPhase: Int = -1)
