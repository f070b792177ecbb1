// Stand-in for Filament (com.google.android.filament:filament-android), a native GPU renderer
// not run here: same names and types as the real library for the members the app calls; it does
// no GPU work and keeps its state (entities, transforms, lights, scene contents) in plain objects.
package com.google.android.filament

class ColorGrading internal constructor(internal val toneMapper: ToneMapper) {
    class Builder {
        private var toneMapper: ToneMapper? = null
        fun toneMapper(toneMapper: ToneMapper): Builder = apply { this.toneMapper = toneMapper }
        fun build(engine: Engine): ColorGrading = engine.own(ColorGrading(toneMapper ?: LinearToneMapper()))
    }
}
