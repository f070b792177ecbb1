// Stand-in for LiteRT's CompiledModel API (com.google.ai.edge.litert:litert 2.x, native and
// device-only; names and types of its Kotlin API): models are read through the org.tensorflow.lite
// stand-in (real input/output tensors from the file) and run on nothing but the host CPU.
package com.google.ai.edge.litert

import org.tensorflow.lite.DataType
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** TensorBuffer: host memory of one tensor, typed by the model's tensor. */
class TensorBuffer internal constructor(internal val type: DataType, size: Int) : JniHandle() {
    internal val buffer: ByteBuffer = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder())

    @Throws(LiteRtException::class)
    fun writeFloat(data: FloatArray) {
        expect(type == DataType.FLOAT32, data.size * 4, "float")
        buffer.clear()
        buffer.asFloatBuffer().put(data)
    }

    @Throws(LiteRtException::class)
    fun writeInt8(data: ByteArray) {
        expect(type.byteSize() == 1, data.size, "int8")
        buffer.clear()
        buffer.put(data)
    }

    @Throws(LiteRtException::class)
    fun readFloat(): FloatArray {
        expect(type == DataType.FLOAT32, buffer.capacity(), "float")
        val out = FloatArray(buffer.capacity() / 4)
        buffer.clear()
        buffer.asFloatBuffer().get(out)
        return out
    }

    @Throws(LiteRtException::class)
    fun readInt8(): ByteArray {
        expect(type.byteSize() == 1, buffer.capacity(), "int8")
        val out = ByteArray(buffer.capacity())
        buffer.clear()
        buffer.get(out)
        return out
    }

    private fun expect(typeOk: Boolean, bytes: Int, what: String) {
        assertNotDestroyed()
        if (!typeOk) throw LiteRtException(Status.ErrorInvalidArgument, "tensor of type $type read or written as $what")
        if (bytes != buffer.capacity()) {
            throw LiteRtException(Status.ErrorInvalidArgument, "$bytes bytes for a tensor buffer of ${buffer.capacity()} bytes")
        }
    }

    // nothing native stands behind it here
    override fun destroy() = Unit
}
