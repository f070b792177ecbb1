// Stand-in for gltfio (com.google.android.filament:gltfio-android), Filament's native glTF loader,
// not run here: same names and types as the real library for the members the app calls; it parses
// the GLB's header and JSON chunk (no GPU work) and keeps the asset's entities and transforms.
package com.google.android.filament.gltfio

import com.google.android.filament.Box
import com.google.android.filament.Engine
import com.google.android.filament.EntityManager
import org.json.JSONArray
import org.json.JSONObject
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * createAsset reads only a binary GLB: unlike Filament's AssetLoader, which also takes a glTF JSON
 * file, it returns null for anything but a GLB 2.0 whose first chunk is JSON. It loads no meshes,
 * materials or textures. It makes a root entity plus one entity per node, each with that node's
 * local transform. It takes the bounding box from the POSITION accessors' min/max, carried through
 * the node hierarchy. Material names are only recorded in an UbershaderProvider. The asset keeps
 * the GLB bytes and the byte count its buffer views need, and ResourceLoader checks that count
 * against the BIN chunk.
 */
class AssetLoader(private val engine: Engine, private val generator: MaterialProvider,
                  private val entities: EntityManager) {
    private var alive = true

    init { check(Gltfio.ready) { "Gltfio.init() not called" } }

    /** Null unless the bytes are a GLB 2.0 whose first chunk is valid glTF JSON. */
    fun createAsset(buffer: Buffer): FilamentAsset? {
        check(alive) { "AssetLoader destroyed" }
        val src = buffer as ByteBuffer
        val bytes = ByteArray(src.remaining()).also { src.duplicate().get(it) }
        val json = parse(bytes) ?: return null
        val nodes = json.optJSONArray("nodes") ?: JSONArray()
        val tm = engine.transformManager
        val root = entities.create().also { tm.create(it) }
        val nodeEntities = IntArray(nodes.length()) { i ->
            entities.create().also { tm.setTransform(tm.create(it), local(nodes.getJSONObject(i))) }
        }
        val lo = FloatArray(3) { Float.MAX_VALUE }; val hi = FloatArray(3) { -Float.MAX_VALUE }
        fun visit(n: Int, parent: FloatArray, depth: Int) {
            if (depth > 64) return
            val node = nodes.getJSONObject(n)
            val world = mul(parent, local(node))
            if (node.has("mesh")) {
                val prims = json.getJSONArray("meshes").getJSONObject(node.getInt("mesh")).getJSONArray("primitives")
                for (p in 0 until prims.length()) {
                    val attrs = prims.getJSONObject(p).getJSONObject("attributes")
                    if (!attrs.has("POSITION")) continue
                    val acc = json.getJSONArray("accessors").getJSONObject(attrs.getInt("POSITION"))
                    val mn = acc.optJSONArray("min") ?: continue; val mx = acc.optJSONArray("max") ?: continue
                    for (c in 0..7) {
                        val v = FloatArray(3) { k -> (if (c shr k and 1 == 0) mn else mx).getDouble(k).toFloat() }
                        for (r in 0..2) {
                            val x = world[r] * v[0] + world[4 + r] * v[1] + world[8 + r] * v[2] + world[12 + r]
                            lo[r] = minOf(lo[r], x); hi[r] = maxOf(hi[r], x)
                        }
                    }
                }
            }
            node.optJSONArray("children")?.let { ch -> for (k in 0 until ch.length()) visit(ch.getInt(k), world, depth + 1) }
        }
        val scenes = json.optJSONArray("scenes")
        val sceneNodes = scenes?.optJSONObject(json.optInt("scene", 0))?.optJSONArray("nodes")
        // Without a scene, the roots are the nodes that are no node's child.
        val children = (0 until nodes.length()).flatMap { n ->
            nodes.getJSONObject(n).optJSONArray("children")?.let { ch -> List(ch.length()) { ch.getInt(it) } }.orEmpty() }
        val top = if (sceneNodes != null) List(sceneNodes.length()) { sceneNodes.getInt(it) } else List(nodes.length()) { it } - children.toSet()
        top.forEach { visit(it, IDENTITY, 0) }
        // No POSITION bounds: an empty box at the origin.
        val box = if (lo[0] > hi[0]) Box(FloatArray(3), FloatArray(3))
        else Box(FloatArray(3) { (lo[it] + hi[it]) / 2 }, FloatArray(3) { (hi[it] - lo[it]) / 2 })
        val materials = json.optJSONArray("materials") ?: JSONArray()
        if (generator is UbershaderProvider) {
            check(generator.alive) { "material provider destroyed" }
            for (m in 0 until materials.length()) generator.materials += materials.getJSONObject(m).optString("name", "material$m")
        }
        val views = json.optJSONArray("bufferViews") ?: JSONArray()
        val binNeeded = (0 until views.length()).maxOfOrNull {
            views.getJSONObject(it).optLong("byteOffset", 0) + views.getJSONObject(it).getLong("byteLength")
        } ?: 0L
        return FilamentAsset(root, nodeEntities, box, bytes, binNeeded)
    }

    fun destroyAsset(asset: FilamentAsset) {
        val tm = engine.transformManager
        for (e in asset.entities + asset.root) { tm.destroy(e); entities.destroy(e) }
        asset.source = null
    }

    fun destroy() { alive = false }

    private companion object {
        val IDENTITY = floatArrayOf(1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f)

        fun parse(b: ByteArray): JSONObject? = runCatching {
            val bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
            check(b.size >= 20 && bb.getInt(0) == 0x46546C67 && bb.getInt(4) == 2)
            check(bb.getInt(8) <= b.size && bb.getInt(16) == 0x4E4F534A)
            val len = bb.getInt(12)
            check(len > 0 && 20 + len <= b.size)
            JSONObject(String(b, 20, len, Charsets.UTF_8)).also { check(it.getJSONObject("asset").getString("version") == "2.0") }
        }.getOrNull()

        /** A node's local matrix (column-major): its "matrix", else T * R * S. */
        fun local(n: JSONObject): FloatArray {
            n.optJSONArray("matrix")?.let { m -> if (m.length() == 16) return FloatArray(16) { m.getDouble(it).toFloat() } }
            val t = n.optJSONArray("translation"); val r = n.optJSONArray("rotation"); val s = n.optJSONArray("scale")
            val x = r?.getDouble(0) ?: 0.0; val y = r?.getDouble(1) ?: 0.0; val z = r?.getDouble(2) ?: 0.0; val w = r?.getDouble(3) ?: 1.0
            val rot = doubleArrayOf(
                1 - 2 * (y * y + z * z), 2 * (x * y + z * w), 2 * (x * z - y * w),
                2 * (x * y - z * w), 1 - 2 * (x * x + z * z), 2 * (y * z + x * w),
                2 * (x * z + y * w), 2 * (y * z - x * w), 1 - 2 * (x * x + y * y))
            val m = FloatArray(16)
            for (c in 0..2) for (row in 0..2) m[c * 4 + row] = (rot[c * 3 + row] * (s?.getDouble(c) ?: 1.0)).toFloat()
            for (row in 0..2) m[12 + row] = (t?.getDouble(row) ?: 0.0).toFloat()
            m[15] = 1f
            return m
        }

        fun mul(a: FloatArray, b: FloatArray): FloatArray =
            FloatArray(16) { i -> (0..3).sumOf { k -> (a[k * 4 + i % 4] * b[(i / 4) * 4 + k]).toDouble() }.toFloat() }
    }
}
