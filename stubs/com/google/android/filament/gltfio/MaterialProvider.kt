// Stand-in for gltfio (com.google.android.filament:gltfio-android), Filament's native glTF loader,
// not run here: same names and types as the real library for the members the app calls; it parses
// the GLB's header and JSON chunk (no GPU work) and keeps the asset's entities and transforms.
package com.google.android.filament.gltfio

interface MaterialProvider {
    fun destroyMaterials()
}
