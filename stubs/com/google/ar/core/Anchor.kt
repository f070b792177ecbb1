// Stand-in for ARCore's com.google.ar.core.Anchor (com.google.ar:core:1.56.0), part of a simulated
// device for this project, not ARCore: a fixed world pose that the session tracks until detach().
package com.google.ar.core

class Anchor internal constructor(private val session: Session, val pose: Pose) {
    internal var attached = true

    /** STOPPED once detached, otherwise the session's state. */
    val trackingState: TrackingState
        get() = if (attached) session.trackingState() else TrackingState.STOPPED

    fun detach() = session.detach(this)
}
