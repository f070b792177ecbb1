// Stand-in for Filament (com.google.android.filament:filament-android), a native GPU renderer
// not run here: same names and types as the real library for the members the app calls; it does
// no GPU work and keeps its state (entities, transforms, lights, scene contents) in plain objects.
package com.google.android.filament

class Scene internal constructor() {
    private val entities = LinkedHashSet<Int>()
    var indirectLight: IndirectLight? = null

    fun addEntity(entity: Int) { entities += entity }
    fun addEntities(entities: IntArray) { this.entities.addAll(entities.toList()) }
    fun remove(entity: Int) { entities -= entity }
    fun removeEntities(entities: IntArray) { this.entities.removeAll(entities.toSet()) }
    val entityCount: Int get() = entities.size
}
