// Stand-in for ARCore's com.google.ar.core.Config (com.google.ar:core:1.56.0), part of a simulated
// device for this project, not ARCore: the modes the app sets, with the real constants in the real
// order and ARCore's defaults; Session.configure applies them to the simulated frames.
package com.google.ar.core

@Suppress("UNUSED_PARAMETER")
class Config(session: Session) {
    enum class DepthMode { DISABLED, AUTOMATIC, RAW_DEPTH_ONLY }
    enum class SemanticMode { DISABLED, ENABLED }
    enum class LightEstimationMode { DISABLED, AMBIENT_INTENSITY, ENVIRONMENTAL_HDR }
    enum class PlaneFindingMode { DISABLED, HORIZONTAL, VERTICAL, HORIZONTAL_AND_VERTICAL }
    enum class UpdateMode { BLOCKING, LATEST_CAMERA_IMAGE }

    internal var depth = DepthMode.DISABLED
    internal var semantic = SemanticMode.DISABLED
    internal var light = LightEstimationMode.AMBIENT_INTENSITY
    internal var planes = PlaneFindingMode.HORIZONTAL
    internal var update = UpdateMode.BLOCKING

    fun setDepthMode(mode: DepthMode): Config { depth = mode; return this }
    fun setSemanticMode(mode: SemanticMode): Config { semantic = mode; return this }
    fun setLightEstimationMode(mode: LightEstimationMode): Config { light = mode; return this }
    fun setPlaneFindingMode(mode: PlaneFindingMode): Config { planes = mode; return this }
    fun setUpdateMode(mode: UpdateMode): Config { update = mode; return this }
}
