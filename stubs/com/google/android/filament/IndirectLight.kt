// Stand-in for Filament (com.google.android.filament:filament-android), a native GPU renderer
// not run here: same names and types as the real library for the members the app calls; it does
// no GPU work and keeps its state (entities, transforms, lights, scene contents) in plain objects.
package com.google.android.filament

/** Image-based light: SH irradiance (RGB per coefficient) and an optional reflections cubemap. */
class IndirectLight internal constructor(internal val sh: FloatArray?, internal val intensity: Float,
                                         internal val reflections: Texture?) {
    class Builder {
        private var sh: FloatArray? = null
        private var intensity = 30000f
        private var reflections: Texture? = null

        fun radiance(bands: Int, sh: FloatArray): Builder = apply {
            require(bands in 1..3) { "bands $bands" }
            require(sh.size >= bands * bands * 3) { "${sh.size} floats for $bands bands" }
            this.sh = sh.copyOf(bands * bands * 3)
        }

        fun intensity(envIntensity: Float): Builder = apply { intensity = envIntensity }

        fun reflections(cubemap: Texture): Builder = apply {
            require(cubemap.sampler == Texture.Sampler.SAMPLER_CUBEMAP) { "reflections need a cubemap" }
            reflections = cubemap
        }

        fun build(engine: Engine): IndirectLight {
            check(sh != null || reflections != null) { "neither radiance nor reflections" }
            return engine.own(IndirectLight(sh, intensity, reflections))
        }
    }
}
