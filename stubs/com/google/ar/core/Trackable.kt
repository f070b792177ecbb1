// Stand-in for ARCore's com.google.ar.core.Trackable (com.google.ar:core:1.56.0), part of a simulated
// device for this project, not ARCore: what a hit result lies on (Plane, Point, DepthPoint).
package com.google.ar.core

interface Trackable {
    val trackingState: TrackingState
}
