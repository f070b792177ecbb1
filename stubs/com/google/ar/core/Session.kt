// Stand-in for ARCore's com.google.ar.core.Session (com.google.ar:core:1.56.0), part of a simulated
// device for this project, not ARCore: runs the simulated phone of SimScene. Each update() is the next
// camera frame of the chosen camera config (30 fps: timestamps 33,333,333 ns apart; a pause skips the
// frames it lasted), with the floor plane detected after the first frames.
package com.google.ar.core

import android.content.Context
import android.util.Range
import android.util.Size
import com.google.ar.core.exceptions.SessionPausedException

@Suppress("UNUSED_PARAMETER")
class Session(context: Context) {
    val supportedCameraConfigs: List<CameraConfig> = listOf(
        CameraConfig(Size(SimScene.IMAGE_W, SimScene.IMAGE_H), Size(1920, 1440), Range(30, 30), "0"),
        CameraConfig(Size(SimScene.IMAGE_W, SimScene.IMAGE_H), Size(1280, 960), Range(30, 30), "0"),
        CameraConfig(Size(SimScene.IMAGE_W, SimScene.IMAGE_H), Size(1920, 1440), Range(60, 60), "0"),
    )
    private var chosenConfig = supportedCameraConfigs[0]
    val cameraConfig: CameraConfig get() = chosenConfig
    internal var config = Config(this)
        private set

    private var resumed = false
    private var closed = false
    private var rotation = 0
    private var viewW = 0
    private var viewH = 0
    private var textureName = 0
    /** Frames produced so far (scene time = frames x period); -1 before the first. */
    private var frameNo = -1L
    private var baseNs = 0L
    private var pausedAtNs = 0L
    private var plane: Plane? = null
    private var planeFrame = 0L
    private val anchors = ArrayList<Anchor>()

    fun setCameraConfig(cameraConfig: CameraConfig) { chosenConfig = cameraConfig }

    fun isDepthModeSupported(mode: Config.DepthMode): Boolean = true
    fun isSemanticModeSupported(mode: Config.SemanticMode): Boolean = true

    fun configure(config: Config) {
        this.config = config
        // Plane finding off drops the floor plane; turning it on finds it again after the first frames.
        if (config.planes == Config.PlaneFindingMode.DISABLED) plane = null
    }

    fun setCameraTextureName(textureId: Int) { textureName = textureId }

    fun setDisplayGeometry(displayRotation: Int, widthPx: Int, heightPx: Int) {
        rotation = displayRotation; viewW = widthPx; viewH = heightPx
    }

    fun resume() {
        check(!closed) { "session closed" }
        if (resumed) return
        resumed = true
        // Frames keep coming while paused: the time paused is skipped over.
        if (frameNo >= 0) frameNo += (System.nanoTime() - pausedAtNs) / periodNs()
    }

    fun pause() {
        if (!resumed) return
        resumed = false
        pausedAtNs = System.nanoTime()
    }

    fun close() {
        pause()
        closed = true
        anchors.forEach { it.attached = false }
        anchors.clear()
    }

    private fun periodNs(): Long = 1_000_000_000L / cameraConfig.fpsRange.upper

    /** The next camera frame. */
    fun update(): Frame {
        if (!resumed) throw SessionPausedException()
        if (frameNo < 0) baseNs = System.nanoTime()
        frameNo += 1
        val period = periodNs()
        val ts = baseNs + frameNo * period
        val t = frameNo * period / 1e9
        if (plane == null && config.planes != Config.PlaneFindingMode.DISABLED &&
            config.planes != Config.PlaneFindingMode.VERTICAL && frameNo >= SimScene.PLANE_AFTER_FRAMES) {
            plane = Plane(this, floorBase(t))
            planeFrame = frameNo
        }
        plane?.grow((frameNo - planeFrame) * period / 1e9)
        val tex = cameraConfig.textureSize
        val k = SimScene.intrinsics(tex.width, tex.height)
        return Frame(this, ts, frameNo, SimScene.sensorPose(t), SimView(rotation, viewW, viewH, k), plane,
            config, period)
    }

    /** Where the camera's centre ray meets the floor, turned 20 degrees about the normal. */
    private fun floorBase(t: Double): Pose {
        val pose = SimScene.sensorPose(t)
        val d = pose.rotateVector(floatArrayOf(0f, 0f, -1f))
        val o = floatArrayOf(pose.tx(), pose.ty(), pose.tz())
        val s = (SimScene.floorT(o, d) ?: 2.0).toFloat()
        return Pose.makeTranslation(o[0] + s * d[0], 0f, o[2] + s * d[2])
            .compose(SimScene.rotation(0.0, 1.0, 0.0, 20.0))
    }

    internal fun trackingState(): TrackingState = when {
        closed -> TrackingState.STOPPED
        resumed -> TrackingState.TRACKING
        else -> TrackingState.PAUSED
    }

    val allAnchors: Collection<Anchor> get() = ArrayList(anchors)

    fun <T : Trackable> getAllTrackables(filterType: Class<T>): Collection<T> =
        listOfNotNull(plane).filter { filterType.isInstance(it) }.map { filterType.cast(it) }

    internal fun attach(pose: Pose): Anchor = Anchor(this, pose).also { anchors.add(it) }

    internal fun detach(anchor: Anchor) {
        anchor.attached = false
        anchors.remove(anchor)
    }
}
