/*
 * Each backend kind pairs an API name with an accelerator; UNAVAILABLE uses dashes for both.
 */
package art.federicomoran.arcapture.bench

/** Clase de backend que ejecuta. */
enum class Kind(val api: String, val accelerator: String) {
    INTERPRETER_CPU("Interpreter", "CPU"),
    COMPILED_CPU("CompiledModel", "CPU"),
    COMPILED_GPU("CompiledModel", "GPU"),
    COMPILED_NPU("CompiledModel", "NPU"),
    UNAVAILABLE("-", "-"),
}
