/*
 * Builds a whole grayscale PNG in memory. The public methods lay out raw scanlines, each starting
 * with filter byte 0. encode wraps them in the signature, an IHDR, a single IDAT compressed by
 * Deflater at best speed, and an empty IEND. Every chunk is written as length, type, data, then a
 * CRC-32 over type and data only.
 */
package art.federicomoran.arcapture

import java.io.ByteArrayOutputStream
import java.util.zip.CRC32
import java.util.zip.Deflater

/**
 * Codificador PNG minimo en gris (signature + IHDR + IDAT deflate + IEND, con CRC-32 de
 * java.util.zip).
 */
object Png {
    private val SIG = byteArrayOf(137.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10)

    /** Gris de 16 bits, big-endian (bit depth 16, color type 0). */
    fun gray16(w: Int, h: Int, px: ShortArray): ByteArray {
        // A shorter array throws IllegalArgumentException; extra trailing values are ignored.
        require(px.size >= w * h)
        // Each row takes 1 + 2w bytes, so w=3, h=2 needs 14 bytes.
        val raw = ByteArray((1 + w * 2) * h)
        var o = 0
        for (y in 0 until h) {
            raw[o++] = 0 // filtro: none
            for (x in 0 until w) {
                val v = px[y * w + x].toInt()
                // The high byte goes first. A short of -1 sign-extends, but the shift and
                // truncation still write 0xFF 0xFF, which a reader sees as 65535.
                raw[o++] = (v ushr 8).toByte()
                raw[o++] = v.toByte()
            }
        }
        return encode(w, h, 16, raw)
    }

    /** Gris de 8 bits (bit depth 8, color type 0; valores 0..255). */
    fun gray8(w: Int, h: Int, px: ByteArray): ByteArray {
        require(px.size >= w * h)
        val raw = ByteArray((1 + w) * h)
        var o = 0
        for (y in 0 until h) {
            raw[o++] = 0 // filtro: none
            System.arraycopy(px, y * w, raw, o, w)
            o += w
        }
        return encode(w, h, 8, raw)
    }

    private fun encode(w: Int, h: Int, depth: Int, raw: ByteArray): ByteArray {
        val out = ByteArrayOutputStream(raw.size / 2 + 64)
        out.write(SIG)
        // Bytes 10 to 12 (compression, filter, interlace) stay 0 from array initialisation.
        val ihdr = ByteArray(13)
        putInt(ihdr, 0, w)
        putInt(ihdr, 4, h)
        ihdr[8] = depth.toByte()
        ihdr[9] = 0 // color type: gris
        chunk(out, "IHDR", ihdr)
        val def = Deflater(Deflater.BEST_SPEED)
        def.setInput(raw)
        def.finish()
        val comp = ByteArrayOutputStream(raw.size / 2 + 64)
        val buf = ByteArray(65536)
        // Keeps draining the output until all input is consumed. end() then releases the
        // deflater's native resources.
        while (!def.finished()) comp.write(buf, 0, def.deflate(buf))
        def.end()
        chunk(out, "IDAT", comp.toByteArray())
        chunk(out, "IEND", ByteArray(0))
        return out.toByteArray()
    }

    private fun putInt(b: ByteArray, o: Int, v: Int) {
        b[o] = (v ushr 24).toByte()
        b[o + 1] = (v ushr 16).toByte()
        b[o + 2] = (v ushr 8).toByte()
        b[o + 3] = v.toByte()
    }

    private fun chunk(out: ByteArrayOutputStream, type: String, data: ByteArray) {
        val len = ByteArray(4)
        putInt(len, 0, data.size)
        out.write(len)
        val t = type.toByteArray(Charsets.US_ASCII)
        out.write(t)
        out.write(data)
        val crc = CRC32()
        crc.update(t)
        crc.update(data)
        val c = ByteArray(4)
        // crc.value holds 32 significant bits in a Long, and toInt keeps exactly those bits.
        putInt(c, 0, crc.value.toInt())
        out.write(c)
    }
}
