// Stand-in for ARCore's com.google.ar.core.DepthPoint (com.google.ar:core:1.56.0), part of a simulated
// device for this project, not ARCore: a hit on the depth-sensed floor where no detected plane lies.
package com.google.ar.core

class DepthPoint internal constructor(private val session: Session) : Trackable {
    override val trackingState: TrackingState get() = session.trackingState()
}
