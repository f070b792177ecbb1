// Stand-in for Filament (com.google.android.filament:filament-android), a native GPU renderer
// not run here: same names and types as the real library for the members the app calls; it does
// no GPU work and keeps its state (entities, transforms, lights, scene contents) in plain objects.
package com.google.android.filament

class Camera internal constructor(internal val entity: Int) {
    internal var exposure = 1f
    internal val projection = DoubleArray(16)
    internal var near = 0.0
    internal var far = 0.0
    internal val model = floatArrayOf(1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f)

    /** Exposure set directly (the real one sets aperture 1, shutter 1.2 s and ISO 100 / exposure). */
    fun setExposure(exposure: Float) { this.exposure = exposure }

    fun setCustomProjection(inProjection: DoubleArray, near: Double, far: Double) {
        require(inProjection.size >= 16) { "projection of ${inProjection.size} doubles" }
        inProjection.copyInto(projection, 0, 0, 16)
        this.near = near; this.far = far
    }

    fun setModelMatrix(modelMatrix: FloatArray) {
        require(modelMatrix.size >= 16) { "matrix of ${modelMatrix.size} floats" }
        modelMatrix.copyInto(model, 0, 0, 16)
    }
}
