// Stand-in for Filament (com.google.android.filament:filament-android), a native GPU renderer
// not run here: same names and types as the real library for the members the app calls; it does
// no GPU work and keeps its state (entities, transforms, lights, scene contents) in plain objects.
package com.google.android.filament

/** Light components by entity; the instance of a light is its entity (0: none). */
class LightManager internal constructor() {
    enum class Type { DIRECTIONAL }

    class ShadowOptions {
        @JvmField var mapSize = 1024
        @JvmField var shadowFar = 0f
        @JvmField var stable = false
    }

    internal class Light(val type: Type, var color: FloatArray, var intensity: Float, var direction: FloatArray,
                         val castShadows: Boolean, val shadowOptions: ShadowOptions)

    internal val lights = HashMap<Int, Light>()

    private fun light(i: Int) = checkNotNull(lights[i]) { "no light instance $i" }

    fun getInstance(entity: Int): Int = if (entity in lights) entity else 0
    fun setDirection(i: Int, x: Float, y: Float, z: Float) { light(i).direction = floatArrayOf(x, y, z) }
    fun setColor(i: Int, linearR: Float, linearG: Float, linearB: Float) { light(i).color = floatArrayOf(linearR, linearG, linearB) }
    fun setIntensity(i: Int, intensity: Float) { light(i).intensity = intensity }
    fun destroy(entity: Int) { lights.remove(entity) }

    class Builder(private val type: Type) {
        private var color = floatArrayOf(1f, 1f, 1f)
        private var intensity = 100000f
        private var direction = floatArrayOf(0f, -1f, 0f)
        private var castShadows = false
        private var shadowOptions = ShadowOptions()

        fun color(linearR: Float, linearG: Float, linearB: Float): Builder = apply { color = floatArrayOf(linearR, linearG, linearB) }
        fun intensity(intensity: Float): Builder = apply { this.intensity = intensity }
        fun direction(x: Float, y: Float, z: Float): Builder = apply { direction = floatArrayOf(x, y, z) }
        fun castShadows(enable: Boolean): Builder = apply { castShadows = enable }
        fun shadowOptions(options: ShadowOptions): Builder = apply { shadowOptions = options }

        fun build(engine: Engine, entity: Int) {
            engine.lightManager.lights[entity] = Light(type, color, intensity, direction, castShadows, shadowOptions)
        }
    }
}
