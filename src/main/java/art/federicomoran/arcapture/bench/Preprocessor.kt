package art.federicomoran.arcapture.bench

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect

/**
 * Convierte un Bitmap a un ÚNICO array de entrada (FLOAT32 o bytes según el modelo).
 * El resize se hace con Canvas y escala directa al tamaño del modelo, aunque cambie el
 * aspect ratio.
 */
class Preprocessor(val model: BenchModel) {
    private val w = model.inputW
    private val h = model.inputH
    /**
     * Allocated once per model and overwritten on every prepare.
     */
    private val scaled = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    private val canvas = Canvas(scaled)
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val pixels = IntArray(w * h)
    val floats: FloatArray? = if (model.inputType == InputType.FLOAT32) FloatArray(w * h * 3) else null
    val bytes: ByteArray? = if (model.inputType != InputType.FLOAT32) ByteArray(w * h * 3) else null

    // Rects reutilizados entre llamadas.
    private val srcRect = Rect()
    private val dstRect = Rect(0, 0, w, h)

    fun prepare(src: Bitmap) {
        // The source rect covers the whole frame, so frames of any size are stretched to w x h.
        srcRect.set(0, 0, src.width, src.height)
        canvas.drawBitmap(src, srcRect, dstRect, paint)
        scaled.getPixels(pixels, 0, w, 0, 0, w, h)
        // Exactly one of floats and bytes is non-null, matching the writeInput contract.
        floats?.let { PixelConvert.toFloat(pixels, it, model.mean, model.std) }
            ?: PixelConvert.toBytes(pixels, bytes!!, model.inputType == InputType.INT8)
    }

    fun release() { if (!scaled.isRecycled) scaled.recycle() }
}
