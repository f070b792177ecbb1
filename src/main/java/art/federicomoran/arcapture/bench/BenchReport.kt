package art.federicomoran.arcapture.bench

import art.federicomoran.arcapture.JObj
import java.io.File
import java.io.IOException

/** El documento bench.json (tambien el parcial de progreso) y su escritura atomica. */
object BenchReport {
    fun build(
        id: String, startedUtc: String, status: String, app: JObj, device: JObj, arcore: JObj,
        cfg: BenchConfig, framesInfo: FramesInfo, models: List<JObj>, runtime: JObj,
        thermalBefore: JObj, measurements: List<Measurement>, currentCombo: String?, parallel: String?,
    ): JObj = JObj()
        .s("id", id)
        .s("started_utc", startedUtc)
        .s("status", status)
        .o("app", app)
        .o("device", device)
        .o("arcore", arcore)
        .o("config", cfg.toJson())
        .o("frames", framesInfo.toJson())
        .arr("models", models)
        .o("runtime", runtime)
        .o("thermal_before", thermalBefore)
        .arr("measurements", measurements.map { it.toJson() })
        .s("current_combo", currentCombo)
        .s("parallel", parallel)

    /** Escribe a un temporal al lado y lo renombra: quien lee ve el archivo viejo o el nuevo entero. */
    fun writeAtomic(file: File, text: String) {
        file.parentFile?.mkdirs()
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(text)
        if (!tmp.renameTo(file)) throw IOException("no se pudo renombrar ${tmp.path} a ${file.path}")
    }
}
