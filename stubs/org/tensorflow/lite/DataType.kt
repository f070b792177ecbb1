// Stand-in for org.tensorflow.lite.DataType of org.tensorflow:tensorflow-lite-api:2.16.1 (the
// TFLite runtime is native, device-only): the element types of a model's tensors.
package org.tensorflow.lite

enum class DataType(private val size: Int) {
    FLOAT32(4), INT32(4), UINT8(1), INT64(8), STRING(-1), BOOL(1), INT16(2), INT8(1);

    /** Bytes per element; -1 for STRING, whose elements have no fixed size. */
    fun byteSize(): Int = size
}
