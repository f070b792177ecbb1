package art.federicomoran.arcapture.bench

import android.content.Context
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * CompiledModel via LiteRtCm.
 *
 * CompiledModel tiene input única (writeFloat/writeInt8) y salidas POR INDICE numérico
 * (sin nombres): inputInfo registra la forma esperada y outputInfo el tipo de cada salida.
 */
class CompiledRuntime(ctx: Context, file: File, private val model: BenchModel, spec: BackendSpec) : InferenceRuntime {
    private val cm = LiteRtCm.open(ctx, file.path, spec.kind.accelerator, spec.threads, spec.gpuBackend, spec.fp16 == true)

    override val inputInfo: String = "${model.inputShape} ${model.inputType.json} (esperada; CompiledModel no se pregunta por nombre de entrada, el archivo se verifica por sha256)"

    override val outputInfo: List<String> =
        (0 until cm.outputCount()).map { "salida $it ${if (cm.outputIsFloat(it)) "float" else "int8"}" }

    private var lastOutF: FloatArray? = null
    private var lastOutI: ByteArray? = null

    override fun writeInput(f: FloatArray?, b: ByteArray?) {
        // A float array takes precedence. If both arrays are null, b!! throws.
        if (f != null) cm.writeFloat(f) else cm.writeInt8(b!!)
    }

    override fun run() { cm.run() }

    override fun readOutputs() {
        for (i in 0 until cm.outputCount()) {
            // Every output is read, so output_read times all of them, but only output 0 feeds the
            // checksum.
            if (cm.outputIsFloat(i)) { val a = cm.readFloat(i); if (i == 0) lastOutF = a }
            else { val a = cm.readInt8(i); if (i == 0) lastOutI = a }
        }
    }

    override fun checksum(): Double {
        val f = lastOutF
        if (f != null) {
            // suma de bytes de los primeros 256 floats
            var s = 0.0
            // A sum of bytes does not depend on byte order, so nativeOrder does not change the
            // result.
            val buf = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder())
            // The cap of 256 floats is 1024 bytes, matching the int8 cap below.
            for (i in 0 until f.size.coerceAtMost(256)) {
                buf.clear(); buf.putFloat(f[i])
                for (k in 0 until 4) s += (buf.get(k).toInt() and 0xFF)
            }
            return s
        }
        // The result is NaN when readOutputs has not run yet.
        val b = lastOutI ?: return Double.NaN
        var s = 0.0
        for (i in 0 until b.size.coerceAtMost(1024)) s += (b[i].toInt() and 0xFF)
        return s
    }

    // CompiledModel no reporta el tiempo nativo del run: el runner atribuye todo el roundtrip
    // a run y deja run_overhead en 0.
    override val lastNativeNanos: Long = -1L

    override fun close() { cm.close() }
}
