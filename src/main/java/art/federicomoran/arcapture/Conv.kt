package art.federicomoran.arcapture

/**
 * Paso de ARCore (Y-up) al mundo "ar" (Z-up, metros): (x,y,z) -> (x,-z,y), que es la rotación
 * qR = +90 grados sobre X. Cuaterniones en orden [x,y,z,w], producto de Hamilton.
 */
object Conv {
    private val H = Math.sqrt(0.5)
    private val QR = doubleArrayOf(H, 0.0, 0.0, H)
    private val QR_INV = doubleArrayOf(-H, 0.0, 0.0, H)

    /** qR como 3x3 por filas (lo usa Sh.rotateRgb27). */
    val m: DoubleArray = Geo.rotMatrix(QR)

    fun worldPoint(p: DoubleArray): DoubleArray = doubleArrayOf(p[0], -p[2], p[1])
    fun worldPoint(x: Float, y: Float, z: Float): DoubleArray = doubleArrayOf(x.toDouble(), -z.toDouble(), y.toDouble())
    fun worldPoint(x: Double, y: Double, z: Double): DoubleArray = doubleArrayOf(x, -z, y)
    fun worldVector(v: DoubleArray): DoubleArray = worldPoint(v)

    /** Orientación camara->mundo: q_ar = qR (x) q_arcore; el marco local de la cámara no cambia. */
    fun worldQuat(qx: Float, qy: Float, qz: Float, qw: Float): DoubleArray =
        qmul(QR, doubleArrayOf(qx.toDouble(), qy.toDouble(), qz.toDouble(), qw.toDouble()))

    /** Objeto cuyo marco local glTF (Y-up) también pasa a Z-up: qR (x) q (x) qR^-1. */
    fun objectQuat(q: DoubleArray): DoubleArray = qmul(qmul(QR, q), QR_INV)

    fun qmul(a: DoubleArray, b: DoubleArray): DoubleArray = doubleArrayOf(
        a[3] * b[0] + a[0] * b[3] + a[1] * b[2] - a[2] * b[1],
        a[3] * b[1] - a[0] * b[2] + a[1] * b[3] + a[2] * b[0],
        a[3] * b[2] + a[0] * b[1] - a[1] * b[0] + a[2] * b[3],
        a[3] * b[3] - a[0] * b[0] - a[1] * b[1] - a[2] * b[2],
    )

    fun qinv(q: DoubleArray): DoubleArray {
        val n2 = q[0] * q[0] + q[1] * q[1] + q[2] * q[2] + q[3] * q[3]
        return doubleArrayOf(-q[0] / n2, -q[1] / n2, -q[2] / n2, q[3] / n2)
    }

    /** p rotado por q (unitario): q (x) p (x) q^-1. */
    fun rotate(q: DoubleArray, p: DoubleArray): DoubleArray {
        val r = qmul(qmul(q, doubleArrayOf(p[0], p[1], p[2], 0.0)), qinv(q))
        return doubleArrayOf(r[0], r[1], r[2])
    }
}
