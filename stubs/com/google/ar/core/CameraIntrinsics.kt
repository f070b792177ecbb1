// Stand-in for ARCore's com.google.ar.core.CameraIntrinsics (com.google.ar:core:1.56.0), part of a
// simulated device for this project, not ARCore: the simulated camera's pinhole model at the CPU
// image or GPU texture resolution (sensor orientation, pixels).
package com.google.ar.core

class CameraIntrinsics internal constructor(private val k: SimScene.Intrinsics) {
    val focalLength: FloatArray get() = floatArrayOf(k.fx.toFloat(), k.fy.toFloat())
    val principalPoint: FloatArray get() = floatArrayOf(k.cx.toFloat(), k.cy.toFloat())
    val imageDimensions: IntArray get() = intArrayOf(k.texW, k.texH)
}
