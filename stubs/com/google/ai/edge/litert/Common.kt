// Stand-in for LiteRT's CompiledModel API (com.google.ai.edge.litert:litert 2.x, native and
// device-only; names and types of its Kotlin API): models are read through the org.tensorflow.lite
// stand-in (real input/output tensors from the file) and run on nothing but the host CPU.
package com.google.ai.edge.litert

import java.util.concurrent.atomic.AtomicBoolean

/** Hardware accelerators supported by LiteRT. */
enum class Accelerator(val value: Int) {
    NONE(0),
    CPU(1),
    GPU(2),
    NPU(3),
}

/** Base of the types that wrap a native handle: closing twice is harmless, use after close throws. */
abstract class JniHandle internal constructor() : AutoCloseable {
    private val destroyed = AtomicBoolean(false)

    protected fun assertNotDestroyed() {
        check(!destroyed.get()) { "The handle has been destroyed." }
    }

    protected abstract fun destroy()

    final override fun close() {
        if (destroyed.compareAndSet(false, true)) destroy()
    }
}
