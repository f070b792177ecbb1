// Stand-in for ARCore's com.google.ar.core.CameraConfig (com.google.ar:core:1.56.0), part of a
// simulated device for this project, not ARCore: one of the simulated back camera's configurations
// (CPU image size, GPU texture size, frame rate range); the session's frames follow the one set.
package com.google.ar.core

import android.util.Range
import android.util.Size

class CameraConfig internal constructor(
    val imageSize: Size,
    val textureSize: Size,
    val fpsRange: Range<Int>,
    val cameraId: String,
)
