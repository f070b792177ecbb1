// Stand-in for Filament (com.google.android.filament:filament-android), a native GPU renderer
// not run here: same names and types as the real library for the members the app calls; it does
// no GPU work and keeps its state (entities, transforms, lights, scene contents) in plain objects.
package com.google.android.filament

/** Owns what it creates until destroyed; destroying something it does not own is an error. */
class Engine private constructor() {
    private val owned = HashSet<Any>()
    private val cameras = HashMap<Int, Camera>()
    private var destroyed = false

    val entityManager: EntityManager get() = EntityManager.get()
    val transformManager = TransformManager()
    val lightManager = LightManager()

    internal fun <T : Any> own(o: T): T {
        check(!destroyed) { "engine destroyed" }
        owned += o
        return o
    }

    internal fun owns(o: Any): Boolean = o in owned

    private fun drop(o: Any) {
        check(owned.remove(o)) { "${o.javaClass.simpleName} not created by this engine or already destroyed" }
    }

    fun createRenderer(): Renderer = own(Renderer(this))
    fun createScene(): Scene = own(Scene())
    fun createView(): View = own(View())
    fun createCamera(entity: Int): Camera = own(Camera(entity)).also { cameras[entity] = it }
    fun createSwapChain(surface: Any, flags: Long): SwapChain = own(SwapChain(surface, flags))

    /** No GPU command queue here: only checks the engine is alive. */
    fun flushAndWait() { check(!destroyed) { "engine destroyed" } }

    fun destroyRenderer(renderer: Renderer) = drop(renderer)
    fun destroyScene(scene: Scene) = drop(scene)
    fun destroyView(view: View) = drop(view)
    fun destroySwapChain(swapChain: SwapChain) = drop(swapChain)
    fun destroyIndirectLight(ibl: IndirectLight) = drop(ibl)
    fun destroyTexture(texture: Texture) = drop(texture)
    fun destroyColorGrading(colorGrading: ColorGrading) = drop(colorGrading)
    fun destroyCameraComponent(entity: Int) { cameras.remove(entity)?.let { drop(it) } }

    fun destroy() {
        destroyed = true
        owned.clear(); cameras.clear()
    }

    companion object {
        @JvmStatic fun create(): Engine {
            check(Filament.ready) { "Filament.init() not called" }
            return Engine()
        }
    }
}
