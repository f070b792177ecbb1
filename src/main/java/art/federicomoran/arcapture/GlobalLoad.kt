/*
 * Holds a work p95 value, a sample count and a period in milliseconds.
 */
package art.federicomoran.arcapture

class GlobalLoad(
    val workP95: Double,
    val samples: Long,
    val periodMs: Double
)
