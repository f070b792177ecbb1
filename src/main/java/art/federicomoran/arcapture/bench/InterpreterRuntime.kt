/*
 * Runs a TFLite model on CPU through Interpreter with XNNPACK and a set thread count, using direct
 * native-order buffers that init allocates once. Construction checks input tensor 0 against the
 * BenchModel's shape and dtype and throws InputMismatch on any difference. Each round is
 * writeInput, then run, then readOutputs, then checksum. run rewinds every buffer, readOutputs
 * copies each output buffer into a host byte array, and checksum reads those arrays.
 */
package art.federicomoran.arcapture.bench

import org.tensorflow.lite.DataType
import org.tensorflow.lite.Interpreter
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

class InterpreterRuntime(file: File, private val model: BenchModel, threads: Int) : InferenceRuntime {

    private val interp = Interpreter(
        file, Interpreter.Options().setNumThreads(threads).setUseXNNPACK(true)
    )
    override val inputInfo: String
    private val inBuf: ByteBuffer
    override val outputInfo: List<String>
    private val outBufs: List<ByteBuffer>
    private val outHost: List<ByteArray>
    private val outMap: Map<Int, Any>

    init {
        try {
            val input = interp.getInputTensor(0)
            val shape = input.shape().toList()
            val dt = input.dataType()
            val expected = when (model.inputType) {
                InputType.FLOAT32 -> DataType.FLOAT32
                InputType.UINT8 -> DataType.UINT8
                InputType.INT8 -> DataType.INT8
            }
            inputInfo = "$shape $dt"
            if (shape != model.inputShape || dt != expected) {
                throw InputMismatch(
                    "entrada del archivo $shape $dt, esperada ${model.inputShape} $expected"
                )
            }
            // The buffer is sized by the tensor's byte count, so a 1x224x224x3 float32 input takes
            // 150528 * 4 = 602112 bytes.
            inBuf = ByteBuffer.allocateDirect(input.numBytes()).order(ByteOrder.nativeOrder())
            val outs = (0 until interp.outputTensorCount).map { interp.getOutputTensor(it) }
            outputInfo = outs.map { t -> "${t.shape().toList()} ${t.dataType()}" }
            outBufs = outs.map { ByteBuffer.allocateDirect(it.numBytes()).order(ByteOrder.nativeOrder()) }
            outHost = outs.map { ByteArray(it.numBytes()) }
            // Maps each output index to its buffer, which is the form runForMultipleInputsOutputs
            // takes; it is built once and reused on every run.
            outMap = outBufs.withIndex().associate { it.index to it.value }
        } catch (e: Throwable) {
            // Cerrar el Interpreter si la inicialización fracasa.
            interp.close()
            // The error is rethrown after the close, so the caller still sees the original
            // InputMismatch or other failure.
            throw e
        }
    }

    override val lastNativeNanos: Long
        get() = interp.lastNativeInferenceDurationNanoseconds ?: -1L

    override fun writeInput(f: FloatArray?, b: ByteArray?) {
        inBuf.rewind()
        // A float view starts at the buffer's current position, so the rewind above matters for
        // both branches; b!! throws if both arrays are null.
        if (f != null) inBuf.asFloatBuffer().put(f) else inBuf.put(b!!)
    }

    override fun run() {
        // The byte put in writeInput leaves the position at the end, so the buffer is rewound
        // again before the interpreter reads it.
        inBuf.rewind()
        for (ob in outBufs) ob.rewind()
        interp.runForMultipleInputsOutputs(arrayOf(inBuf), outMap)
    }

    override fun readOutputs() {
        for (i in outBufs.indices) {
            outBufs[i].rewind()
            outBufs[i].get(outHost[i])
        }
    }

    override fun checksum(): Double {
        val b = outHost.firstOrNull() ?: return Double.NaN
        var s = 0.0
        // Sums up to 1024 bytes of the first output as unsigned values, so bytes 0xFF and 0x01 add
        // 255 + 1 = 256; with no outputs the result is NaN.
        for (i in 0 until minOf(1024, b.size)) s += b[i].toInt() and 0xFF
        return s
    }

    override fun close() {
        // Errors during close are swallowed.
        try { interp.close() } catch (_: Throwable) {}
    }
}
