// Stand-in for ARCore's com.google.ar.core.Coordinates2d (com.google.ar:core:1.56.0), part of a simulated
// device for this project, not ARCore: the real constants in the real order; Frame.transformCoordinates2d
// converts between them.
package com.google.ar.core

enum class Coordinates2d {
    TEXTURE_TEXELS,
    TEXTURE_NORMALIZED,
    IMAGE_PIXELS,
    IMAGE_NORMALIZED,
    OPENGL_NORMALIZED_DEVICE_COORDINATES,
    VIEW,
    VIEW_NORMALIZED,
}
