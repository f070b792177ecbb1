// Stand-in for LiteRT's CompiledModel API (com.google.ai.edge.litert:litert 2.x, native and
// device-only; names and types of its Kotlin API): models are read through the org.tensorflow.lite
// stand-in (real input/output tensors from the file) and run on nothing but the host CPU.
package com.google.ai.edge.litert

import org.tensorflow.lite.Interpreter
import java.io.File

/** A compiled LiteRT model. */
class CompiledModel private constructor(private val interpreter: Interpreter) : JniHandle() {

    /** Options for CPU acceleration. */
    data class CpuOptions(val numThreads: Int? = null)

    /** Options for GPU acceleration. */
    data class GpuOptions(val precision: Precision? = null, val backend: Backend? = null) {
        enum class Precision(val value: Int) { DEFAULT(0), FP16(1), FP32(2), FP16_WITH_FP32_ACCUM(3) }

        enum class Backend(val value: Int) { AUTOMATIC(0), OPENCL(1), WEBGPU(2), OPENGL(3) }
    }

    /** Hardware acceleration for compiling a model. */
    class Options(internal val accelerators: Set<Accelerator>) {
        constructor(vararg accelerators: Accelerator) : this(setOf(*accelerators))

        var cpuOptions: CpuOptions? = null
        var gpuOptions: GpuOptions? = null
    }

    @Throws(LiteRtException::class)
    fun createInputBuffers(): List<TensorBuffer> {
        assertNotDestroyed()
        return (0 until interpreter.inputTensorCount).map { interpreter.getInputTensor(it) }
            .map { TensorBuffer(it.dataType(), it.numBytes()) }
    }

    @Throws(LiteRtException::class)
    fun createOutputBuffers(): List<TensorBuffer> {
        assertNotDestroyed()
        return (0 until interpreter.outputTensorCount).map { interpreter.getOutputTensor(it) }
            .map { TensorBuffer(it.dataType(), it.numBytes()) }
    }

    @Throws(LiteRtException::class)
    fun run(inputs: List<TensorBuffer>, outputs: List<TensorBuffer>) {
        assertNotDestroyed()
        val outs = HashMap<Int, Any>()
        outputs.forEachIndexed { i, b -> b.buffer.clear(); outs[i] = b.buffer }
        try {
            interpreter.runForMultipleInputsOutputs(inputs.map { it.buffer.clear() as Any }.toTypedArray(), outs)
        } catch (e: IllegalArgumentException) {
            throw LiteRtException(Status.ErrorInvalidArgument, e.message ?: "run failed")
        }
    }

    override fun destroy() {
        interpreter.close()
    }

    companion object {
        /** Compiles the model at [filePath] for the first of the [options]' accelerators the environment has. */
        @Throws(LiteRtException::class)
        @JvmStatic
        fun create(filePath: String, options: Options): CompiledModel {
            Environment.create().use { env ->
                val available = env.getAvailableAccelerators()
                if (options.accelerators.none { it in available }) {
                    throw LiteRtException(
                        Status.ErrorCompilation,
                        "accelerator ${options.accelerators} is not available (available: $available)",
                    )
                }
            }
            val threads = options.cpuOptions?.numThreads ?: -1
            return try {
                CompiledModel(Interpreter(File(filePath), Interpreter.Options().setNumThreads(threads)))
            } catch (e: IllegalArgumentException) {
                throw LiteRtException(Status.ErrorFileIO, e.message ?: "cannot load $filePath")
            }
        }
    }
}
