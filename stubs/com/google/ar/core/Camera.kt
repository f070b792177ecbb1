// Stand-in for ARCore's com.google.ar.core.Camera (com.google.ar:core:1.56.0), part of a simulated
// device for this project, not ARCore: the simulated phone camera of one frame. The sensor pose is
// landscape; the display-oriented pose is it turned about Z to the display's rotation, and the view
// and projection matrices are those of the display geometry the session was given.
package com.google.ar.core

class Camera internal constructor(
    val pose: Pose,
    private val view: SimView,
    val trackingState: TrackingState,
) {
    val trackingFailureReason: TrackingFailureReason =
        if (trackingState == TrackingState.TRACKING) TrackingFailureReason.NONE else TrackingFailureReason.BAD_STATE

    val displayOrientedPose: Pose = pose.compose(SimScene.rotation(0.0, 0.0, 1.0, 90.0 * view.turns))

    val imageIntrinsics: CameraIntrinsics
        get() = CameraIntrinsics(SimScene.intrinsics(SimScene.IMAGE_W, SimScene.IMAGE_H))

    val textureIntrinsics: CameraIntrinsics get() = CameraIntrinsics(view.cam)

    /** World-to-camera matrix of the display-oriented pose, column-major. */
    fun getViewMatrix(viewMatrix: FloatArray, offset: Int) = displayOrientedPose.inverse().toMatrix(viewMatrix, offset)

    fun getProjectionMatrix(dest: FloatArray, offset: Int, near: Float, far: Float) =
        view.projection(dest, offset, near, far)
}
