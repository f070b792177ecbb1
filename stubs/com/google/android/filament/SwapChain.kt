// Stand-in for Filament (com.google.android.filament:filament-android), a native GPU renderer
// not run here: same names and types as the real library for the members the app calls; it does
// no GPU work and keeps its state (entities, transforms, lights, scene contents) in plain objects.
package com.google.android.filament

/** The surface a Renderer presents to, with its configuration flags. */
class SwapChain internal constructor(internal val surface: Any, internal val flags: Long) {
    companion object {
        const val CONFIG_TRANSPARENT = 0x1L
    }
}
