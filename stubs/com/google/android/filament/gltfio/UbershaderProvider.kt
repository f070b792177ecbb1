// Stand-in for gltfio (com.google.android.filament:gltfio-android), Filament's native glTF loader,
// not run here: same names and types as the real library for the members the app calls; it parses
// the GLB's header and JSON chunk (no GPU work) and keeps the asset's entities and transforms.
package com.google.android.filament.gltfio

import com.google.android.filament.Engine

/** Hands out the materials the loaded assets use (by glTF material name), cached until destroyed. */
class UbershaderProvider(private val engine: Engine) : MaterialProvider {
    internal val materials = LinkedHashSet<String>()
    internal var alive = true

    override fun destroyMaterials() { materials.clear() }

    fun destroy() {
        materials.clear()
        alive = false
    }
}
