package art.federicomoran.arcapture.bench

import art.federicomoran.arcapture.SessionPaths
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Random
import java.util.TimeZone

/**
 * ID de directorio de una corrida de benchmark. Reusa
 * [SessionPaths.validSid]; el prefijo `bench-` separa benchmarks de
 * capturas reales. Fecha inyectable para probarlo sin reloj.
 */
object BenchIds {

    /** "bench-yyyyMMdd-HHmmss-xxxx" (UTC, sufijo hexadecimal aleatorio) */
    fun newId(now: Date, rnd: Random = Random()): String {
        val day = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).apply {
            // UTC keeps the id independent of the device time zone.
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(now)
        // The suffix is four zero-padded lowercase hex digits, so 255 becomes "00ff".
        val sid = "$PREFIX$day-${"%04x".format(Locale.ROOT, rnd.nextInt(0x10000))}"
        // An id rejected by validSid throws IllegalStateException and is never returned.
        check(SessionPaths.validSid(sid)) { "id invalido: $sid" }
        return sid
    }

    const val PREFIX = "bench-"
}
