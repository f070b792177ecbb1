package art.federicomoran.arcapture

/**
 * Foto consistente del estado de provisión. [running]: TODOS los proveedores que
 * deben alimentarse por flujo (uno salvo co-ejecución); flujos sin entrada los
 * cubre el servidor (covered_by al serializar). [primary] = primer elemento.
 */
class ProviderSnapshot(val running: Map<String, List<String>>) {
    /**
     * With co-run, the first id is the highest-quality candidate.
     */
    fun primary(stream: String): String? = running[stream]?.firstOrNull()

    /**
     * Missing key and empty list both mean server-covered.
     */
    fun runs(stream: String): Boolean = !running[stream].isNullOrEmpty()

    fun runs(stream: String, id: String): Boolean = running[stream]?.contains(id) == true

    companion object {
        /**
         * Published before the first build.
         */
        val EMPTY = ProviderSnapshot(emptyMap())
    }
}
