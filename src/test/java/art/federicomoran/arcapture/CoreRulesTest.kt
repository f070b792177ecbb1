package art.federicomoran.arcapture

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/** Reglas de Conv, ar_epoch, huecos/slots y JSON sobre las que se apoyan la captura, la medida y los objetos. */
class CoreRulesTest {
    private fun unit(vararg q: Double): DoubleArray {
        val n = Math.sqrt(q.sumOf { it * it })
        return DoubleArray(4) { q[it] / n }
    }

    @Test
    fun convAxesAndQuaternionsAgreeWithGeo() {
        // Y-up -> Z-up: arriba de ARCore es +Z, y -Z de ARCore (adelante) es +Y.
        assertArrayEquals(doubleArrayOf(0.0, 0.0, 1.0), Conv.worldPoint(0f, 1f, 0f), 1e-12)
        assertArrayEquals(doubleArrayOf(0.0, 1.0, 0.0), Conv.worldPoint(0.0, 0.0, -1.0), 1e-12)
        val v = doubleArrayOf(0.3, -1.2, 2.5)
        val m = Conv.m
        assertArrayEquals(Conv.worldVector(v), DoubleArray(3) { r -> m[r * 3] * v[0] + m[r * 3 + 1] * v[1] + m[r * 3 + 2] * v[2] }, 1e-12)

        // Pose de cámara: un punto local de la cámara va al mismo lugar por los dos caminos
        // (el marco local de la cámara no cambia con worldQuat).
        val q = unit(0.1, 0.7, -0.2, 0.65)
        val t = doubleArrayOf(0.4, 1.5, -2.0)
        val local = doubleArrayOf(0.05, -0.02, -1.0)
        val arcoreWorld = Geo.transform(q, t, local)
        val qAr = Conv.worldQuat(q[0].toFloat(), q[1].toFloat(), q[2].toFloat(), q[3].toFloat())
        assertArrayEquals(Conv.worldPoint(arcoreWorld), Geo.transform(qAr, Conv.worldPoint(t), local), 1e-6)
        assertArrayEquals(q, Conv.qmul(Conv.qinv(Conv.worldQuat(0f, 0f, 0f, 1f)), qAr), 1e-6)

        // Objeto: la matriz de modelo (ARCore, glTF Y-up) y la pose escrita (objectQuat, todo
        // en Z-up) ubican igual un vértice del modelo.
        val yaw = 0.8
        val model = Geo.modelMatrix(q, t, yaw, 1.0, doubleArrayOf(0.0, 0.0, 0.0))
        val p = doubleArrayOf(0.1, 0.2, 0.3)
        val viaMatrix = DoubleArray(3) { r -> model[r] * p[0] + model[4 + r] * p[1] + model[8 + r] * p[2] + model[12 + r] }
        val qObj = Conv.objectQuat(Conv.qmul(q, Geo.quatY(yaw)))
        assertArrayEquals(Conv.worldPoint(viaMatrix), Geo.transform(qObj, Conv.worldPoint(t), Conv.worldPoint(p)), 1e-5)

        // SH de la luz: rotar con Conv.m equivale a codificar la dirección ya pasada a Z-up.
        val d = Geo.mul(doubleArrayOf(0.2, 0.9, -0.4), 1.0 / Geo.norm(doubleArrayOf(0.2, 0.9, -0.4)))
        val enc = Sh.encodeDirectional(d)
        val sh = FloatArray(27) { enc[it / 3].toFloat() * (1 + it % 3) }
        val rot = Sh.rotateRgb27(sh)
        val want = Sh.encodeDirectional(Conv.worldVector(d))
        for (i in 0 until 27) assertEquals("sh[$i]", want[i / 3] * (1 + i % 3), rot[i].toDouble(), 1e-5)
    }

    @Test
    fun epochCriterionCases() {
        val still = doubleArrayOf(0.0, 0.0, 0.0, 1.0)
        val p0 = doubleArrayOf(0.0, 0.0, 0.0)
        val e = EpochTracker(jumpM = 0.5, jumpDeg = 30.0)
        e.onSessionStart()
        assertEquals(1, e.update("PAUSED", p0, still))
        assertEquals(1, e.update("TRACKING", p0, still))
        // PAUSED y vuelta sin salto: mismo epoch.
        e.update("PAUSED", p0, still)
        assertEquals(1, e.update("TRACKING", doubleArrayOf(0.4, 0.0, 0.0), still))
        // PAUSED y vuelta con salto de posición > jumpM.
        e.update("PAUSED", p0, still)
        assertEquals(2, e.update("TRACKING", doubleArrayOf(1.0, 0.0, 0.0), still))
        // PAUSED y vuelta con giro > jumpDeg (45 grados sobre Z).
        e.update("PAUSED", p0, still)
        val turned = doubleArrayOf(0.0, 0.0, Math.sin(Math.PI / 8), Math.cos(Math.PI / 8))
        assertEquals(3, e.update("TRACKING", doubleArrayOf(1.0, 0.0, 0.0), turned))
        assertEquals(3, e.update("TRACKING", doubleArrayOf(5.0, 0.0, 0.0), still))
        // Desde STOPPED suma aunque no haya salto, también pasando por PAUSED.
        e.update("STOPPED", p0, still)
        assertEquals(4, e.update("TRACKING", doubleArrayOf(5.0, 0.0, 0.0), turned))
        e.update("STOPPED", p0, still); e.update("PAUSED", p0, still)
        assertEquals(5, e.update("TRACKING", doubleArrayOf(5.0, 0.0, 0.0), turned))
        // Una sesión de captura nueva suma 1.
        e.onSessionStart()
        assertEquals(6, e.update("TRACKING", p0, still))
    }

    @Test
    fun gapsAndSlotsDriveTheScheduler() {
        val s = Settings().apply { update("sched=off\nplanes_hz=30\nanchors_hz=15") }
        val sched = SessionRecorder.buildScheduler(s, 30.0)
        val gap = FrameGapDetector((1e9 / 30).toLong())
        val period = 33_333_333L
        val t0 = 5_000_000_000L
        // Sin huecos, con jitter de hasta 0.4 periodos; 1.6 periodos cuenta 1 perdido; 3 periodos, 2.
        val ts = longArrayOf(t0, t0 + period, t0 + period * 24 / 10, t0 + period * 40 / 10, t0 + period * 70 / 10)
        val lost = ts.map { gap.update(it).also { _ -> sched.tick(gap.slot) } to gap.slot }
        assertEquals(listOf(0 to 0L, 0 to 1L, 0 to 2L, 1 to 4L, 2 to 7L), lost)
        // planes (cada frame) perdió los slots 3, 5 y 6; anchors (uno de cada dos, fase 0) el 6.
        assertEquals(3L, sched.missed["planes"])
        assertEquals(1L, sched.missed["anchors"])
        // Un slot repetido no vuelve a disparar nada.
        assertTrue(sched.tick(gap.slot).isEmpty())
    }

    @Test
    fun jsonEscapesAndNonFiniteNumbersRoundTrip() {
        val text = "comilla \" barra \\ nueva\nlinea tab\t ctrl\u0001 ñ €"
        val o = JObj().s("t", text).s("nada", null)
            .n("nan", Double.NaN).n("inf", Float.POSITIVE_INFINITY).n("i", 7).n("l", 1L shl 40).n("f", 0.1f)
            .a("d", doubleArrayOf(1.5, Double.NEGATIVE_INFINITY)).a("fs", floatArrayOf(Float.NaN)).a("is", intArrayOf(3, -4))
            .strs("ss", listOf("a\"b")).arr("os", listOf(JObj().b("x", true)))
            .raw("r", "[1,{\"k\":null}]").n("i", 8)
        val back = MiniJson.parse(o.toString()) as Map<*, *>
        assertEquals(listOf("t", "nada", "nan", "inf", "i", "l", "f", "d", "fs", "is", "ss", "os", "r"), back.keys.toList())
        assertEquals(text, back["t"])
        assertTrue(back.containsKey("nada") && back["nada"] == null)
        assertNull(back["nan"]); assertNull(back["inf"])
        assertEquals(8.0, back["i"]); assertEquals((1L shl 40).toDouble(), back["l"]); assertEquals(0.1, back["f"])
        assertEquals(listOf(1.5, null), back["d"]); assertEquals(listOf(null), back["fs"])
        assertEquals(listOf(3.0, -4.0), back["is"]); assertEquals(listOf("a\"b"), back["ss"])
        assertEquals(listOf(mapOf("x" to true)), back["os"]); assertEquals(listOf(1.0, mapOf("k" to null)), back["r"])
        assertTrue(o.toString().contains("\\u0001"))
        assertEquals("null", JObj.num(Float.NaN)); assertEquals("null", JObj.q(null))
        assertEquals("2.5", JObj.q(2.5)); assertEquals("true", JObj.q(true)); assertEquals("null", JObj.q(Double.NaN))
        assertEquals("\"x\\\"y\"", JObj.q("x\"y"))

        // session.json: complete solo con ended_utc; device entra como objeto anidado.
        val doc = MiniJson.parse(SessionMeta.sessionJson("20260101-000000-abcd", "2026-01-01T00:00:00Z", null,
            "{\"model\":\"x\"}", JObj().n("fx", 500.0), Settings(), null, 0L, 0L, 0L, null).toString()) as Map<*, *>
        assertFalse(doc["complete"] as Boolean)
        assertNull(doc["ended_utc"])
        assertEquals(mapOf("model" to "x"), doc["device"])
        assertFalse(doc.containsKey("video"))
    }

    @Test
    fun miniJsonParsesInOrderAndRejectsMalformedText() {
        val v = MiniJson.parse(" {\"b\": [1, -2.5e1, true, false, null], \"a\": \"\\u00e9\\/\\\\\"} ") as Map<*, *>
        assertEquals(listOf("b", "a"), v.keys.toList())
        assertEquals(listOf(1.0, -25.0, true, false, null), v["b"])
        assertEquals("é/\\", v["a"])
        for (bad in listOf("", "{", "[1,]", "{\"a\" 1}", "{\"a\":1,}", "tru", "1 2", "{} x", "\"abc", "\"\\x\"",
            "\"\\u12\"", "-", "1.", "1e", "[1 2]", "{a:1}", "\"a\nb\"")) {
            try { MiniJson.parse(bad); fail("aceptó <$bad>") } catch (_: IllegalArgumentException) { }
        }
    }
}
