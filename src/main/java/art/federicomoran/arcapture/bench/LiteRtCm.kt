package art.federicomoran.arcapture.bench

import android.content.Context
import com.google.ai.edge.litert.Accelerator
import com.google.ai.edge.litert.CompiledModel
import com.google.ai.edge.litert.Environment
import com.google.ai.edge.litert.TensorBuffer

/**
 * CompiledModel de LiteRT con una entrada y salidas por indice. Los buffers se crean una vez
 * al abrir y se reusan en cada run.
 */
class LiteRtCm private constructor(private val model: CompiledModel) {
    private val inputs: List<TensorBuffer> = model.createInputBuffers()
    private val outputs: List<TensorBuffer> = model.createOutputBuffers()
    // La API no expone el tipo de una salida sin su nombre: readFloat falla si no es float.
    private val floatOut: List<Boolean> = outputs.map { runCatching { it.readFloat() }.isSuccess }

    fun outputCount(): Int = outputs.size
    fun outputIsFloat(i: Int): Boolean = floatOut[i]
    fun writeFloat(a: FloatArray) = inputs[0].writeFloat(a)
    fun writeInt8(a: ByteArray) = inputs[0].writeInt8(a)
    fun run() = model.run(inputs, outputs)
    fun readFloat(i: Int): FloatArray = outputs[i].readFloat()
    fun readInt8(i: Int): ByteArray = outputs[i].readInt8()

    fun close() {
        for (b in inputs + outputs) b.close()
        model.close()
    }

    companion object {
        /** [accelerator] es el nombre de [Accelerator] ("CPU", "GPU", "NPU"); [gpuBackend] el de GpuOptions.Backend. */
        fun open(ctx: Context, path: String, accelerator: String, threads: Int, gpuBackend: String?, fp16: Boolean): LiteRtCm {
            val acc = Accelerator.valueOf(accelerator)
            val opts = CompiledModel.Options(acc)
            opts.cpuOptions = CompiledModel.CpuOptions(numThreads = threads)
            if (acc == Accelerator.GPU) {
                opts.gpuOptions = CompiledModel.GpuOptions(
                    precision = if (fp16) CompiledModel.GpuOptions.Precision.FP16 else CompiledModel.GpuOptions.Precision.FP32,
                    backend = gpuBackend?.let { CompiledModel.GpuOptions.Backend.valueOf(it) },
                )
            }
            return LiteRtCm(CompiledModel.create(path, opts))
        }

        /** Aceleradores que el entorno de LiteRT reporta en este equipo, por nombre. */
        fun availableAccelerators(ctx: Context): List<String> =
            Environment.create().use { env ->
                env.getAvailableAccelerators().filter { it != Accelerator.NONE }.map { it.name }.sorted()
            }
    }
}
