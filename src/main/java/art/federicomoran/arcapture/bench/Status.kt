package art.federicomoran.arcapture.bench

import java.util.Locale

/**
 * Status canónicos de una celda del bench.
 */
object Status {
    const val OK = "ok"
    const val UNSUPPORTED_OP = "unsupported_op"
    const val DELEGATE_ERROR = "delegate_error"
    const val UNAVAILABLE = "unavailable"
    const val INIT_ERROR = "init_error"
    const val RUN_ERROR = "run_error"
    const val INPUT_MISMATCH = "input_mismatch"
    const val MODEL_MISSING = "model_missing"
    const val CANCELLED = "cancelled"
    const val SKIPPED_CRASH = "skipped_crash"

    /**
     * Clasifica el status por SUBSTRING del mensaje de la excepción más el nombre de clase `cls`.
     *
     * `phase` desempata lo genérico: en "init" los errores de acelerador/compilación son delegate-error.
     */
    fun classify(phase: String, cls: String, msg: String?): String {
        // Message and class name are lowercased with Locale.ROOT so matching ignores case and
        // device locale; a null message matches on the class name alone.
        val text = ((msg ?: "") + " " + cls).lowercase(Locale.ROOT)
        // Acelerador no disponible: se evalúa antes que 'unsupported op'.
        if (text.contains("unavailableaccelerator")) return UNAVAILABLE
        // custom-op no resuelto / op no soportado.
        if (text.contains("custom op") || text.contains("unresolved custom") ||
            text.contains("unsupported op") || text.contains("op not supported") ||
            text.contains("convolution2dtransposebias")) return UNSUPPORTED_OP
        // Fase de init con error de acelerador/compilación → delegation-error.
        if (phase == "init" && (text.contains("delegate") || text.contains("gpu") ||
            text.contains("opencl") || text.contains("opengl") || text.contains("accelerator") ||
            text.contains("npu") || text.contains("compil"))) return DELEGATE_ERROR
        // In the init phase, every error not matched above ends here, so the check below only
        // applies to other phases.
        if (phase == "init") return INIT_ERROR
        // Outside init, only these three words count; "npu" or "compil" fall through to RUN_ERROR.
        // Checks run in order and the first match wins.
        if (text.contains("delegate") || text.contains("gpu") || text.contains("opencl")) {
            return DELEGATE_ERROR
        }
        return RUN_ERROR
    }
}
