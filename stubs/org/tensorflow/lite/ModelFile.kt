// Stand-in for the TFLite runtime's model loader (native, device-only): reads the model file's real
// flatbuffer (schema.fbs: Model.subgraphs[0].tensors, inputs, outputs) to get the input and output
// tensors' shape and type. No operator is read or run.
package org.tensorflow.lite

import java.nio.ByteBuffer
import java.nio.ByteOrder

internal class ModelFile(bytes: ByteBuffer) {
    val inputs = ArrayList<Tensor>()
    val outputs = ArrayList<Tensor>()
    private val b: ByteBuffer = bytes.duplicate().order(ByteOrder.LITTLE_ENDIAN)

    init {
        require(b.limit() >= 8 && (4 until 8).map { b.get(it).toInt().toChar() }.joinToString("") == "TFL3") {
            "The model is not a valid Flatbuffer buffer (no TFL3 identifier)"
        }
        val subgraphs = vector(field(b.getInt(0), 2))
        require(subgraphs != 0 && b.getInt(subgraphs) > 0) { "The model has no subgraph" }
        val sg = table(subgraphs, 0)
        val tensors = vector(field(sg, 0))
        for (i in ints(field(sg, 1))) inputs += tensor(table(tensors, i))
        for (i in ints(field(sg, 2))) outputs += tensor(table(tensors, i))
    }

    private fun tensor(t: Int): Tensor {
        val typeAt = field(t, 1)
        return TensorImpl(dataType(if (typeAt == 0) 0 else b.get(typeAt).toInt()), ints(field(t, 0)))
    }

    /** TensorType of schema.fbs to DataType. */
    private fun dataType(code: Int): DataType = when (code) {
        0 -> DataType.FLOAT32
        2 -> DataType.INT32
        3 -> DataType.UINT8
        4 -> DataType.INT64
        5 -> DataType.STRING
        6 -> DataType.BOOL
        7 -> DataType.INT16
        9 -> DataType.INT8
        else -> throw IllegalArgumentException("DataType error: TensorType $code is not supported")
    }

    /** Absolute position of field [id] of the table at [table], or 0 when absent. */
    private fun field(table: Int, id: Int): Int {
        val vt = table - b.getInt(table)
        val at = 4 + 2 * id
        if (at >= (b.getShort(vt).toInt() and 0xFFFF)) return 0
        val off = b.getShort(vt + at).toInt() and 0xFFFF
        return if (off == 0) 0 else table + off
    }

    /** The vector an offset field points at (its length word), or 0 when the field is absent. */
    private fun vector(fieldAt: Int): Int = if (fieldAt == 0) 0 else fieldAt + b.getInt(fieldAt)

    private fun table(vec: Int, i: Int): Int {
        require(i in 0 until b.getInt(vec)) { "tensor index $i out of range" }
        val at = vec + 4 + 4 * i
        return at + b.getInt(at)
    }

    private fun ints(fieldAt: Int): IntArray {
        val vec = vector(fieldAt)
        if (vec == 0) return IntArray(0)
        return IntArray(b.getInt(vec)) { b.getInt(vec + 4 + 4 * it) }
    }
}
