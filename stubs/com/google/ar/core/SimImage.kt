// Part of the stand-in for ARCore (com.google.ar.core), a simulated device for this project, not
// ARCore: the android.media.Image that the simulated Frame and LightEstimate hand out (depth, confidence,
// semantic and cube-map images), one plane backed by a ByteBuffer. Not an ARCore class.
package com.google.ar.core

import android.media.Image
import java.nio.ByteBuffer
import java.nio.ByteOrder

internal class SimImage(
    private val format: Int,
    private val width: Int,
    private val height: Int,
    private val timestamp: Long,
    pixelStride: Int,
    bytes: ByteArray,
) : Image() {
    private var open = true
    private val plane = SimPlane(width * pixelStride, pixelStride,
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN))

    private class SimPlane(val row: Int, val pixel: Int, val buf: ByteBuffer) : Image.Plane() {
        override fun getRowStride(): Int = row
        override fun getPixelStride(): Int = pixel
        override fun getBuffer(): ByteBuffer = buf
    }

    private fun check() { if (!open) throw IllegalStateException("Image is already closed") }

    override fun getFormat(): Int { check(); return format }
    override fun getWidth(): Int { check(); return width }
    override fun getHeight(): Int { check(); return height }
    override fun getTimestamp(): Long { check(); return timestamp }
    // No rotation or scaling is applied to the buffers.
    override fun getTransform(): Int { check(); return 0 }
    override fun getScalingMode(): Int { check(); return 0 }
    override fun getPlanes(): Array<Image.Plane> { check(); return arrayOf(plane) }
    override fun close() { open = false }
}
