/*
 * Collects a device report for a benchmark as JObj trees: hardware identity, CPU frequencies,
 * memory, HEVC encoders, GLES/Vulkan/OpenCL hints, GPU/DSP library files, ARCore, thermal and
 * battery readings, and runtime classes. Sysfs and procfs text is parsed by SysParse, system
 * properties are read by reflection, and GLES is queried through a throwaway EGL pbuffer context
 * on its own thread. device() is the aggregate entry point and nests cpu, memory, codecs, graphics
 * and libs through the private put extension. Through put, a sub-probe that throws becomes an
 * error string and the remaining fields are still written. The only shared state is the
 * thermal-zone list cached by zones().
 */
package art.federicomoran.arcapture.bench

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLExt
import android.opengl.GLES20
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import art.federicomoran.arcapture.JObj
import java.io.File
import java.lang.reflect.Method
import java.util.Locale

/** Sondas del dispositivo para la etapa 1 del bench: cada una devuelve un JObj. Las sondas envueltas en `put`
 *  guardan un fallo como texto de error sin abortar el resto. */
object BenchProbes {
    // Directorios y nombres de libs que se buscan; GLOBS son prefijos que solo se resuelven si el directorio se puede listar.
    private val DIRS = listOf(
        "/vendor/lib64", "/system/lib64", "/system_ext/lib64", "/odm/lib64",
        "/vendor/lib64/egl", "/vendor/lib64/hw", "/vendor/lib/rfsa/adsp", "/vendor/dsp/cdsp",
    )
    /**
     * Exact file names probed in every directory of DIRS, whether or not that directory can be
     * listed.
     */
    private val LIBS = listOf(
        "libcdsprpc.so", "libadsprpc.so", "libsdsprpc.so",
        "libhexagon_nn_stub.so", "libhexagon_nn_skel.so", "libhexagon_nn_skel_v68.so",
        "libQnnHtp.so", "libQnnHtpV68Stub.so", "libQnnHtpV68Skel.so", "libQnnHtpPrepare.so", "libQnnSystem.so",
        "libQnnGpu.so", "libQnnCpu.so", "libSnpe.so",
        "libOpenCL.so", "libOpenCL_adreno.so", "libvulkan.so", "vulkan.adreno.so",
        "libGLESv1_CM.so", "libGLESv2.so", "libGLESv3.so", "libEGL.so", "libGLESv2_adreno.so", "libEGL_adreno.so",
        "libadreno_utils.so", "libneuralnetworks.so", "libvndksupport.so",
    )
    /**
     * A listing entry is added when its name starts with any of these prefixes, e.g.
     * "libQnnHtpV73Skel.so" matches "libQnn".
     */
    private val GLOBS = listOf("libQnn", "libhexagon_nn", "libSnpe", "libOpenCL", "libcdsp", "libadsp", "libsdsp")

    /** Resultado de f, o el texto "error: <clase>: <mensaje>" si lanza. */
    private fun <T> safe(f: () -> T): Any? = try {
        // Any Throwable, including Errors such as a missing class, becomes a string value, so the
        // caller always gets something it can serialize.
        f()
    } catch (e: Throwable) {
        "error: " + e.javaClass.simpleName + ": " + e.message
    }

    /** Guarda el resultado de f como JSON crudo: JObj y listas tal cual, el resto citado con JObj.q. */
    private fun JObj.put(k: String, f: () -> Any?): JObj {
        // The error text from safe falls into the else branch, so a failed probe appears as a
        // quoted string under the same key.
        val v = safe(f)
        // A nested JObj is embedded as an object and a list as a JSON array of quoted elements;
        // every other value, including numbers and null, goes through JObj.q.
        val raw = when (v) {
            is JObj -> v.toString()
            is List<*> -> v.joinToString(",", "[", "]") { JObj.q(it) }
            else -> JObj.q(v)
        }
        // raw inserts the text without quoting it again, which is why v was serialized above.
        return this.raw(k, raw)
    }

    /** Presencia de libs de GPU/DSP en directorios conocidos, sin ejecutar ni cargar nada. dirs_listable dice qué
     *  directorios se pudieron listar (en los demás los globs no se resolvieron). */
    fun libs(): JObj {
        // One entry per existing file, carrying its path, readability and size.
        val found = mutableListOf<JObj>()
        val dirsListable = mutableListOf<String>()
        for (dir in DIRS) {
            val d = File(dir)
            // Reset for each directory; the LinkedHashSet keeps LIBS order first and drops a
            // globbed name that is already in LIBS.
            val names = LinkedHashSet<String>(LIBS)
            // File.list returns null, or throws, when SELinux or permissions block listing, and
            // such a directory is then checked only for the LIBS names.
            val listing = runCatching { d.list() }.getOrNull()
            if (listing != null) {
                dirsListable += dir
                // Globbed names are added only when the listing succeeded, so dirs_listable tells
                // which directories got the wider search.
                listing.filter { n -> GLOBS.any { n.startsWith(it) } }.forEach { names += it }
            }
            for (name in names) {
                val f = File(d, name)
                // An exists check that throws counts as absent.
                val exists = runCatching { f.exists() }.getOrDefault(false)
                if (!exists) continue
                // A size of -1 means length() threw; can_read is false when canRead() threw.
                found += JObj()
                    .s("path", f.path)
                    .b("can_read", runCatching { f.canRead() }.getOrDefault(false))
                    .n("size", runCatching { f.length() }.getOrDefault(-1L))
            }
        }
        // looked_for repeats the fixed list so a reader of the report can tell an absent file from
        // one that was never searched for.
        return JObj()
            .arr("present", found)
            .strs("dirs_listable", dirsListable)
            .strs("looked_for", LIBS)
            .s("note", "sin ejecutar ni cargar nada; si dirs_listable no incluye un directorio, solo se miraron los nombres de looked_for (glob no resuelto)")
    }

    /** `ro.*` vía android.os.SystemProperties reflexivo; null si falla o el valor está vacío. */
    fun systemProperty(key: String): String? = runCatching {
        // SystemProperties is a hidden class and is reached only by reflection; the two-argument
        // get takes a default, passed here as "".
        val clz = Class.forName("android.os.SystemProperties")
        val getter: Method = clz.getMethod("get", String::class.java, String::class.java)
        // Any reflection failure or cast failure ends in getOrNull, and an empty value is mapped
        // to null as well, so callers see one absent state.
        getter.invoke(null, key, "") as String
    }.getOrNull()?.ifEmpty { null }

    /** Topología de CPU a partir de cpuinfo_max_freq por núcleo, agrupada en clusters. */
    fun cpu(): JObj {
        // Each cpuN directory is read for cpufreq/cpuinfo_max_freq.
        val root = File("/sys/devices/system/cpu")
        val khz = mutableMapOf<String, String>()
        // When the directory cannot be listed, names cpu0..cpu(n-1) are built from
        // availableProcessors so each core is still tried.
        val entries = runCatching {
            root.list()?.filter { it.matches(Regex("cpu\\d+")) }?.sorted()
        }.getOrNull() ?: (0 until Runtime.getRuntime().availableProcessors()).map { "cpu$it" }
        for (e in entries) {
            // Cores whose file cannot be read are left out of the map instead of being recorded as
            // zero.
            val txt = runCatching { File(File(root, e), "cpufreq/cpuinfo_max_freq").readText() }.getOrNull()
            if (txt != null) khz[e] = txt
        }
        // Raw file text is handed to SysParse, which turns it into per-core frequencies and then
        // groups them into clusters.
        val freqs = SysParse.cpuMaxFreqKhz(khz)
        val clusters = SysParse.clusters(freqs)
        // Clusters are printed as count x GHz; with a pair of (2841600 kHz, 1 core), 2841600 / 1e6
        // = 2.8416 gives "1x2.84GHz". Locale.ROOT keeps the decimal point a dot.
        return JObj()
            .n("available_processors", Runtime.getRuntime().availableProcessors())
            .raw("max_khz", if (freqs.isEmpty()) "null" else freqs.entries.joinToString(",", "{", "}") { "\"cpu${it.key}\":${it.value}" })
            .strs("clusters", clusters.map { (f, n) -> "${n}x${"%.2f".format(Locale.ROOT, f.toDouble() / 1e6)}GHz" })
            .s("note", if (freqs.isEmpty()) "cpuinfo_max_freq no legible (SELinux)" else "de /sys/devices/system/cpu/*/cpufreq/cpuinfo_max_freq")
    }

    /**
     * Compares the ActivityManager totals with MemTotal parsed from /proc/meminfo, which is -1
     * when the file cannot be read or parsed, and adds the per-app Java heap limits.
     */
    fun memory(ctx: Context): JObj {
        val mi = ActivityManager.MemoryInfo()
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        am.getMemoryInfo(mi)
        return JObj()
            .n("total_bytes", mi.totalMem)
            .n("avail_bytes", mi.availMem)
            .n("meminfo_total_bytes", runCatching { SysParse.memTotalBytes(File("/proc/meminfo").readText()) }.getOrDefault(-1L))
            .n("java_heap_limit_mb", am.memoryClass)
            .n("java_heap_limit_large_mb", am.largeMemoryClass)
            .b("low_ram_device", am.isLowRamDevice)
    }

    /**
     * Lists every HEVC encoder with its distinct profiles; hevc_main10_encoder is true when at
     * least one of them lists any Main10 variant.
     */
    fun hevcMain10(): JObj {
        val encoders = mutableListOf<JObj>()
        var anyMain10 = false
        // REGULAR_CODECS leaves out codecs only suited to tunneled or secure playback.
        for (info in MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos) {
            if (!info.isEncoder) continue
            // Decoders and encoders without an HEVC MIME type are skipped before
            // getCapabilitiesForType is called.
            if (info.supportedTypes.none { it.equals(MediaFormat.MIMETYPE_VIDEO_HEVC, ignoreCase = true) }) continue
            val caps = info.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_HEVC)
            // Profiles repeat once per supported level, so distinct keeps each profile once.
            val profs = caps.profileLevels.map { it.profile }.distinct()
            // 2 = Main10, 4096 = Main10HDR10, 8192 = Main10HDR10Plus
            val main10 = profs.any { it == MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10 || it == MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10HDR10 || it == MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10HDR10Plus }
            if (main10) anyMain10 = true
            encoders += JObj()
                .s("name", info.name)
                .b("hardware", if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) info.isHardwareAccelerated else false)
                .b("main10", main10)
                .a("profiles", profs.toIntArray())
        }
        return JObj().b("hevc_main10_encoder", anyMain10).arr("hevc_encoders", encoders)
    }

    /** GLES vía PBuffer de EGL en un hilo aparte con timeout de 5 s; usa ES2 si no hay config ES3. */
    fun gles(): JObj {
        // res is written by the worker thread and read here after join.
        var res: JObj? = null
        val t = Thread {
            res = runCatching { glesInner() }.getOrElse { JObj().s("error", it.javaClass.simpleName + ": " + it.message) }
        }
        t.start()
        // If the EGL calls hang, join returns after 5000 ms and the probe reports "timeout"; the
        // worker thread is not stopped.
        t.join(5000)
        return res ?: JObj().s("error", "timeout")
    }

    private fun glesInner(): JObj {
        // EGL is set up and torn down inside this call, so no GL state leaks into the app's
        // renderer.
        val dpy = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        var es = 2
        // eglInitialize writes the major version into vers[0] and the minor into vers[1].
        val vers = IntArray(2)
        if (!EGL14.eglInitialize(dpy, vers, 0, vers, 1)) error("eglInitialize")
        try {
            // Requests a config that can render ES3 into a pbuffer; index 1 holds the
            // renderable-type bit so it can be swapped below.
            val attr = intArrayOf(EGL14.EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR, EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE)
            val cfg = arrayOfNulls<EGLConfig>(1)
            val n = IntArray(1)
            // A true return with n[0] == 0 means no matching config, so both conditions are
            // checked.
            if (EGL14.eglChooseConfig(dpy, attr, 0, cfg, 0, 1, n, 0) && n[0] != 0) {
                es = 3
            } else {
                // sin config ES3: se reintenta con ES2
                attr[1] = EGL14.EGL_OPENGL_ES2_BIT
                if (!EGL14.eglChooseConfig(dpy, attr, 0, cfg, 0, 1, n, 0) || n[0] <= 0) error("eglChooseConfig")
            }
            // The client version given to the context matches whichever renderable bit found a
            // config.
            val ctx = EGL14.eglCreateContext(dpy, cfg[0], EGL14.EGL_NO_CONTEXT, intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, es, EGL14.EGL_NONE), 0)
            // A 1x1 pbuffer is enough to make the context current so glGetString has a context to
            // read from.
            val surf = EGL14.eglCreatePbufferSurface(dpy, cfg[0], intArrayOf(EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE), 0)
            try {
                // Without a current context glGetString returns null.
                check(EGL14.eglMakeCurrent(dpy, surf, surf, ctx)) { "eglMakeCurrent" }
                return JObj()
                    .s("vendor", GLES20.glGetString(GLES20.GL_VENDOR))
                    .s("renderer", GLES20.glGetString(GLES20.GL_RENDERER))
                    .s("version", GLES20.glGetString(GLES20.GL_VERSION))
                    .n("context_es", es)
                    .s("egl_vendor", EGL14.eglQueryString(dpy, EGL14.EGL_VENDOR))
                    .s("egl_version", EGL14.eglQueryString(dpy, EGL14.EGL_VERSION))
            } finally {
                // The context is released before surface and context are destroyed, so neither is
                // destroyed while still current on this thread.
                EGL14.eglMakeCurrent(dpy, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
                EGL14.eglDestroySurface(dpy, surf)
                EGL14.eglDestroyContext(dpy, ctx)
            }
        } finally {
            // The outer finally terminates the display even when config choice or context creation
            // failed.
            EGL14.eglTerminate(dpy)
        }
    }

    /** Vulkan según las features del sistema, GLES vía EGL y presencia de libOpenCL. */
    fun graphics(ctx: Context): JObj {
        val pm = ctx.packageManager
        // The Vulkan hardware version feature stores the packed API version in
        // FeatureInfo.version; SysParse turns it into text and the raw value stays alongside it.
        val vkVer = pm.systemAvailableFeatures.firstOrNull { it.name == PackageManager.FEATURE_VULKAN_HARDWARE_VERSION }?.version
        val vkLvl = pm.systemAvailableFeatures.firstOrNull { it.name == PackageManager.FEATURE_VULKAN_HARDWARE_LEVEL }?.version
        // Solo existencia de la lib; no se carga libOpenCL desde Java.
        val openclLibs = listOf("/vendor/lib64/libOpenCL.so", "/system/lib64/libOpenCL.so", "/vendor/lib64/libOpenCL_adreno.so")
            .filter { File(it).exists() }
        // gles runs through put, so a timeout or EGL error becomes a field value and the remaining
        // graphics fields are still written.
        return JObj()
            .put("gles") { gles() }
            .s("vulkan_hardware_version", vkVer?.let { SysParse.vulkanVersion(it) })
            .n("vulkan_hardware_version_raw", vkVer ?: -1)
            .n("vulkan_hardware_level", vkLvl ?: -1)
            .s("gles_version_feature", String.format(Locale.ROOT, "0x%x", pm.systemAvailableFeatures.firstOrNull { it.name == null }?.reqGlEsVersion ?: 0))
            .strs("opencl_libs", openclLibs)
            .s("opencl_version", null) // ver opencl_note
            .s("opencl_note", "la version de OpenCL solo se obtiene con clGetPlatformInfo (nativo); no se carga libOpenCL desde Java. Ver gpu_backend efectivo en las mediciones.")
    }

    /**
     * Build fields and system properties are written directly; the heavier sub-probes go through
     * put, so one of them failing does not lose the rest of the report.
     */
    fun device(ctx: Context): JObj {
        val pm = ctx.packageManager
        return JObj()
            .s("model", Build.MODEL)
            .s("manufacturer", Build.MANUFACTURER)
            .s("device", Build.DEVICE)
            .s("board", Build.BOARD)
            .s("hardware", Build.HARDWARE)
            .s("android_release", Build.VERSION.RELEASE)
            .n("sdk_int", Build.VERSION.SDK_INT)
            .strs("abis", Build.SUPPORTED_ABIS.toList())
            .s("fingerprint", Build.FINGERPRINT)
            .b("emulator", looksLikeEmulator())
            .s("soc", if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) "${Build.SOC_MANUFACTURER} ${Build.SOC_MODEL}" else null)
            .s("ro_board_platform", systemProperty("ro.board.platform"))
            .s("ro_hardware", systemProperty("ro.hardware"))
            .s("ro_soc_model", systemProperty("ro.soc.model"))
            .put("cpu") { cpu() }
            .put("memory") { memory(ctx) }
            .put("codecs") { hevcMain10() }
            .put("graphics") { graphics(ctx) }
            .put("libs") { libs() }
            .b("feature_vulkan_compute", pm.hasSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_COMPUTE))
    }

    /**
     * Heuristic match on build strings; true when any one substring matches.
     */
    fun looksLikeEmulator(): Boolean =
        Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator") ||
            Build.HARDWARE.contains("ranchu") || Build.HARDWARE.contains("goldfish") ||
            Build.MODEL.contains("Emulator") || Build.MODEL.contains("sdk_gphone")

    /**
     * Reports whether the package com.google.ar.core is installed and whether the device declares
     * the AR camera feature.
     */
    fun arcore(ctx: Context): JObj {
        // getPackageInfo throws when the package is not installed, which runCatching turns into
        // null and present = false.
        val ver = runCatching { ctx.packageManager.getPackageInfo("com.google.ar.core", 0).versionName }.getOrNull()
        return JObj()
            .b("present", ver != null)
            .s("package_version", ver)
            .b("feature_camera_ar", ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_AR))
            .s("note", "Bench etapa 1 no abre ninguna Session de ARCore; present = Google Play Services for AR instalado")
    }

    /**
     * Snapshot of the thermal state; t_ms lets several snapshots taken during a run be lined up in
     * time.
     */
    fun thermal(ctx: Context): JObj {
        val out = JObj().n("t_ms", System.currentTimeMillis())
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
        // currentThermalStatus needs API 29 and getThermalHeadroom API 30; older devices write
        // null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) out.put("status") { pm.currentThermalStatus } else out.s("status", null)
        // getThermalHeadroom returns NaN when no forecast is available, mapped to null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) out.put("headroom_10s") { val h = pm.getThermalHeadroom(10); if (h.isNaN()) null else h.toDouble() } else out.s("headroom_10s", null)
        // Passing a null receiver returns the sticky ACTION_BATTERY_CHANGED intent without
        // subscribing; it can be null.
        val bat = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        // The temperature extra is in tenths of a degree Celsius: 312 becomes 31.2. Int.MIN_VALUE
        // marks a missing extra.
        out.put("battery_temp_c") { bat?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)?.let { if (it == Int.MIN_VALUE) null else it / 10.0 } }
        out.put("battery_level") { bat?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) }
        out.put("battery_status") { bat?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) }
        out.put("zones") { zones() }
        return out
    }

    /**
     * Cached list of (zone type, temp file); set on the first call to zones(), even when empty.
     */
    private var zoneNames: List<Pair<String, File>>? = null

    /** Temperaturas de hasta 8 zonas térmicas de interés (cpu, gpu, skin, batería); la lista de zonas se calcula una vez. */
    private fun zones(): JObj {
        // Once zoneNames is set, including to an empty list after a failed listing, sysfs is never
        // listed again.
        val filt = zoneNames ?: run {
            val z = runCatching { File("/sys/class/thermal").listFiles() }.getOrNull()
                ?.filter { it.name.startsWith("thermal_zone") }?.sortedBy { it.name }
                ?.mapNotNull {
                    val type = runCatching { File(it, "type").readText().trim() }.getOrNull() ?: return@mapNotNull null
                    // Only zone types that start with cpu, cpuss or gpuss, or that contain skin or
                    // battery, are kept.
                    if (type.startsWith("cpu") || type.startsWith("gpuss") || type.contains("skin") || type.contains("battery") || type.startsWith("cpuss"))
                        type to File(it, "temp") else null
                }?.take(8) ?: emptyList()
            zoneNames = z; z
        }
        val o = JObj()
        for ((n, f) in filt) {
            val t = runCatching { f.readText() }.getOrNull()
            // Zones whose temp cannot be read or parsed are left out of the object instead of
            // being written as null.
            SysParse.thermalC(t)?.let { o.n(n, it) }
        }
        return o
    }

    /** Versión de LiteRT y presencia de clases/libs del runtime vía Class.forName; las sondas que fallan quedan
     *  como "error: ...". */
    fun runtime(ctx: Context): JObj {
        // Fixed version string written as is, not read from the runtime.
        val out = JObj().s("litert_version", "2.3.0")
        // TensorFlowLite is resolved by reflection, so a missing runtime becomes an error string
        // through put instead of a crash.
        out.put("tflite_runtime_version") { Class.forName("org.tensorflow.lite.TensorFlowLite").getMethod("runtimeVersion").invoke(null) as String }
        out.put("tflite_schema_version") { Class.forName("org.tensorflow.lite.TensorFlowLite").getMethod("schemaVersion").invoke(null) as String }
        listOf(
            "legacy_gpu_delegate_class" to "org.tensorflow.lite.gpu.GpuDelegate",
            "nnapi_delegate_class" to "org.tensorflow.lite.nnapi.NnApiDelegate",
            "delegate_interface" to "org.tensorflow.lite.Delegate",
        ).forEach { (k, cls) -> out.b(k, runCatching { Class.forName(cls); true }.getOrDefault(false)) }
        val libDir = ctx.applicationInfo.nativeLibraryDir
        out.s("native_library_dir", libDir)
        // These files exist on disk only when native libraries are extracted, so the list is read
        // together with extract_native_libs.
        out.strs("litert_libs_in_native_library_dir", listOf("libLiteRt.so", "liblitert_jni.so", "libLiteRtClGlAccelerator.so").filter { File(libDir, it).exists() })
        out.b("extract_native_libs", (ctx.applicationInfo.flags and ApplicationInfo.FLAG_EXTRACT_NATIVE_LIBS) != 0)
        out.s("native_libs_note", "lista vacia con extract_native_libs=false = las libs corren mapeadas desde el apk (normal con minSdk >= 23)")
        // toList turns the result into a List so put serializes it as a JSON array.
        out.put("available_accelerators") { LiteRtCm.availableAccelerators(ctx).toList() }
        return out
    }
}
