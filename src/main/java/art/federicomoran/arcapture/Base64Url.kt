/*
 * Encodes bytes as unpadded base64url: each three-byte group yields four characters, and a one- or
 * two-byte tail yields two or three.
 */
package art.federicomoran.arcapture

/** base64url SIN padding (RFC 4648). */
object Base64Url {
    private const val A = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_"

    fun encode(b: ByteArray): String {
        // Exact output length ceil(4n/3): 5 bytes give 7 characters.
        val sb = StringBuilder((b.size * 4 + 2) / 3)
        var i = 0
        while (i + 2 < b.size) {
            // Packs three bytes into 24 bits, read out as four 6-bit indices.
            val n = ((b[i].toInt() and 0xff) shl 16) or
                    ((b[i + 1].toInt() and 0xff) shl 8) or
                    (b[i + 2].toInt() and 0xff)
            sb.append(A[(n shr 18) and 63]).append(A[(n shr 12) and 63])
                .append(A[(n shr 6) and 63]).append(A[n and 63])
            i += 3
        }
        val rem = b.size - i
        // A lone byte fills 8 of the 12 emitted bits, and the rest are zero.
        if (rem == 1) {
            val n = (b[i].toInt() and 0xff) shl 16
            sb.append(A[(n shr 18) and 63]).append(A[(n shr 12) and 63])
        } else if (rem == 2) {
            val n = ((b[i].toInt() and 0xff) shl 16) or ((b[i + 1].toInt() and 0xff) shl 8)
            sb.append(A[(n shr 18) and 63]).append(A[(n shr 12) and 63]).append(A[(n shr 6) and 63])
        }
        return sb.toString()
    }
}
