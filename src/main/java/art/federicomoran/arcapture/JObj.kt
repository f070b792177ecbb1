package art.federicomoran.arcapture

/**
 * Objeto JSON armado a mano con llamadas encadenadas; las claves quedan en el orden en que se
 * pusieron (una clave repetida reemplaza su valor en su lugar). `toString()` da el JSON compacto.
 */
class JObj {
    private val fields = LinkedHashMap<String, String>()   // clave -> valor ya en texto JSON

    fun s(k: String, v: String?): JObj = raw(k, if (v == null) "null" else quote(v))
    fun n(k: String, v: Int): JObj = raw(k, v.toString())
    fun n(k: String, v: Long): JObj = raw(k, v.toString())
    fun n(k: String, v: Float): JObj = raw(k, num(v))
    fun n(k: String, v: Double): JObj = raw(k, num(v))
    fun b(k: String, v: Boolean): JObj = raw(k, v.toString())
    fun o(k: String, v: JObj): JObj = raw(k, v.toString())
    fun a(k: String, v: DoubleArray): JObj = raw(k, v.joinToString(",", "[", "]") { num(it) })
    fun a(k: String, v: FloatArray): JObj = raw(k, v.joinToString(",", "[", "]") { num(it) })
    fun a(k: String, v: IntArray): JObj = raw(k, v.joinToString(",", "[", "]"))
    fun strs(k: String, v: List<String>): JObj = raw(k, v.joinToString(",", "[", "]") { quote(it) })
    fun arr(k: String, v: List<JObj>): JObj = raw(k, v.joinToString(",", "[", "]"))

    /** `text` ya es JSON y va tal cual. */
    fun raw(k: String, text: String): JObj {
        fields[k] = text
        return this
    }

    override fun toString(): String =
        fields.entries.joinToString(",", "{", "}") { (k, v) -> quote(k) + ":" + v }

    companion object {
        /** Texto del número; NaN o infinito no existen en JSON y van como null. */
        fun num(v: Double): String = if (v.isFinite()) v.toString() else "null"
        fun num(v: Float): String = if (v.isFinite()) v.toString() else "null"

        /** null, números y booleanos como literales; lo demás como string JSON escapado. */
        fun q(v: Any?): String = when (v) {
            null -> "null"
            is Double -> num(v)
            is Float -> num(v)
            is Number, is Boolean -> v.toString()
            else -> quote(v.toString())
        }

        private fun quote(s: String): String {
            val sb = StringBuilder(s.length + 2).append('"')
            for (c in s) {
                when (c) {
                    '"' -> sb.append("\\\"")
                    '\\' -> sb.append("\\\\")
                    '\n' -> sb.append("\\n")
                    '\r' -> sb.append("\\r")
                    '\t' -> sb.append("\\t")
                    '\b' -> sb.append("\\b")
                    '\u000C' -> sb.append("\\f")
                    else -> if (c < ' ') sb.append("\\u%04x".format(c.code)) else sb.append(c)
                }
            }
            return sb.append('"').toString()
        }
    }
}
