// Stand-in for ARCore's com.google.ar.core.ImageMetadata (com.google.ar:core:1.56.0), part of a
// simulated device for this project, not ARCore: the capture result of a simulated frame, with the
// real key constants; the simulated camera reports the keys below, others are not found.
package com.google.ar.core

import com.google.ar.core.exceptions.MetadataNotFoundException

class ImageMetadata internal constructor(
    private val longs: Map<Int, Long>,
    private val ints: Map<Int, Int>,
    private val floats: Map<Int, Float>,
) {
    fun getLong(key: Int): Long = longs[key] ?: throw MetadataNotFoundException("key $key")
    fun getInt(key: Int): Int = ints[key] ?: throw MetadataNotFoundException("key $key")
    fun getFloat(key: Int): Float = floats[key] ?: throw MetadataNotFoundException("key $key")

    companion object {
        const val LENS_APERTURE = 524288
        const val LENS_FOCAL_LENGTH = 524290
        const val LENS_FOCUS_DISTANCE = 524291
        const val SENSOR_EXPOSURE_TIME = 917504
        const val SENSOR_FRAME_DURATION = 917505
        const val SENSOR_SENSITIVITY = 917506
    }
}
