package art.federicomoran.arcapture

/**
 * Vista del coste que expone el [Budget]. Las dos lecturas tienen ORIGENES distintos y NO se
 * mezclan: [recent] son las ultimas muestras de la etapa; [total] es lo ACUMULADO de la sesion.
 */
class BudgetCosts(private val budget: Budget) : CostView {
    override fun total(stage: String): StageCost? {
        // Only the map lookup runs under the Budget monitor; Stat reads happen outside it. Returns
        // null when the stage was never recorded or has no samples.
        val s = synchronized(budget) { budget.stages[stage] } ?: return null
        return if (s.count() == 0L) null
        else StageCost(s.count(), s.pAll(0.5), s.pAll(0.95), budget.limitMs(stage))
    }

    override fun recent(stage: String, last: Int): StageCost? {
        val s = synchronized(budget) { budget.stages[stage] } ?: return null
        // Percentiles come only from the last samples, but n is still the session-wide count.
        val muestras = s.lastN(last)
        return if (muestras.isEmpty()) null
        else StageCost(s.count(), Stat.percentile(muestras, 0.5),
            Stat.percentile(muestras, 0.95), budget.limitMs(stage))
    }

    override fun dropped(stream: String): Long =
        synchronized(budget) { budget.dropped[stream]?.get() ?: 0L }
}
