package art.federicomoran.arcapture

import android.media.Image

/** Plano 0 de [image] copiado fila por fila a un buffer sin relleno: width * pixelStride bytes por fila. */
fun packPlane(image: Image): ByteArray {
    val plane = image.planes[0]
    val buf = plane.buffer.duplicate()
    val rowBytes = image.width * plane.pixelStride
    val out = ByteArray(rowBytes * image.height)
    val start = buf.position()
    for (r in 0 until image.height) {
        buf.position(start + r * plane.rowStride)
        buf.get(out, r * rowBytes, rowBytes)
    }
    return out
}
