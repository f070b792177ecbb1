// Stand-in for org.tensorflow.lite.Tensor of org.tensorflow:tensorflow-lite-api:2.16.1 (the TFLite
// runtime is native, device-only): a tensor's type and shape as the model file declares them.
package org.tensorflow.lite

interface Tensor {
    fun dataType(): DataType

    fun numBytes(): Int

    fun shape(): IntArray
}

/** The runtime's tensor: type and shape read from the model file (see ModelFile). */
internal class TensorImpl(private val type: DataType, private val dims: IntArray) : Tensor {
    override fun dataType(): DataType = type

    override fun shape(): IntArray = dims.clone()

    override fun numBytes(): Int = dims.fold(type.byteSize()) { n, d -> n * d }

    override fun toString(): String = "$type${dims.contentToString()}"
}
