package art.federicomoran.arcapture

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.opengl.GLSurfaceView
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Arranque de la app en su host (Robolectric), no un test: `mvn -q test -Dtest=AppLauncher`.
 * Crea MainActivity por su ciclo de vida real, hace la parte del hilo GL (surface creada,
 * cambiada y N cuadros por el renderer que registró la actividad), imprime lo que muestra el
 * overlay y escribe un PNG de la ventana (-Dframes=N, -Dpng=ruta, -Dmode=MEASURE).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
class AppLauncher {
    @Test
    fun start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = act.window.decorView
        val gl = views(root).filterIsInstance<GLSurfaceView>().first()
        // -Dmode=MEASURE|OBJECT pone el overlay en ese modo, como los botones Medir y Objetos.
        System.getProperty("mode")?.let { views(root).filterIsInstance<ToolOverlay>().first().mode = ToolOverlay.Mode.valueOf(it) }
        val renderer = act.engine
        renderer.onSurfaceCreated(null, null)
        renderer.onSurfaceChanged(null, gl.width, gl.height)
        repeat(System.getProperty("frames", "60").toInt()) {
            renderer.onDrawFrame(null)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        // El lienzo anota cada texto que dibujan las vistas: es lo que el overlay muestra.
        val canvas = object : Canvas(bmp) {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
                println("overlay: $text"); super.drawText(text, x, y, paint)
            }
        }
        root.draw(canvas)
        val png = File(System.getProperty("png", "target/app.png")).absoluteFile
        png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("ventana ${root.width}x${root.height} -> $png")
    }
}
