// Stand-in for LiteRT's CompiledModel API (com.google.ai.edge.litert:litert 2.x, native and
// device-only; names and types of its Kotlin API): models are read through the org.tensorflow.lite
// stand-in (real input/output tensors from the file) and run on nothing but the host CPU.
package com.google.ai.edge.litert

/** Exception for LiteRT API errors. */
class LiteRtException(val status: Status, message: String) : Exception(message)

/** Status codes for LiteRtException (the ones the stand-in raises). */
enum class Status(val code: Int) {
    ErrorInvalidArgument(1),
    ErrorFileIO(500),
    ErrorCompilation(504),
}
