// Stand-in for ARCore's com.google.ar.core.PointCloud (com.google.ar:core:1.56.0), part of a simulated
// device for this project, not ARCore: the floor's feature points seen in a frame, world coordinates.
package com.google.ar.core

import java.io.Closeable
import java.nio.FloatBuffer
import java.nio.IntBuffer

class PointCloud internal constructor(
    private val pts: FloatBuffer,
    private val idBuf: IntBuffer,
) : Closeable {
    private var open = true

    /** x, y, z, confidence per point. */
    val points: FloatBuffer get() { check(open) { "PointCloud released" }; return pts }
    val ids: IntBuffer get() { check(open) { "PointCloud released" }; return idBuf }

    override fun close() { open = false }
}
