// Stand-in for gltfio (com.google.android.filament:gltfio-android), Filament's native glTF loader,
// not run here: same names and types as the real library for the members the app calls; it parses
// the GLB's header and JSON chunk (no GPU work) and keeps the asset's entities and transforms.
package com.google.android.filament.gltfio

import com.google.android.filament.Engine
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Loads an asset's buffers: the GLB's BIN chunk must hold every buffer view the JSON names. */
class ResourceLoader(private val engine: Engine) {
    private var alive = true

    fun loadResources(asset: FilamentAsset): ResourceLoader {
        check(alive) { "ResourceLoader destroyed" }
        val src = checkNotNull(asset.source) { "source data already released" }
        val b = ByteBuffer.wrap(src).order(ByteOrder.LITTLE_ENDIAN)
        val binAt = 20 + b.getInt(12)
        val bin = if (binAt + 8 <= src.size && b.getInt(binAt + 4) == 0x004E4942) b.getInt(binAt).toLong() else 0L
        check(bin >= asset.binNeeded) { "BIN chunk of $bin bytes, buffer views need ${asset.binNeeded}" }
        asset.resourcesLoaded = true
        return this
    }

    fun destroy() { alive = false }
}
