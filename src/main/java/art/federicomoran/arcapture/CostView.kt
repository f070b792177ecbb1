package art.federicomoran.arcapture

/** Lectura de costos por etapa y descartes por stream (la implementa [BudgetCosts]). */
interface CostView {
    /** Lo acumulado de la sesión; null sin muestras. */
    fun total(stage: String): StageCost?
    /** Las últimas [last] muestras; null sin muestras. */
    fun recent(stage: String, last: Int): StageCost?
    fun dropped(stream: String): Long
}
