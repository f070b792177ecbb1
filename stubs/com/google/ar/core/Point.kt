// Stand-in for ARCore's com.google.ar.core.Point (com.google.ar:core:1.56.0), part of a simulated
// device for this project, not ARCore: a feature point of the simulated floor that a hit test found
// near the tapped ray; its pose's Y axis is the estimated surface normal.
package com.google.ar.core

class Point internal constructor(private val session: Session, val pose: Pose) : Trackable {
    enum class OrientationMode { INITIALIZED_TO_IDENTITY, ESTIMATED_SURFACE_NORMAL }

    /** Points on the floor get the floor's normal. */
    val orientationMode: OrientationMode = OrientationMode.ESTIMATED_SURFACE_NORMAL
    override val trackingState: TrackingState get() = session.trackingState()
}
