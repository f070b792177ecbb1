package art.federicomoran.arcapture

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PixelFormat
import android.net.Uri
import android.opengl.GLSurfaceView
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import art.federicomoran.arcapture.bench.BenchActivity
import art.federicomoran.arcapture.bench.SessionKind
import java.io.File

/**
 * Pantalla principal: camara AR (GLSurfaceView con el [CaptureEngine] como renderer), capa
 * translucida de objetos 3D, [ToolOverlay] encima y una fila de botones. Vistas armadas en
 * codigo, sin layouts XML.
 */
class MainActivity : Activity() {

    /** El motor: renderer del GLSurfaceView. */
    lateinit var engine: CaptureEngine
        private set
    private lateinit var glView: GLSurfaceView
    private lateinit var overlay: ToolOverlay
    private lateinit var recButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        engine = CaptureEngine(this)
        val root = FrameLayout(this)
        glView = GLSurfaceView(this).apply {
            // Asks to keep the EGL context across pauses; if it is lost anyway, onSurfaceCreated
            // runs again and the engine rebinds a new camera texture.
            preserveEGLContextOnPause = true
            // An ES 2 context, matching the GLES20 calls in the engine.
            setEGLContextClientVersion(2)
            setRenderer(engine)
            // Continuous mode keeps onDrawFrame running, so the engine's blocking ARCore update
            // sets the pace.
            renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
        }
        root.addView(glView, match())
        // Capa de objetos: translucida, sobre la camara; su Surface la dibuja ObjectRenderer.
        val objLayer = SurfaceView(this).apply {
            // Media overlay order puts this surface above the GL view's surface and under the
            // normal views added after it.
            setZOrderMediaOverlay(true)
            holder.setFormat(PixelFormat.TRANSLUCENT)
            holder.addCallback(object : SurfaceHolder.Callback {
                override fun surfaceCreated(h: SurfaceHolder) {}
                override fun surfaceChanged(h: SurfaceHolder, format: Int, w: Int, ht: Int) {
                    // The renderer gets the new Surface and its size on every change, and null on
                    // destroy so it stops drawing into a released surface.
                    engine.objectRenderer.setSurface(h.surface, w, ht)
                }
                override fun surfaceDestroyed(h: SurfaceHolder) { engine.objectRenderer.setSurface(null, 0, 0) }
            })
        }
        root.addView(objLayer, match())
        overlay = ToolOverlay(this) { engine }.apply {
            // Touches in object mode go to ObjectTouch, built with the system touch slop and
            // reaching the engine through a lambda.
            objectTouch = ObjectTouch({ engine }, ViewConfiguration.get(this@MainActivity).scaledTouchSlop.toFloat())::onTouch
        }
        root.addView(overlay, match())

        val bar = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        recButton = button(bar, "Grabar") {
            // The label follows the request, not whether the GL thread has opened the recording
            // yet.
            engine.setRecording(!engine.wantRecording)
            recButton.text = if (engine.wantRecording) "Detener" else "Grabar"
        }
        button(bar, "Medir") { toggleMode(ToolOverlay.Mode.MEASURE) }
        button(bar, "Objetos") { toggleMode(ToolOverlay.Mode.OBJECT) }
        // Deleting and clearing run on the GL thread, like every other change to measurements and
        // objects.
        button(bar, "Borrar") { engine.onGlThread { engine.measure.deleteLast() } }
        button(bar, "Limpiar") { engine.onGlThread { engine.measure.clear() } }
        button(bar, "Calibrar") { calibrate() }
        button(bar, "Modelo") { pickModel() }
        button(bar, "Quitar") { engine.onGlThread { engine.objects.removeSelected() } }
        button(bar, "Quitar todos") { engine.onGlThread { engine.objects.removeAll() } }
        button(bar, "Ajustes") { editSettings() }
        button(bar, "Sesiones") { showSessions() }
        button(bar, "Bench") { startActivity(Intent(this, BenchActivity::class.java)) }
        button(bar, "Entrar") { login() }
        button(bar, "Salir") { AppAuth.get(this).logout(); toast("sesion cerrada") }
        val scroll = HorizontalScrollView(this).apply {
            setBackgroundColor(Color.argb(120, 0, 0, 0))
            addView(bar)
        }
        root.addView(scroll, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        setContentView(root)

        // Without camera permission the request is made here; onResume returns early until it is
        // granted.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), 1)
        }
        // Handles the case where the activity was launched by the login redirect itself.
        handleAuthRedirect(intent)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // firstOrNull also treats an empty result, such as a cancelled request, as denied.
        if (grantResults.firstOrNull() != PackageManager.PERMISSION_GRANTED) toast("sin permiso de camara no hay captura")
    }

    override fun onResume() {
        super.onResume()
        // Sin permiso todavia: se reanuda al volver del pedido de permiso.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return
        // If ARCore fails to resume, the GL view is not resumed, so the renderer never runs
        // against a session that did not resume.
        try { engine.resume() } catch (e: Exception) { toast("ARCore: ${e.message}"); return }
        glView.onResume()
    }

    override fun onPause() {
        super.onPause()
        // The GL view is paused first because engine.pause finishes the recording on this thread
        // and expects the GL thread to be stopped.
        glView.onPause()
        engine.pause()
        // engine.pause cleared wantRecording, so the label goes back to its idle text.
        recButton.text = "Grabar"
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the callback so upload progress no longer refreshes rows from a destroyed
        // activity.
        UploadManager.onChange = null
        engine.close()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleAuthRedirect(intent)
    }

    // ── herramientas ──

    private fun toggleMode(m: ToolOverlay.Mode) {
        // Tapping the active mode again switches to NONE.
        overlay.mode = if (overlay.mode == m) ToolOverlay.Mode.NONE else m
    }

    /** Medida real de la proxima medicion, en cm. */
    private fun calibrate() {
        val input = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            hint = "cm"
        }
        AlertDialog.Builder(this).setTitle("Medida real (cm)").setView(input)
            .setPositiveButton("OK") { _, _ ->
                val cm = input.text.toString().trim().replace(',', '.').toDoubleOrNull()
                if (cm == null || cm <= 0) { toast("medida invalida"); return@setPositiveButton }
                engine.onGlThread { engine.measure.calibTruthM = cm / 100.0; engine.measure.refresh() }
            }
            .setNegativeButton("Cancelar", null).show()
    }

    private fun pickModel() {
        // The keys are read once here, so the chosen index maps into the same list the dialog
        // shows.
        val keys = engine.objects.listAssets()
        AlertDialog.Builder(this).setTitle("Modelo")
            .setItems(keys.toTypedArray()) { _, i -> engine.onGlThread { engine.objects.selectAsset(keys[i]) } }
            .show()
    }

    /** Ajustes como texto clave=valor; valen desde la proxima configuracion o grabacion. */
    private fun editSettings() {
        val text = EditText(this).apply {
            setText(Settings.load(this@MainActivity).toText())
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            typeface = android.graphics.Typeface.MONOSPACE
        }
        AlertDialog.Builder(this).setTitle("Ajustes").setView(ScrollView(this).apply { addView(text) })
            .setPositiveButton("OK") { _, _ ->
                Settings.load(this).apply { update(text.text.toString()); save(this@MainActivity) }
                toast("ajustes guardados: valen desde la proxima grabacion")
            }
            .setNegativeButton("Cancelar", null).show()
    }

    // ── login ──

    private fun login() {
        val url = AppAuth.get(this).startLogin()
        // The login URL opens in an external browser, which returns through the redirect handled
        // below.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /** Vuelta del navegador (arcapture://oauth...): el canje del codigo va fuera del hilo principal. */
    private fun handleAuthRedirect(intent: Intent?) {
        val uri = intent?.data ?: return
        if (uri.scheme != "arcapture" || uri.host != "oauth") return
        val auth = AppAuth.get(this)
        // The code exchange runs on its own thread and reports back through runOnUiThread. A false
        // result means the response did not belong to this login.
        Thread({
            val msg = try {
                if (auth.completeLogin(uri.toString())) "sesion iniciada" else "respuesta de login ajena"
            } catch (e: Exception) { "login fallido: ${e.message}" }
            runOnUiThread { toast(msg) }
        }, "ar-login").start()
    }

    // ── sesiones y subida ──

    private fun showSessions() {
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(24, 12, 24, 12) }
        val wifi = Switch(this).apply {
            text = "solo Wi-Fi"
            isChecked = UploadPrefs.wifiOnly(this@MainActivity)
            setOnCheckedChangeListener { _, on -> UploadPrefs.setWifiOnly(this@MainActivity, on) }
        }
        val rows = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        list.addView(wifi)
        list.addView(rows)
        fillSessions(rows)
        // While the dialog is open, upload changes rebuild the rows on the UI thread; dismissing
        // the dialog clears the callback.
        UploadManager.onChange = { runOnUiThread { fillSessions(rows) } }
        AlertDialog.Builder(this).setTitle("Sesiones").setView(ScrollView(this).apply { addView(list) })
            .setPositiveButton("Cerrar", null)
            .setOnDismissListener { UploadManager.onChange = null }
            .show()
    }

    private fun fillSessions(rows: LinearLayout) {
        rows.removeAllViews()
        val states = UploadStateStore(this)
        // listFiles returns null when the sessions directory does not exist yet; orEmpty turns
        // that into an empty list.
        val dirs = File(filesDir, "sessions").listFiles { f -> f.isDirectory }.orEmpty()
            .sortedWith(FileNameDescendingComparator())
        if (dirs.isEmpty()) rows.addView(TextView(this).apply { text = "sin sesiones" })
        for (dir in dirs) {
            val closed = SessionKind.isClosed(dir)
            val item = UploadManager.items[dir.name]
            val line = StringBuilder("${dir.name}\n${SessionKind.of(dir).label} · ")
                .append(if (closed) "cerrada" else "abierta").append(" · ").append(states.get(dir.name))
            if (item != null) {
                line.append(" · ").append(item.phase)
                // Integer percentage, guarded against a zero total: 3 of 8 sent shows 37%.
                if (item.total > 0) line.append(" ").append(100 * item.sent / item.total).append('%')
                item.error?.let { line.append("\n").append(it) }
            }
            rows.addView(TextView(this).apply { text = line })
            val actions = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            // Each action rebuilds the rows at once to show the new state.
            button(actions, "Subir") { UploadManager.start(this, dir); fillSessions(rows) }
            button(actions, "Pausar") { UploadManager.pause(); fillSessions(rows) }
            if (item?.needsLogin == true) button(actions, "Entrar") { login() }
            rows.addView(actions)
        }
    }

    // ── utilidades de vistas ──

    private fun match() = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}

/** Boton plano armado en codigo, agregado a [parent]; lo usan la pantalla principal y el bench. */
internal fun button(parent: LinearLayout, label: String, onClick: (View) -> Unit): Button =
    Button(parent.context).apply {
        // Labels keep their case, and each button is added to parent immediately, so the order of
        // calls sets the order of buttons.
        text = label
        isAllCaps = false
        setOnClickListener(onClick)
        parent.addView(this)
    }
