/*
 * Draws the camera's external OES texture across the whole viewport. The constructor creates the
 * texture with linear filtering and edge clamping and links a pass-through shader. It makes GL
 * calls, so it needs a current GL context on the calling thread. Each `draw()` copies eight
 * caller-supplied UV floats, one pair per corner in the order of `pos`, into a direct buffer. It
 * then renders a four-vertex triangle strip with depth testing off.
 */
package art.federicomoran.arcapture

import android.opengl.GLES11Ext
import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import javax.microedition.khronos.opengles.GL10

/** Quad a pantalla completa que muestra la textura OES; las coords de textura las pasa quien llama a [draw]. */
class CameraQuad {
    /**
     * Corners in strip order (bottom-left, bottom-right, top-left, top-right) span clip space from
     * -1 to 1, so no matrix is needed.
     */
    private val pos: FloatBuffer = buf(floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f))
    /**
     * Starts as zeros; every `draw()` overwrites it before use.
     */
    private val uv: FloatBuffer = buf(FloatArray(8))
    val texture: Int
    private val prog: Int
    private val aPos: Int; private val aUv: Int; private val uTex: Int

    init {
        val t = IntArray(1); GLES20.glGenTextures(1, t, 0); texture = t[0]
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE)

        val vs = "attribute vec2 aPos; attribute vec2 aUv; varying vec2 vUv; void main(){ gl_Position = vec4(aPos,0.0,1.0); vUv = aUv; }"
        val fs = "#extension GL_OES_EGL_image_external : require\nprecision mediump float; varying vec2 vUv; uniform samplerExternalOES uTex; void main(){ gl_FragColor = texture2D(uTex, vUv); }"
        prog = link(vs, fs)
        aPos = GLES20.glGetAttribLocation(prog, "aPos")
        aUv = GLES20.glGetAttribLocation(prog, "aUv")
        uTex = GLES20.glGetUniformLocation(prog, "uTex")
    }

    fun draw(uvs: FloatArray) {
        // `uvs` must supply 8 floats; fewer leave earlier values in place for the rest. Both
        // positions are rewound to 0 because GL reads from the buffer's current position.
        uv.position(0); uv.put(uvs); uv.position(0); pos.position(0)
        // Depth testing is disabled so the full-screen quad is never rejected by leftover depth
        // values.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST)
        GLES20.glUseProgram(prog)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture)
        GLES20.glUniform1i(uTex, 0)
        GLES20.glEnableVertexAttribArray(aPos); GLES20.glVertexAttribPointer(aPos, 2, GLES20.GL_FLOAT, false, 0, pos)
        GLES20.glEnableVertexAttribArray(aUv); GLES20.glVertexAttribPointer(aUv, 2, GLES20.GL_FLOAT, false, 0, uv)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        // Attributes are disabled afterwards so later draws with other programs don't read these
        // client buffers.
        GLES20.glDisableVertexAttribArray(aPos); GLES20.glDisableVertexAttribArray(aUv)
    }

    /** Esquinas del quad en NDC, las mismas que [pos]. */
    val ndc: FloatArray = floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)

    /**
     * GL reads client memory directly, so the buffer is direct and in native byte order, at 4
     * bytes per float.
     */
    private fun buf(a: FloatArray): FloatBuffer =
        ByteBuffer.allocateDirect(a.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().apply { put(a); position(0) }
    private fun compileShader(type: Int, src: String): Int {
        val s = GLES20.glCreateShader(type); GLES20.glShaderSource(s, src); GLES20.glCompileShader(s)
        val st = IntArray(1); GLES20.glGetShaderiv(s, GLES20.GL_COMPILE_STATUS, st, 0)
        // A compile failure throws with the driver's info log instead of returning an unusable
        // shader name.
        if (st[0] == 0) throw IllegalStateException("shader: " + GLES20.glGetShaderInfoLog(s))
        return s
    }
    private fun link(vs: String, fs: String): Int {
        val p = GLES20.glCreateProgram()
        GLES20.glAttachShader(p, compileShader(GLES20.GL_VERTEX_SHADER, vs))
        GLES20.glAttachShader(p, compileShader(GLES20.GL_FRAGMENT_SHADER, fs))
        GLES20.glLinkProgram(p); return p
    }
}
