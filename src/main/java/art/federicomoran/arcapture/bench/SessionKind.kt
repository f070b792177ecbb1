package art.federicomoran.arcapture.bench

import java.io.File

/**
 * Discriminador de tipo de sesión por nombre de directorio.
 *
 * Capturas (`index.json` al cerrar) y benches (`bench-*` con `bench.json` al cerrar).
 */
enum class SessionKind(val closedFile: String, val label: String) {
    CAPTURE("index.json",  "captura"),
    BENCH  ("bench.json", "bench");

    companion object {
        /**
         * Any directory not prefixed "bench-" is treated as a capture, including unrelated
         * directories.
         */
        fun of(dir: File): SessionKind =
            if (dir.name.startsWith(BenchIds.PREFIX)) BENCH else CAPTURE

        /**
         * A session counts as closed only once its kind's closing file exists; otherwise it is
         * still open.
         */
        fun isClosed(dir: File): Boolean =
            File(dir, of(dir).closedFile).exists()

        fun captures(dirs: List<File>): List<File> = dirs.filter { of(it) == CAPTURE }
    }
}
