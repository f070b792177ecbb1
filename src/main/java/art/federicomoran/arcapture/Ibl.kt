package art.federicomoran.arcapture

import android.util.Half
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Cubemaps para las reflexiones (IBL) del renderer de objetos. Caras en el orden de
 * OpenGL/Filament (+X, -X, +Y, -Y, +Z, -Z), que es también el de ARCore; cada cara n x n
 * texels RGB float, fila 0 arriba.
 */
object Ibl {
    class Cube(val n: Int, val faces: List<FloatArray>)

    /** Dirección unitaria del centro del texel (i, j) de la cara f (convención de cubemaps de GL). */
    private fun dir(f: Int, n: Int, i: Int, j: Int): DoubleArray {
        val s = (2.0 * (i + 0.5) / n) - 1.0
        val t = (2.0 * (j + 0.5) / n) - 1.0
        val d = when (f) {
            0 -> doubleArrayOf(1.0, -t, -s)
            1 -> doubleArrayOf(-1.0, -t, s)
            2 -> doubleArrayOf(s, 1.0, t)
            3 -> doubleArrayOf(s, -1.0, -t)
            4 -> doubleArrayOf(s, -t, 1.0)
            else -> doubleArrayOf(-s, -t, -1.0)
        }
        val l = sqrt(d[0] * d[0] + d[1] * d[1] + d[2] * d[2])
        return doubleArrayOf(d[0] / l, d[1] / l, d[2] / l)
    }

    /** Las 6 caras de ARCore (RGBA half float, 8 bytes por texel, una tras otra) a RGB float. */
    fun fromArcoreCube(pack: ByteArray, size: Int): Cube {
        require(pack.size >= 6 * size * size * 8) { "cubemap de ${pack.size} bytes para caras de $size" }
        val bb = ByteBuffer.wrap(pack).order(ByteOrder.LITTLE_ENDIAN)
        val faces = List(6) { f ->
            FloatArray(size * size * 3) { k ->
                val texel = k / 3
                Half.toFloat(bb.getShort((f * size * size + texel) * 8 + (k % 3) * 2))
            }
        }
        return Cube(size, faces)
    }

    /** Cubemap n x n evaluando los SH (27 floats, RGB por coeficiente) en la dirección de cada texel. */
    fun fromSh(sh: FloatArray, n: Int): Cube {
        val ch = Array(3) { c -> DoubleArray(Sh.N) { sh[it * 3 + c].toDouble() } }
        val faces = List(6) { f ->
            val out = FloatArray(n * n * 3)
            for (j in 0 until n) for (i in 0 until n) {
                val d = dir(f, n, i, j)
                // La radiancia no baja de 0 aunque los SH truncados den negativo.
                for (c in 0..2) out[(j * n + i) * 3 + c] = max(0.0, Sh.eval(ch[c], d)).toFloat()
            }
            out
        }
        return Cube(n, faces)
    }

    /**
     * Cadena de mips para las reflexiones: el nivel 0 es la raíz; cada nivel siguiente mide la
     * mitad (hasta 1x1) y filtra la raíz (reducida a 16 como mucho) con un lóbulo coseno^p cuya
     * potencia baja con la rugosidad (k / (niveles - 1)), así que cada nivel es más borroso.
     */
    fun prefilter(root: Cube): List<Cube> {
        var levels = 1
        while (root.n shr levels > 0) levels++
        var src = root
        while (src.n > 16) src = downsample(src)
        return List(levels) { k ->
            if (k == 0) root else {
                val a = (k.toDouble() / (levels - 1)).let { it * it }
                convolve(src, root.n shr k, max(0.0, 2.0 / (a * a) - 2.0))
            }
        }
    }

    // Promedio 2x2 de cada cara.
    private fun downsample(c: Cube): Cube {
        val m = c.n / 2
        return Cube(m, c.faces.map { f ->
            FloatArray(m * m * 3) { k ->
                val x = (k / 3) % m; val y = (k / 3) / m; val ch = k % 3
                (f[((2 * y) * c.n + 2 * x) * 3 + ch] + f[((2 * y) * c.n + 2 * x + 1) * 3 + ch] +
                    f[((2 * y + 1) * c.n + 2 * x) * 3 + ch] + f[((2 * y + 1) * c.n + 2 * x + 1) * 3 + ch]) / 4f
            }
        })
    }

    // Cada texel m x m: media de los texels de c pesada por max(0, cos)^p y su ángulo sólido.
    private fun convolve(c: Cube, m: Int, p: Double): Cube {
        val n = c.n
        val dirs = Array(6 * n * n) { dir(it / (n * n), n, it % n, (it / n) % n) }
        val solid = DoubleArray(6 * n * n) {
            val s = (2.0 * (it % n + 0.5) / n) - 1.0; val t = (2.0 * ((it / n) % n + 0.5) / n) - 1.0
            1.0 / (1.0 + s * s + t * t).pow(1.5)
        }
        val faces = List(6) { FloatArray(m * m * 3) }
        for (o in 0 until 6 * m * m) {
            val d = dir(o / (m * m), m, o % m, (o / m) % m)
            var r = 0.0; var g = 0.0; var b = 0.0; var wSum = 0.0
            for (s in dirs.indices) {
                val cos = d[0] * dirs[s][0] + d[1] * dirs[s][1] + d[2] * dirs[s][2]
                if (cos <= 0.0) continue
                val w = cos.pow(p) * solid[s]
                val f = c.faces[s / (n * n)]; val ti = (s % (n * n)) * 3
                r += w * f[ti]; g += w * f[ti + 1]; b += w * f[ti + 2]; wSum += w
            }
            val f = faces[o / (m * m)]; val ti = (o % (m * m)) * 3
            f[ti] = (r / wSum).toFloat(); f[ti + 1] = (g / wSum).toFloat(); f[ti + 2] = (b / wSum).toFloat()
        }
        return Cube(m, faces)
    }
}
