// Stand-in for Filament (com.google.android.filament:filament-android), a native GPU renderer
// not run here: same names and types as the real library for the members the app calls; it does
// no GPU work and keeps its state (entities, transforms, lights, scene contents) in plain objects.
package com.google.android.filament

import java.nio.Buffer
import java.nio.BufferOverflowException

/** Texture storage checks only: which levels were uploaded, with enough bytes for their size. */
class Texture internal constructor(private val width: Int, private val height: Int, private val levels: Int,
                                   internal val sampler: Sampler, internal val format: InternalFormat) {
    enum class Sampler(internal val faces: Int) { SAMPLER_2D(1), SAMPLER_CUBEMAP(6) }
    enum class InternalFormat { RGBA8, R11F_G11F_B10F }
    enum class Format(internal val channels: Int) { RGB(3) }
    enum class Type(internal val bytes: Int) { FLOAT(4) }

    class PixelBufferDescriptor(@JvmField var storage: Buffer, @JvmField var format: Format, @JvmField var type: Type)

    internal val uploaded = HashSet<Int>()

    fun setImage(engine: Engine, level: Int, xoffset: Int, yoffset: Int, zoffset: Int,
                 width: Int, height: Int, depth: Int, buffer: PixelBufferDescriptor) {
        check(engine.owns(this)) { "texture destroyed" }
        require(level in 0 until levels) { "level $level of $levels" }
        val w = maxOf(1, this.width shr level); val h = maxOf(1, this.height shr level)
        require(xoffset + width <= w && yoffset + height <= h && zoffset + depth <= sampler.faces) {
            "region outside level $level ($w x $h x ${sampler.faces})"
        }
        if (buffer.storage.remaining() < width * height * depth * buffer.format.channels * buffer.type.bytes)
            throw BufferOverflowException()
        uploaded += level
    }

    class Builder {
        private var width = 1
        private var height = 1
        private var levels = 1
        private var sampler = Sampler.SAMPLER_2D
        private var format = InternalFormat.RGBA8

        fun width(width: Int): Builder = apply { this.width = width }
        fun height(height: Int): Builder = apply { this.height = height }
        fun levels(levels: Int): Builder = apply { this.levels = levels }
        fun sampler(target: Sampler): Builder = apply { sampler = target }
        fun format(format: InternalFormat): Builder = apply { this.format = format }
        fun build(engine: Engine): Texture = engine.own(Texture(width, height, levels, sampler, format))
    }
}
