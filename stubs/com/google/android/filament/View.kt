// Stand-in for Filament (com.google.android.filament:filament-android), a native GPU renderer
// not run here: same names and types as the real library for the members the app calls; it does
// no GPU work and keeps its state (entities, transforms, lights, scene contents) in plain objects.
package com.google.android.filament

class View internal constructor() {
    enum class BlendMode { OPAQUE, TRANSLUCENT }
    enum class AntiAliasing { NONE, FXAA }
    enum class Dithering { NONE, TEMPORAL }

    class BloomOptions { @JvmField var enabled = false }
    class AmbientOcclusionOptions { @JvmField var enabled = false }

    var camera: Camera? = null
    var scene: Scene? = null
    var blendMode = BlendMode.OPAQUE
    var antiAliasing = AntiAliasing.FXAA
    var dithering = Dithering.TEMPORAL
    var colorGrading: ColorGrading? = null
    var bloomOptions = BloomOptions()
    var ambientOcclusionOptions = AmbientOcclusionOptions()
    var viewport = Viewport(0, 0, 0, 0)
    internal var shadowing = true

    fun setShadowingEnabled(enabled: Boolean) { shadowing = enabled }
}
