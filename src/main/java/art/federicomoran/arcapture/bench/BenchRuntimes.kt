/*
 * Picks the runtime for a backend kind: the interpreter for CPU, a compiled runtime for CPU, GPU
 * or NPU, and an exception for unavailable backends.
 */
package art.federicomoran.arcapture.bench

import android.content.Context
import java.io.File

object BenchRuntimes {
    /**
     * The when has no else branch, so any new Kind fails to compile until it gets a branch here.
     */
    fun open(ctx: Context, file: File, model: BenchModel, spec: BackendSpec): InferenceRuntime =
        when (spec.kind) {
            Kind.INTERPRETER_CPU -> InterpreterRuntime(file, model, spec.threads)
            Kind.COMPILED_CPU, Kind.COMPILED_GPU, Kind.COMPILED_NPU -> CompiledRuntime(ctx, file, model, spec)
            Kind.UNAVAILABLE -> throw UnsupportedOperationException(spec.unavailableReason ?: "backend no disponible")
        }
}
