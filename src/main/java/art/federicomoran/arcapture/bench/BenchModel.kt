/*
 * Describes one benchmark model: its download source and checksum, its input tensor size and
 * element type, and its normalization, and serializes it through chained JObj setters.
 */
package art.federicomoran.arcapture.bench

import art.federicomoran.arcapture.JObj
import java.util.Locale

/** Modelo del benchmark y su descripcion en JSON. */
data class BenchModel(
    val id: String,
    val name: String,
    val file: String,
    val url: String,
    val sha256: String,
    val sizeBytes: Long,
    val inputW: Int,
    val inputH: Int,
    val inputType: InputType,
    /** Normalización documentada: (x - mean) / std sobre canales NHWC RGB.
     *  Solo se documenta para entradas FLOAT32. */
    val mean: Float = 0f,
    val std: Float = 255f,
    val note: String = "",
) {
    /**
     * Batch 1 in NHWC with 3 channels, so 224x224 gives [1, 224, 224, 3].
     */
    val inputShape: List<Int> get() = listOf(1, inputH, inputW, 3)
    /**
     * With inputW and inputH of 224 and 4 bytes per value this is 224*224*3*4 = 602,112.
     */
    val inputBytes: Int get() = inputW * inputH * 3 * inputType.bytesPerValue

    /**
     * Locale.ROOT keeps decimal points, so the defaults give "(x-0.0)/255.0"; any non-FLOAT32 type
     * writes "none".
     */
    fun toJson(): JObj = JObj()
        .s("id", id)
        .s("name", name)
        .s("file", file)
        .s("url", url)
        .s("sha256", sha256)
        .n("size_bytes", sizeBytes)
        .a("input_shape", inputShape.toIntArray())
        .s("input_type", inputType.json)
        .s(
            "normalization",
            if (inputType == InputType.FLOAT32) "(x-%s)/%s".format(Locale.ROOT, mean, std)
            else "none",
        )
        .s("resize", "stretch")
        .s("channels", "RGB")
        .s("note", note)
}
