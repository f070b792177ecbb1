// Stand-in for Filament (com.google.android.filament:filament-android), a native GPU renderer
// not run here: same names and types as the real library for the members the app calls; it does
// no GPU work and keeps its state (entities, transforms, lights, scene contents) in plain objects.
package com.google.android.filament

/** Transform components: an instance (1..) per entity, each with its local 4x4 column-major matrix. */
class TransformManager internal constructor() {
    private val instances = HashMap<Int, Int>()
    private val local = HashMap<Int, FloatArray>()
    private var next = 1

    /** Gives the entity a transform component (identity) and returns its instance. */
    fun create(entity: Int): Int {
        instances[entity]?.let { return it }
        val i = next++
        instances[entity] = i
        local[i] = floatArrayOf(1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f)
        return i
    }

    /** 0 when the entity has no transform component. */
    fun getInstance(entity: Int): Int = instances[entity] ?: 0

    fun setTransform(i: Int, localTransform: FloatArray) {
        require(localTransform.size >= 16) { "matrix of ${localTransform.size} floats" }
        check(local.containsKey(i)) { "no transform instance $i" }
        local[i] = localTransform.copyOf(16)
    }

    fun getTransform(i: Int, out: FloatArray?): FloatArray =
        checkNotNull(local[i]) { "no transform instance $i" }.copyInto(out ?: FloatArray(16))

    fun destroy(entity: Int) {
        instances.remove(entity)?.let { local.remove(it) }
    }
}
