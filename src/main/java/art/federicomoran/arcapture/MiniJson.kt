/*
 * Parses JSON text into plain Kotlin values with one recursive-descent cursor. parse creates a
 * Parser and reads a single value from index 0. It then skips trailing whitespace and requires the
 * cursor to be at the end of the text, so "1 2" fails. value picks obj, arr, str, word or number
 * from the first non-space character, and obj and arr call value back for each member. All of them
 * advance the shared index i, and every error goes through fail, which puts the current index in
 * the message.
 */
package art.federicomoran.arcapture

/**
 * Lector JSON mínimo: objetos -> Map<String, Any?> (en orden), arreglos -> List, números ->
 * Double, strings, booleanos y null. Texto mal formado (también basura al final) ->
 * IllegalArgumentException.
 */
object MiniJson {
    fun parse(text: String): Any? {
        val p = Parser(text)
        val v = p.value()
        p.ws()
        // This check rejects a valid value followed by more text, such as "{} x".
        if (p.i != text.length) p.fail("basura al final")
        return v
    }

    /**
     * i is the only state. Each reader starts on the character that selected it and leaves i just
     * past what it consumed.
     */
    private class Parser(val s: String) {
        var i = 0

        /**
         * Returns Nothing, so callers can use it after ?: or as a when branch without producing a
         * value.
         */
        fun fail(what: String): Nothing = throw IllegalArgumentException("JSON invalido en $i: $what")

        fun ws() { while (i < s.length && s[i] in " \t\r\n") i++ }

        fun value(): Any? {
            ws()
            if (i >= s.length) fail("fin inesperado")
            // Any other character goes to number, which fails with "valor inesperado" when no
            // digit follows, for example on "x" or "]".
            return when (s[i]) {
                '{' -> obj()
                '[' -> arr()
                '"' -> str()
                't' -> word("true", true)
                'f' -> word("false", false)
                'n' -> word("null", null)
                else -> number()
            }
        }

        /**
         * Only the prefix is checked, so "trueX" yields true here and the caller's next check
         * rejects the X.
         */
        private fun word(w: String, v: Any?): Any? {
            if (!s.startsWith(w, i)) fail("se esperaba $w")
            i += w.length
            return v
        }

        private fun obj(): Map<String, Any?> {
            val m = LinkedHashMap<String, Any?>()
            i++
            ws()
            if (i < s.length && s[i] == '}') { i++; return m }
            // After a comma the loop requires a quoted key, so a trailing comma as in {"a":1,}
            // fails with "se esperaba una clave".
            while (true) {
                ws()
                if (i >= s.length || s[i] != '"') fail("se esperaba una clave")
                val k = str()
                ws()
                if (i >= s.length || s[i] != ':') fail("se esperaba ':'")
                i++
                m[k] = value()
                ws()
                if (i >= s.length) fail("objeto sin cerrar")
                // The separator is consumed before matching. For any other character i is stepped
                // back so fail reports that character's position.
                when (s[i++]) {
                    ',' -> continue
                    '}' -> return m
                    else -> { i--; fail("se esperaba ',' o '}'") }
                }
            }
        }

        private fun arr(): List<Any?> {
            val l = ArrayList<Any?>()
            i++
            ws()
            if (i < s.length && s[i] == ']') { i++; return l }
            while (true) {
                // A trailing comma as in [1,] reaches value at ']', and number rejects it.
                l.add(value())
                ws()
                if (i >= s.length) fail("arreglo sin cerrar")
                when (s[i++]) {
                    ',' -> continue
                    ']' -> return l
                    else -> { i--; fail("se esperaba ',' o ']'") }
                }
            }
        }

        private fun str(): String {
            val sb = StringBuilder()
            i++
            while (true) {
                if (i >= s.length) fail("string sin cerrar")
                val c = s[i++]
                when {
                    c == '"' -> return sb.toString()
                    c == '\\' -> {
                        if (i >= s.length) fail("escape sin cerrar")
                        when (val e = s[i++]) {
                            '"', '\\', '/' -> sb.append(e)
                            'b' -> sb.append('\b')
                            'f' -> sb.append('\u000C')
                            'n' -> sb.append('\n')
                            'r' -> sb.append('\r')
                            't' -> sb.append('\t')
                            'u' -> {
                                if (i + 4 > s.length) fail("\\u incompleto")
                                val h = s.substring(i, i + 4).toIntOrNull(16) ?: fail("\\u invalido")
                                sb.append(h.toChar())
                                i += 4
                            }
                            else -> fail("escape \\$e")
                        }
                    }
                    // Raw characters below U+0020, such as a literal newline, are rejected and
                    // must be escaped.
                    c < ' ' -> fail("caracter de control en string")
                    else -> sb.append(c)
                }
            }
        }

        private fun number(): Double {
            val start = i
            if (i < s.length && s[i] == '-') i++
            fun digits(): Int { val d = i; while (i < s.length && s[i] in '0'..'9') i++; return i - d }
            if (digits() == 0) fail("valor inesperado")
            // A dot must be followed by a digit, so "1." and "1.e5" fail.
            if (i < s.length && s[i] == '.') { i++; if (digits() == 0) fail("numero mal formado") }
            if (i < s.length && (s[i] == 'e' || s[i] == 'E')) {
                i++
                if (i < s.length && (s[i] == '+' || s[i] == '-')) i++
                if (digits() == 0) fail("exponente mal formado")
            }
            return s.substring(start, i).toDouble()
        }
    }
}
