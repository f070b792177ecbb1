// Stand-in for gltfio (com.google.android.filament:gltfio-android), Filament's native glTF loader,
// not run here: same names and types as the real library for the members the app calls; it parses
// the GLB's header and JSON chunk (no GPU work) and keeps the asset's entities and transforms.
package com.google.android.filament.gltfio

import com.google.android.filament.Box

/** A loaded glTF: a root entity, one entity per node, and the bounds from the POSITION min/max. */
class FilamentAsset internal constructor(
    private val rootEntity: Int,
    private val nodeEntities: IntArray,
    private val bounds: Box,
    internal var source: ByteArray?,
    internal val binNeeded: Long,
) {
    internal var resourcesLoaded = false

    val root: Int get() = rootEntity
    val entities: IntArray get() = nodeEntities.copyOf()
    val boundingBox: Box get() = bounds

    /** Drops the GLB bytes kept for the ResourceLoader. */
    fun releaseSourceData() { source = null }
}
