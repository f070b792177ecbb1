package art.federicomoran.arcapture.bench

import android.graphics.Bitmap

/** Pool de frames para alimentar a los modelos. */
class Frames(val bitmaps: List<Bitmap>, val info: FramesInfo) {
    /** Rotación cíclica sobre los frames. */
    fun at(i: Int): Bitmap = bitmaps[i % bitmaps.size]

    /**
     * Skips bitmaps that are already recycled, so calling release twice does not throw.
     */
    fun release() { for (b in bitmaps) if (!b.isRecycled) b.recycle() }
}
