package art.federicomoran.arcapture.bench

import java.util.Locale

/**
 * Parseo puro de contenidos de archivos de sistema (sin IO directo); acá solo se interpreta.
 */
object SysParse {

    /** cpuN -> max_freq_kHz a partir de un mapa nombre -> contenido. */
    fun cpuMaxFreqKhz(files: Map<String, String>): Map<Int, Long> {
        val out = sortedMapOf<Int, Long>()
        // Only names that are exactly "cpu" plus digits match, so "cpufreq" is skipped.
        val re = Regex("^cpu(\\d+)$")
        for ((name, content) in files) {
            val m = re.matchEntire(name) ?: continue
            // Guards against digit runs too large for an Int.
            val cpu = m.groupValues[1].toIntOrNull() ?: continue
            // Content that is not a number drops that CPU instead of failing the whole map.
            content.trim().toLongOrNull()?.let { out[cpu] = it }
        }
        return out
    }

    /**
     * Agrupa CPUs por clase de frecuencia máxima: (freq_khz, cantidad_de_CPUs) ordenado de la
     * frecuencia más alta a la más baja.
     */
    fun clusters(freqs: Map<Int, Long>): List<Pair<Long, Int>> =
        freqs.values.groupingBy { it }.eachCount()
            .toList()
            .sortedByDescending { it.first }

    /** MemTotal en bytes a partir de la primera línea "MemTotal:  X kB". -1 si no se encuentra. */
    fun memTotalBytes(meminfo: String): Long {
        val line = meminfo.lineSequence().firstOrNull { it.startsWith("MemTotal:") } ?: return -1
        // Takes the first run of digits, e.g. "MemTotal: 3912345 kB" gives 3912345 * 1024 bytes.
        val kb = Regex("(\\d+)").find(line)?.value?.toLongOrNull() ?: return -1
        return kb * 1024
    }

    /**
     * Convierte un valor de thermal zone a °C. Acepta milli-°C (p.ej. 51000 = 51 °C) o °C
     * directo. Lo normaliza; null si no es numérico o queda fuera de un rango plausible.
     */
    fun thermalC(raw: String?): Double? {
        val n = raw?.trim()?.toLongOrNull() ?: return null
        // Magnitudes of 1000 or more are milli-°C (51000 gives 51.0); smaller values are whole °C
        // (45 gives 45.0).
        val celsius = if (kotlin.math.abs(n) >= 1000) n / 1000.0 else n.toDouble()
        return if (celsius in -40.0..150.0) celsius else null
    }

    /**
     * Decodifica la versión de Vulkan (u32 packed, VK_API_VERSION) a "major.minor.patch"
     * (10/10/12 bits).
     */
    fun vulkanVersion(v: Int): String =
        "%d.%d.%d".format(Locale.ROOT, v ushr 22, (v ushr 12) and 0x3FF, v and 0xFFF)
}
