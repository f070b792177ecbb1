// Stand-in for ARCore's com.google.ar.core.TrackingState (com.google.ar:core:1.56.0), part of a simulated
// device for this project, not ARCore: the real constants in the real order.
package com.google.ar.core

enum class TrackingState {
    TRACKING,
    PAUSED,
    STOPPED,
}
