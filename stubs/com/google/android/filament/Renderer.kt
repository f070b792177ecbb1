// Stand-in for Filament (com.google.android.filament:filament-android), a native GPU renderer
// not run here: same names and types as the real library for the members the app calls; it does
// no GPU work and keeps its state (entities, transforms, lights, scene contents) in plain objects.
package com.google.android.filament

/** Counts the frames it would draw; a frame is beginFrame, render of views, endFrame. */
class Renderer internal constructor(private val engine: Engine) {
    class ClearOptions {
        @JvmField var clearColor = floatArrayOf(0f, 0f, 0f, 0f)
        @JvmField var clear = false
        @JvmField var discard = true
    }

    var clearOptions = ClearOptions()
    private var current: SwapChain? = null
    internal var frames = 0L
    internal var lastView: View? = null

    /** False (frame skipped) when the swap chain is not a live one of this engine. */
    fun beginFrame(swapChain: SwapChain, frameTimeNanos: Long): Boolean {
        check(current == null) { "beginFrame inside a frame" }
        if (!engine.owns(swapChain)) return false
        current = swapChain
        return true
    }

    fun render(view: View) {
        checkNotNull(current) { "render outside beginFrame/endFrame" }
        checkNotNull(view.scene) { "view without scene" }
        checkNotNull(view.camera) { "view without camera" }
        lastView = view
    }

    fun endFrame() {
        checkNotNull(current) { "endFrame without beginFrame" }
        current = null
        frames++
    }
}
