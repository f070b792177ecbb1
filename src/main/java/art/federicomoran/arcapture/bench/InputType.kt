package art.federicomoran.arcapture.bench

/** Tipo de entrada del modelo. */
enum class InputType(val json: String, val bytesPerValue: Int) {
    /**
     * bytesPerValue is the element size: a 224x224x3 FLOAT32 input takes 602112 bytes.
     */
    FLOAT32("float32", 4), UINT8("uint8", 1), INT8("int8", 1)
}
