/*
 * Describes a linked GLB asset and writes its uri, format, hash and license as JSON.
 */
package art.federicomoran.arcapture

/** Asset linkeado a un paquete. */
class AssetInfo(
    val key: String,
    val uri: String,
    val sha256: String,
    val license: String,
    val info: GlbInfo,
    val bytes: ByteArray,
) {
    val format: String get() = "glb"

    /**
     * Leaves key, info and bytes out.
     */
    fun toJson(): JObj = JObj()
        .s("uri", uri)
        .s("format", format)
        .s("sha256", sha256)
        .s("license", license)
}
