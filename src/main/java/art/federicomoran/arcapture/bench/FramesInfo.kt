/*
 * Holds metadata for a frame set and writes it into a JObj for the JSON dump; the nullable id and
 * note are passed to s() as they are.
 */
package art.federicomoran.arcapture.bench

import art.federicomoran.arcapture.JObj

/** Metadatos de los frames (se vuelcan al JSON). */
class FramesInfo(
    val kind: String,
    val id: String?,
    val count: Int,
    val srcW: Int, val srcH: Int,
    val storedW: Int, val storedH: Int,
    val indices: IntArray,
    val note: String? = null,
) {
    /**
     * Keys are snake_case, and indices goes through a() as the whole IntArray.
     */
    fun toJson(): JObj = JObj()
        .s("kind", kind)
        .s("id", id)
        .n("count", count)
        .n("src_w", srcW).n("src_h", srcH)
        .n("stored_w", storedW).n("stored_h", storedH)
        .a("indices", indices)
        .s("note", note)
}
