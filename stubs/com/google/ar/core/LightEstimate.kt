// Stand-in for ARCore's com.google.ar.core.LightEstimate (com.google.ar:core:1.56.0), part of a
// simulated device for this project, not ARCore: the simulated scene's lighting (SimScene): the sun as
// main light (direction toward it, world frame), the ambient sky and floor as 27 SH floats (9 real SH
// coefficients, l <= 2, RGB interleaved, radiance projection) and as an HDR cube map of 6 RGBA half-float
// faces (+X,-X,+Y,-Y,+Z,-Z), all zero unless the session runs ENVIRONMENTAL_HDR.
package com.google.ar.core

import android.graphics.PixelFormat
import android.media.Image
import android.util.Half

class LightEstimate internal constructor(private val mode: Config.LightEstimationMode, private val timestamp: Long) {
    enum class State { NOT_VALID, VALID }

    val state: State = if (mode == Config.LightEstimationMode.DISABLED) State.NOT_VALID else State.VALID
    private val hdr = mode == Config.LightEstimationMode.ENVIRONMENTAL_HDR

    val environmentalHdrMainLightDirection: FloatArray
        get() = if (hdr) SimScene.SUN_DIR.copyOf() else FloatArray(3)
    val environmentalHdrMainLightIntensity: FloatArray
        get() = if (hdr) SimScene.SUN_RGB.copyOf() else FloatArray(3)
    val environmentalHdrAmbientSphericalHarmonics: FloatArray
        get() = if (hdr) SimScene.AMBIENT_SH.copyOf() else FloatArray(27)

    fun acquireEnvironmentalHdrCubeMap(): Array<Image> {
        val n = SimScene.CUBE_N
        return Array(6) { f ->
            val b = ByteArray(n * n * 8)
            if (hdr) for (j in 0 until n) for (i in 0 until n) {
                val r = SimScene.radiance(SimScene.cubeDir(f, i, j, n))
                val o = (j * n + i) * 8
                for (c in 0 until 4) {
                    val h = Half.toHalf(if (c < 3) r[c].toFloat() else 1f).toInt()
                    b[o + 2 * c] = h.toByte()
                    b[o + 2 * c + 1] = (h shr 8).toByte()
                }
            }
            SimImage(PixelFormat.RGBA_F16, n, n, timestamp, 8, b)
        }
    }
}
