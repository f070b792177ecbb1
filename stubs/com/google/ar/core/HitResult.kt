// Stand-in for ARCore's com.google.ar.core.HitResult (com.google.ar:core:1.56.0), part of a simulated
// device for this project, not ARCore: where a tapped view ray meets the simulated scene.
package com.google.ar.core

class HitResult internal constructor(
    private val session: Session,
    /** Pose of the hit: its Y axis is the surface normal, its Z axis points toward the camera. */
    val hitPose: Pose,
    /** Distance in metres from the camera to the hit. */
    val distance: Float,
    val trackable: Trackable,
) {
    fun createAnchor(): Anchor = session.attach(hitPose)
}
