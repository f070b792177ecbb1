// Stand-in for org.tensorflow.lite.Interpreter of org.tensorflow:tensorflow-lite:2.16.1 (the TFLite
// runtime is native, device-only). It reads the model file's real input and output tensors (shape,
// type) and runs nothing on a device: a run checks the inputs against the model and fills each
// output with the first input's bytes in order, repeated to the output's size (what a RESHAPE
// does; the model's operators are not computed). Its "native" time is that copy's duration.
package org.tensorflow.lite

import java.io.File
import java.nio.ByteBuffer

class Interpreter(modelFile: File, options: Options) : AutoCloseable {
    private var model: ModelFile? = ModelFile(ByteBuffer.wrap(modelFile.readBytes()))

    val inputTensorCount: Int get() = open().inputs.size

    val outputTensorCount: Int get() = open().outputs.size

    /** Duration of the last run in nanoseconds, null before the first one. */
    var lastNativeInferenceDurationNanoseconds: Long? = null
        private set

    fun getInputTensor(inputIndex: Int): Tensor = pick(open().inputs, inputIndex, "input")

    fun getOutputTensor(outputIndex: Int): Tensor = pick(open().outputs, outputIndex, "output")

    fun runForMultipleInputsOutputs(inputs: Array<Any>, outputs: Map<Int, Any?>) {
        val m = open()
        require(inputs.size == m.inputs.size) { "Wrong number of inputs: ${inputs.size}, model has ${m.inputs.size}" }
        for ((i, o) in inputs.withIndex()) {
            val need = m.inputs[i].numBytes()
            val got = buffer(o).remaining()
            require(got == need) {
                "Cannot copy to a TensorFlowLite tensor (input $i) with $need bytes from a Java Buffer with $got bytes."
            }
        }
        val t0 = System.nanoTime()
        val src = ByteArray(buffer(inputs[0]).remaining()).also { buffer(inputs[0]).duplicate().get(it) }
        for ((k, o) in outputs) {
            val out = buffer(o)
            val n = pick(m.outputs, k, "output").numBytes()
            require(out.remaining() >= n) {
                "Cannot copy from a TensorFlowLite tensor (output $k) with $n bytes to a Java Buffer with ${out.remaining()} bytes."
            }
            for (j in 0 until n) out.put(if (src.isEmpty()) 0 else src[j % src.size])
        }
        lastNativeInferenceDurationNanoseconds = System.nanoTime() - t0
    }

    override fun close() { model = null }

    private fun open(): ModelFile =
        model ?: throw IllegalStateException("Internal error: The Interpreter has already been closed.")

    private fun pick(list: List<Tensor>, i: Int, what: String): Tensor {
        require(i in list.indices) { "Invalid $what Tensor index: $i" }
        return list[i]
    }

    private fun buffer(o: Any?): ByteBuffer = o as? ByteBuffer
        ?: throw IllegalArgumentException("DataType error: the stand-in takes ByteBuffer, got ${o?.javaClass?.name}")

    class Options {
        internal var numThreads = -1
        internal var useXNNPACK = true

        fun setNumThreads(numThreads: Int): Options { this.numThreads = numThreads; return this }

        fun setUseXNNPACK(useXNNPACK: Boolean): Options { this.useXNNPACK = useXNNPACK; return this }
    }
}
