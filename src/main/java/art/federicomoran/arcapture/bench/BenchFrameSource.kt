/*
 * Builds benchmark frame sets from three sources: a capture session's video.mp4, one decoded
 * image, or a fixed synthetic pattern. Each path returns Frames with a FramesInfo that records the
 * source kind, label, frame count, original and output sizes, the picked video indices and a note
 * on the method used. Sizing, index spacing and pixel generation come from BenchFrames, so frames
 * are only ever shrunk, never enlarged. sessionsWithVideo lists the candidate directories, newest
 * name first, which fromSession then reads.
 */
package art.federicomoran.arcapture.bench

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.os.Build
import java.io.File
import java.io.InputStream

/**
 * Obtiene cuadros [Frames] de una sesion de captura (su video.mp4), de una
 * imagen o de un patron sintetico, reescalados a `maxSide`. Si no se puede
 * decodificar nada lanza IllegalArgumentException.
 */
object BenchFrameSource {

    /** Sesiones directas de captura que conservan video.mp4, mas reciente primero. */
    fun sessionsWithVideo(root: File): List<File> =
        SessionKind.captures(root.listFiles()?.filter { it.isDirectory } ?: emptyList())
            .filter { File(it, "video.mp4").isFile }
            .sortedByDescending { it.name }

    /** Equiespacia [count] cuadros reales del video.mp4 de [dir]. */
    fun fromSession(
        dir: File,
        count: Int,
        maxSide: Int,
        progress: (Int, Int) -> Unit = { _, _ -> },
        cancelled: () -> Boolean = { false },
    ): Frames {
        // The retriever holds native resources, and the finally block releases it on every exit,
        // including a failed require or a throwing setDataSource.
        val mmr = MediaMetadataRetriever()
        try {
            mmr.setDataSource(File(dir, "video.mp4").path)
            // Width, height and duration fall back to 0 when the metadata is absent or not an
            // integer.
            val w0 = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                ?.toIntOrNull() ?: 0
            val h0 = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                ?.toIntOrNull() ?: 0
            val durationMs = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull() ?: 0L

            // Conteo de cuadros si la API lo expone (28+); si no, se muestrea por tiempo.
            val countApi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            val frameCount = if (countApi)
                mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT)
                    ?.toIntOrNull() ?: 0
            else 0
            // Frames are extracted by index only on API 28+ with a positive frame count; otherwise
            // they are sampled by timestamp.
            val useIndex = countApi && frameCount > 0
            // Techo burdo de cuadros cuando no hay conteo: ~30 fps.
            val total = if (useIndex) frameCount
                        else (durationMs * 30L / 1000L).toInt().coerceAtLeast(1)

            // Without a frame count, a 10000 ms video gives total 300, and equispaced(300, 5)
            // picks 30, 90, 150, 210 and 270.
            val indices = BenchFrames.equispaced(total, count)
            val (dstW, dstH) = BenchFrames.scaledSize(w0, h0, maxSide)

            val out = ArrayList<Bitmap>(indices.size)
            // This list holds only the indices that decoded, so it stays aligned position by
            // position with out.
            val pickedIdx = ArrayList<Int>(indices.size)
            for ((k, idx) in indices.withIndex()) {
                // Cancelling stops before the next decode; frames already decoded are kept and
                // still returned if there are any.
                if (cancelled()) break
                // The timestamp is in microseconds: for idx 150 of 300 in a 10000 ms video it is
                // 10000*1000*150/300 = 5,000,000.
                val raw = if (useIndex) mmr.getFrameAtIndex(idx)
                          else mmr.getFrameAtTime(durationMs * 1000L * idx / total,
                                                  MediaMetadataRetriever.OPTION_CLOSEST)
                // A null frame is skipped, so out can end up with fewer than count frames.
                if (raw != null) {
                    val bmp = if (raw.width != dstW || raw.height != dstH) {
                        val scaled = Bitmap.createScaledBitmap(raw, dstW, dstH, true)
                        // createScaledBitmap can return the same instance, so raw is recycled only
                        // when a new bitmap was made.
                        if (scaled !== raw) raw.recycle()
                        scaled
                    } else raw
                    out.add(bmp)
                    pickedIdx.add(idx)
                }
                // Progress counts every attempted index, including failed ones.
                progress(k + 1, indices.size)
            }
            // Throws IllegalArgumentException when nothing decoded, which includes cancelling
            // before the first frame.
            require(out.isNotEmpty()) {
                "no se pudo decodificar ningun cuadro de " + "${dir.name}/video.mp4"
            }
            return Frames(out, FramesInfo(
                "session",
                dir.name,
                out.size,
                w0,
                h0,
                out[0].width,
                out[0].height,
                pickedIdx.toIntArray(),
                if (useIndex) "getFrameAtIndex sobre $frameCount cuadros"
                else "getFrameAtTime CLOSEST (sin conteo de cuadros, API<28)",
            ))
        } finally {
            // Errors from release are swallowed so they cannot replace the result or the original
            // exception.
            runCatching { mmr.release() }
        }
    }

    /**
     * Una sola imagen como fuente (documentado: NO son cuadros reales de
     * captura).
     */
    fun fromImage(stream: InputStream, label: String, maxSide: Int): Frames {
        // decodeStream gives null for undecodable data, and that is turned into
        // IllegalArgumentException.
        val raw = BitmapFactory.decodeStream(stream)
            ?: throw IllegalArgumentException("no se pudo decodificar la imagen")
        val (dstW, dstH) = BenchFrames.scaledSize(raw.width, raw.height, maxSide)
        val base = if (dstW != raw.width) {
            val scaled = Bitmap.createScaledBitmap(raw, dstW, dstH, true)
            raw.recycle()
            scaled
        } else raw
        // Video indices do not apply to an image, so the picked-index array is empty.
        return Frames(listOf(base), FramesInfo(
            "image",
            label,
            1,
            raw.width,
            raw.height,
            base.width,
            base.height,
            IntArray(0),
            "una imagen repetida; NO son cuadros reales de captura",
        ))
    }

    /** Patron sintetico determinista (degradado + cuadricula + ruido con semilla fija). */
    fun synthetic(w: Int = 960, h: Int = 540): Frames {
        // ARGB_8888 matches the packed ARGB ints, and a stride of w lays the rows out
        // contiguously; the fixed seed gives the same pixels on every call.
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        bmp.setPixels(BenchFrames.syntheticPixels(w, h), 0, w, 0, 0, w, h)
        return Frames(listOf(bmp), FramesInfo(
            "synthetic",
            null,
            1,
            w,
            h,
            w,
            h,
            IntArray(0),
            "patron sintetico determinista (degradado + cuadricula + ruido); " +
                "NO son cuadros reales de captura",
        ))
    }
}
