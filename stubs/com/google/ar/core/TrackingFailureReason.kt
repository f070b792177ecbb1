// Stand-in for ARCore's com.google.ar.core.TrackingFailureReason (com.google.ar:core:1.56.0), part of a simulated
// device for this project, not ARCore: the real constants in the real order.
package com.google.ar.core

enum class TrackingFailureReason {
    NONE,
    BAD_STATE,
    INSUFFICIENT_LIGHT,
    EXCESSIVE_MOTION,
    INSUFFICIENT_FEATURES,
    CAMERA_UNAVAILABLE,
}
