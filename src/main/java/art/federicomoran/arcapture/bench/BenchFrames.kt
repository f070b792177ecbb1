package art.federicomoran.arcapture.bench

import java.util.Random

/**
 * Logica pura (sin Bitmap, MediaMetadataRetriever ni Context) de la fuente
 * de cuadros del benchmark.
 */
object BenchFrames {

    /**
     * Equiespacia [n] indices sobre [0, total): el punto medio de cada uno
     * de [n] sectores equidistantes (idx_i = floor((i + 0.5) * total / n)).
     * Si n >= total devuelve todos. Vacio si total o n son <= 0.
     */
    fun equispaced(total: Int, n: Int): IntArray {
        if (total <= 0 || n <= 0) return IntArray(0)
        // The result can be shorter than n here.
        if (n >= total) return IntArray(total) { it }
        return IntArray(n) { i ->
            val idx = ((i + 0.5) * total / n).toInt()
            idx.coerceIn(0, total - 1)
        }
    }

    /**
     * Reescala para que el lado mayor sea [maxSide] conservando el aspecto.
     * Solo reduce: no amplia cuadros que ya caben ni acepta un tope invalido.
     * Al reducir nunca devuelve enteros < 1.
     */
    fun scaledSize(w: Int, h: Int, maxSide: Int): Pair<Int, Int> {
        // Example: 1920x1080 with maxSide 960 gives scale 0.5 and a size of 960x540.
        if (maxSide <= 0 || maxOf(w, h) <= maxSide) return w to h
        val scale = maxSide.toDouble() / maxOf(w, h)
        val nw = kotlin.math.round(w * scale).toInt().coerceAtLeast(1)
        val nh = kotlin.math.round(h * scale).toInt().coerceAtLeast(1)
        return nw to nh
    }

    /**
     * Patron sintetico determinista como ARGB: degradado, cuadricula clara y
     * ruido con semilla FIJA [seed]. Reproducible byte a byte.
     */
    fun syntheticPixels(w: Int, h: Int, seed: Long = 7L): IntArray {
        // Two draws per pixel in row-major order keep the output reproducible. Changing the draw
        // order changes the pixels.
        val rng = Random(seed)
        val out = IntArray(w * h)
        var i = 0
        for (y in 0 until h) {
            for (x in 0 until w) {
                // Adds 40 to green on alternating 32-pixel squares.
                val grid = if (((x / 32) + (y / 32)) % 2 == 0) 40 else 0
                // maxOf(1, w - 1) avoids division by zero when w is 1.
                val r = ((x * 255) / maxOf(1, w - 1) + rng.nextInt(16)).coerceIn(0, 255)
                val g = ((y * 255) / maxOf(1, h - 1) + grid).coerceIn(0, 255)
                val b = ((255 - (x * 255) / maxOf(1, w - 1)) + rng.nextInt(16)).coerceIn(0, 255)
                out[i++] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
            }
        }
        return out
    }
}
