// Stand-in for Filament (com.google.android.filament:filament-android), a native GPU renderer
// not run here: same names and types as the real library for the members the app calls; it does
// no GPU work and keeps its state (entities, transforms, lights, scene contents) in plain objects.
package com.google.android.filament

class EntityManager private constructor() {
    private var next = 1
    private val alive = HashSet<Int>()

    /** Entity 0 is the null entity; new ones count up from 1. */
    fun create(): Int = synchronized(this) { next++.also { alive += it } }

    fun destroy(entity: Int) { synchronized(this) { alive -= entity } }

    fun isAlive(entity: Int): Boolean = synchronized(this) { entity in alive }

    companion object {
        private val instance = EntityManager()
        @JvmStatic fun get(): EntityManager = instance
    }
}
