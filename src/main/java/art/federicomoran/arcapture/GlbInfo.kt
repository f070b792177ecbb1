/*
 * Parses a binary glTF (GLB) byte array: it checks the 20-byte header and the first JSON chunk,
 * then walks the node tree of the chosen scene. As it goes, it composes each node's local matrix
 * onto its parent's world matrix. It maps the eight corners of every POSITION accessor's min/max
 * box into world space to grow one axis-aligned bounding box. Because the box is built from
 * corners, a rotated node can give a box larger than the tight box of its vertices. The result
 * holds that box, the mesh and material counts and the generator string, and derived getters give
 * extents and a seating offset.
 */
package art.federicomoran.arcapture

import java.security.MessageDigest

/**
 * Parse y verificación de bytes GLB.
 * Calcula el AABB de los vértices aplicando la cadena de transformaciones
 * de los nodos (matrix/TRS de cada nodo).
 */
class GlbInfo(
    val min: DoubleArray,
    val max: DoubleArray,
    val meshes: Int,
    val materials: Int,
    val generator: String?
) {
    /**
     * Per-axis extent. For example, min (-1,0,-2) and max (1,3,2) give size (2,3,4), maxDim 4 and
     * seatOffset (0,0,0).
     */
    val size: DoubleArray get() = doubleArrayOf(max[0] - min[0], max[1] - min[1], max[2] - min[2])
    val maxDim: Double get() = size.max()

    /** Desplazamiento que centra el modelo en X/Z y apoya su base en y = 0. */
    val seatOffset: DoubleArray get() = doubleArrayOf(
        -(min[0] + max[0]) / 2, -min[1], -(min[2] + max[2]) / 2
    )

    companion object {
        // Formats each digest byte as two lowercase hex digits, so the result is always 64
        // characters.
        fun sha256(b: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(b)
                .joinToString("") { "%02x".format(it) }

        // Reads four bytes little-endian as an unsigned value in a Long. Masking with 0xFF stops
        // negative bytes from sign-extending. For example, bytes 67 6C 54 46 give 0x46546C67.
        private fun le32(b: ByteArray, o: Int): Long =
            ((b[o].toLong() and 0xFF) or
                    ((b[o + 1].toLong() and 0xFF) shl 8) or
                    ((b[o + 2].toLong() and 0xFF) shl 16) or
                    ((b[o + 3].toLong() and 0xFF) shl 24))

        // Returns the node's local transform as a column-major 4x4. A 16-element "matrix" takes
        // precedence; otherwise the transform is built from translation, rotation quaternion and
        // scale, each defaulting to identity when absent.
        private fun nodeMatrix(n: Map<*, *>): DoubleArray {
            @Suppress("UNCHECKED_CAST")
            val m = n["matrix"] as? List<Any?>
            if (m != null && m.size == 16)
                return DoubleArray(16) { (m[it] as Number).toDouble() }
            @Suppress("UNCHECKED_CAST")
            val t = (n["translation"] as? List<Any?>)?.map { (it as Number).toDouble() } ?: listOf(0.0, 0.0, 0.0)
            @Suppress("UNCHECKED_CAST")
            val r = (n["rotation"] as? List<Any?>)?.map { (it as Number).toDouble() } ?: listOf(0.0, 0.0, 0.0, 1.0)
            @Suppress("UNCHECKED_CAST")
            val sc = (n["scale"] as? List<Any?>)?.map { (it as Number).toDouble() } ?: listOf(1.0, 1.0, 1.0)
            // T*R*S column-major.
            val rm = Geo.rotMatrix(doubleArrayOf(r[0], r[1], r[2], r[3])) // 3x3 row-major
            val l = DoubleArray(16)
            // Transposes the row-major rotation into column-major and scales column col by
            // sc[col], which yields R*S. For example, scale (2,1,1) doubles only the first column.
            for (col in 0..2) for (row in 0..2) l[col * 4 + row] = rm[row * 3 + col] * sc[col]
            // Translation fills the last column, and the bottom row stays 0,0,0,1.
            l[12] = t[0]; l[13] = t[1]; l[14] = t[2]; l[15] = 1.0
            return l
        }

        // Column-major product a*b, with element (r,c) = sum over k of a(r,k)*b(k,c). With the
        // parent on the left, the child's own transform is applied first.
        private fun mul(a: DoubleArray, b: DoubleArray): DoubleArray {
            val o = DoubleArray(16)
            for (c in 0..3) for (r in 0..3) {
                var s = 0.0
                for (k in 0..3) s += a[k * 4 + r] * b[c * 4 + k]
                o[c * 4 + r] = s
            }
            return o
        }

        fun parse(b: ByteArray): GlbInfo {
            // Twenty bytes covers the 12-byte header plus the first chunk's length and type words.
            require(b.size >= 20) { "GLB demasiado corto (${b.size} bytes)" }
            require(le32(b, 0) == 0x46546C67L) { "no es un GLB (magic)" }
            require(le32(b, 4) == 2L) { "version de GLB ${le32(b, 4)} (se espera 2)" }
            // The declared length may be smaller than the array, so trailing bytes are tolerated.
            require(le32(b, 8) <= b.size) { "longitud declarada ${le32(b, 8)} > ${b.size}" }
            val jsonLen = le32(b, 12).toInt()
            require(le32(b, 16) == 0x4E4F534AL) { "el primer chunk no es JSON" }
            require(20 + jsonLen <= b.size) { "chunk JSON fuera del archivo" }
            // Trailing whitespace padding is trimmed before parsing, and any root that is not an
            // object is rejected.
            @Suppress("UNCHECKED_CAST")
            val root = MiniJson.parse(
                String(b, 20, jsonLen, Charsets.UTF_8).trimEnd()
            ) as? Map<String, Any?> ?: throw IllegalArgumentException("JSON raiz invalido")

            @Suppress("UNCHECKED_CAST")
            val nodesJson = (root["nodes"] as? List<Any?>) ?: emptyList()
            @Suppress("UNCHECKED_CAST")
            val meshesJson = root["meshes"] as? List<Any?> ?: throw IllegalArgumentException("sin meshes")
            @Suppress("UNCHECKED_CAST")
            val acc = root["accessors"] as? List<Any?> ?: throw IllegalArgumentException("sin accessors")
            @Suppress("UNCHECKED_CAST")
            val scenes = root["scenes"] as? List<Any?>
            val sceneIdx = (root["scene"] as? Number)?.toInt() ?: 0
            // Without the scene's node list, the roots are every node index that no node lists as
            // a child. For example, with three nodes where node 0 has children [1,2], the roots
            // are [0].
            @Suppress("UNCHECKED_CAST")
            val sceneNodes: List<Int> = ((scenes?.getOrNull(sceneIdx) as? Map<String, Any?>)
                ?.get("nodes") as? List<*>)?.map { n -> (n as Number).toInt() }
                ?: (nodesJson.indices.toList() - nodesJson.flatMap { n ->
                    ((n as? Map<*, *>)?.get("children") as? List<*>).orEmpty().map { (it as Number).toInt() } }.toSet())

            // Starts inverted so the first transformed corner sets both min and max.
            val min = doubleArrayOf(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE)
            val max = doubleArrayOf(-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE)
            var posCount = 0

            fun visit(node: Int, parentM: DoubleArray, depth: Int) {
                // A cyclic children list keeps recursing until it reaches this limit and throws.
                if (depth >= 64) throw IllegalArgumentException("jerarquia de nodos demasiado profunda")
                @Suppress("UNCHECKED_CAST")
                val n = nodesJson.getOrNull(node) as? Map<String, Any?>
                    ?: throw IllegalArgumentException("nodo $node inexistente")
                // World matrix = parent world × local, and it is passed down to the children.
                val world = mul(parentM, nodeMatrix(n))
                (n["mesh"] as? Number)?.let { meshIdx ->
                    @Suppress("UNCHECKED_CAST")
                    val mesh = meshesJson.getOrNull(meshIdx.toInt()) as? Map<String, Any?>
                        ?: throw IllegalArgumentException("mesh $meshIdx inexistente")
                    // Primitives without a POSITION attribute are skipped; accessor min/max must
                    // both be present with three values.
                    @Suppress("UNCHECKED_CAST")
                    (mesh["primitives"] as? List<Any?>)?.forEach { p ->
                        val pos = ((p as Map<*, *>)["attributes"] as? Map<*, *>)
                            ?.get("POSITION") as? Number ?: return@forEach
                        @Suppress("UNCHECKED_CAST")
                        val a = acc.getOrNull(pos.toInt()) as? Map<String, Any?>
                            ?: throw IllegalArgumentException("accessor ${pos.toInt()} inexistente")
                        @Suppress("UNCHECKED_CAST")
                        val lo = (a["min"] as? List<Any?>)?.map { (it as Number).toDouble() }
                        @Suppress("UNCHECKED_CAST")
                        val hi = (a["max"] as? List<Any?>)?.map { (it as Number).toDouble() }
                        require(lo != null && hi != null && lo.size == 3 && hi.size == 3) {
                            "POSITION sin min/max (el glTF lo exige)"
                        }
                        // 8 esquinas del AABB local -> mundo.
                        for (i in 0..7) {
                            // The three low bits of i pick lo or hi per axis. For example, i=5
                            // (binary 101) gives (hi x, lo y, hi z).
                            val lx = if (i and 1 == 0) lo[0] else hi[0]
                            val ly = if (i and 2 == 0) lo[1] else hi[1]
                            val lz = if (i and 4 == 0) lo[2] else hi[2]
                            // Applies the affine part only: columns 0–2 rotate and scale, and
                            // column 3 adds translation, with w taken as 1.
                            val x = world[0] * lx + world[4] * ly + world[8] * lz + world[12]
                            val y = world[1] * lx + world[5] * ly + world[9] * lz + world[13]
                            val z = world[2] * lx + world[6] * ly + world[10] * lz + world[14]
                            if (x < min[0]) min[0] = x; if (x > max[0]) max[0] = x
                            if (y < min[1]) min[1] = y; if (y > max[1]) max[1] = y
                            if (z < min[2]) min[2] = z; if (z > max[2]) max[2] = z
                        }
                        // Counts primitives that contributed corners, not vertices.
                        posCount++
                    }
                }
                @Suppress("UNCHECKED_CAST")
                (n["children"] as? List<Any?>)?.forEach { c -> visit((c as Number).toInt(), world, depth + 1) }
            }
            val identity = DoubleArray(16).also {
                it[0] = 1.0; it[5] = 1.0; it[10] = 1.0; it[15] = 1.0
            }
            // Every root starts from identity, and a node reached twice only repeats corners
            // already in the box.
            for (root in sceneNodes) visit(root, identity, 0)
            // Without any contribution, min and max would keep their inverted starting values.
            require(posCount > 0) { "ninguna primitiva con POSITION" }
            val materials = (root["materials"] as? List<Any?>)?.size ?: 0
            val asset = (root["asset"] as? Map<String, Any?>)
            return GlbInfo(min, max, meshesJson.size, materials, asset?.get("generator") as? String)
        }
    }
}
