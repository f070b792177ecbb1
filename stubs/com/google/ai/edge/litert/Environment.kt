// Stand-in for LiteRT's CompiledModel API (com.google.ai.edge.litert:litert 2.x, native and
// device-only; names and types of its Kotlin API): models are read through the org.tensorflow.lite
// stand-in (real input/output tensors from the file) and run on nothing but the host CPU.
package com.google.ai.edge.litert

/** Environment of the LiteRT runtime. */
class Environment private constructor() : JniHandle() {

    /** The stand-in runs models only on the host CPU, so that is the one accelerator it has. */
    private val accelerators = setOf(Accelerator.CPU)

    fun getAvailableAccelerators(): Set<Accelerator> {
        assertNotDestroyed()
        return accelerators
    }

    // nothing native stands behind it here
    override fun destroy() = Unit

    companion object {
        @JvmStatic
        fun create(): Environment = Environment()
    }
}
