package art.federicomoran.arcapture.bench

/** Convierte píxeles ARGB ya resizados al input RGB normalizado o a bytes RGB. */
internal object PixelConvert {
    /**
     * out must hold three values per pixel; with mean 127.5 and std 127.5, 255 maps to 1.0.
     */
    fun toFloat(px: IntArray, out: FloatArray, mean: Float, std: Float) {
        // normalized = (canal - mean) / std
        val inv = 1f / std
        var o = 0
        for (c in px) {
            // Red from bits 16-23, green 8-15, blue 0-7; alpha is dropped.
            out[o++] = (((c shr 16) and 0xFF) - mean) * inv
            out[o++] = (((c shr 8) and 0xFF) - mean) * inv
            out[o++] = ((c and 0xFF) - mean) * inv
        }
    }

    fun toBytes(px: IntArray, out: ByteArray, signed: Boolean) {
        // Bytes RGB en row-major; con signed se desplazan 128 para int8.
        val off = if (signed) 128 else 0
        var o = 0
        for (c in px) {
            // For int8, 200 becomes 72 and 0 becomes -128.
            out[o++] = (((c shr 16) and 0xFF) - off).toByte()
            out[o++] = (((c shr 8) and 0xFF) - off).toByte()
            out[o++] = ((c and 0xFF) - off).toByte()
        }
    }
}
