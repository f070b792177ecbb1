package art.federicomoran.arcapture

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import ingest.IngestServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.random.Random

/**
 * Login (OAuth + PKCE) and resumable upload against the ingest stand-in (stubs/ingest), reached at
 * the app's own https://ingest.example through the test JVM's hosts file and trust store.
 */
@RunWith(RobolectricTestRunner::class)
class LoginUploadTest {
    @get:Rule val tmp = TemporaryFolder()

    private val ctx: Application = RuntimeEnvironment.getApplication()
    private lateinit var data: File
    private lateinit var server: IngestServer

    private fun startServer() =
        IngestServer(443, data, tmp.newFolder(), File(System.getProperty("javax.net.ssl.trustStore")!!)
            .resolveSibling("ingest.p12"), "changeit").start()

    @Before fun setUp() {
        data = tmp.newFolder("received")
        server = startServer()
        // AppAuth is a process singleton; every Robolectric test has a new application.
        AppAuth::class.java.getDeclaredField("client").apply { isAccessible = true }.set(AppAuth, null)
        network(NetworkCapabilities.TRANSPORT_WIFI)
    }

    @After fun tearDown() {
        UploadManager.onChange = null
        server.stop()
    }

    private fun network(transport: Int) {
        val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(transport)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** What the browser does with the authorize URL: the stand-in answers with a redirect. */
    private fun redirectOf(url: String): String {
        val c = URL(url).openConnection() as HttpURLConnection
        c.instanceFollowRedirects = false
        assertEquals(302, c.responseCode)
        return c.getHeaderField("Location").also { c.disconnect() }
    }

    private fun login(auth: AuthClient = AppAuth.get(ctx)) = assertTrue(auth.completeLogin(redirectOf(auth.startLogin())))

    private fun session(sid: String, bigBytes: Int = 1000): File {
        val dir = File(ctx.filesDir, "sessions/$sid")
        File(dir, "streams").mkdirs()
        File(dir, "depth").mkdirs()
        File(dir, "depth/000000.png").writeBytes(Random(7).nextBytes(bigBytes))
        File(dir, "session.json").writeText(JObj().s("id", sid).b("complete", true).toString())
        File(dir, "streams/frames.jsonl").writeText((0 until 50).joinToString("") { JObj().n("t", it * 33L).toString() + "\n" })
        File(dir, "index.json").writeText(JObj().strs("files", listOf("session.json", "streams/frames.jsonl")).toString())
        return dir
    }

    /** Subir as the app does it: UploadManager.start, then the system runs the started UploadService. */
    private fun startUpload(dir: File) {
        UploadManager.start(ctx, dir)
        val intent = shadowOf(ctx).nextStartedService
        assertEquals(UploadService::class.java.name, intent.component!!.className)
        Robolectric.buildService(UploadService::class.java, intent).create().startCommand(0, 1)
    }

    private fun await(dir: File, vararg phases: String = arrayOf("lista", "pausada", "error")): UploadItem {
        val end = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < end) {
            val item = UploadManager.items.getValue(dir.name)
            if (item.phase in phases && (item.phase == "esperando Wi-Fi" || !UploadManager.active())) return item
            Thread.sleep(20)
        }
        throw AssertionError("la subida no termino: ${UploadManager.items[dir.name]?.phase}")
    }

    private fun upload(dir: File): UploadItem = startUpload(dir).let { await(dir) }

    private fun assertArrived(dir: File) {
        for ((rel, f) in SessionPaths.list(dir)) assertArrayEquals(rel, f.readBytes(), File(data, "${dir.name}/$rel").readBytes())
    }

    private fun statusOf(sid: String): Map<*, *> {
        val c = URL("${AppAuth.INGEST}/sessions/$sid/status").openConnection() as HttpURLConnection
        c.setRequestProperty("Authorization", "Bearer ${PrefsTokenStore(ctx).load()!!.access}")
        return (MiniJson.parse(c.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }) as Map<*, *>)["files"] as Map<*, *>
    }

    // --- The jobs ------------------------------------------------------------------------------

    @Test fun loginJob_authorizeRedirectCompletesAndRefreshNearExpiryRotates() {
        val auth = AppAuth.get(ctx)
        assertFalse(auth.loggedIn())
        val url = auth.startLogin()
        assertTrue(url.startsWith("${AppAuth.INGEST}/authorize?response_type=code&"))
        val callback = redirectOf(url)
        assertTrue(auth.completeLogin(callback))
        assertTrue(auth.loggedIn())
        val store = PrefsTokenStore(ctx)
        val first = store.load()!!
        assertEquals(null, store.loadPending())
        // Far from expiry the stored token is used as is.
        assertEquals(first.access, auth.freshAccess())

        // 850 s later fewer than MARGIN_MS of the 900 s remain: one refresh, rotating both tokens.
        val later = AuthClient(auth.config, store, now = { System.currentTimeMillis() + 850_000 })
        val access = later.freshAccess()
        val second = store.load()!!
        assertEquals(access, second.access)
        assertNotEquals(first.access, second.access)
        assertNotEquals(first.refresh, second.refresh)

        // The spent refresh token is refused: the session is wiped and a new login is needed.
        store.save(first)
        try {
            later.freshAccess(); fail()
        } catch (e: NeedsLoginException) {
            assertFalse(auth.loggedIn())
        }
    }

    @Test fun uploadJob_filesArriveWholeAndPauseResumesFromServerOffsets() {
        login()
        val dir = session("20261217-120000-ab12", bigBytes = 4 * 1024 * 1024 + 4321)
        // The first emit (0 bytes, after /status) is held past the 1 s emit interval, so the next
        // emit comes right after the first 4 MiB chunk; the row's Pausar is pressed there.
        UploadManager.onChange = {
            val item = UploadManager.items[dir.name]
            if (item != null && item.phase == "subiendo") {
                if (item.sent == 0L) Thread.sleep(1_100) else UploadManager.pause()
            }
        }
        // A second session queued behind it is dropped by the pause and can be queued again.
        val other = session("20261217-120500-ab13")
        startUpload(dir); startUpload(other)
        val paused = await(dir)
        assertEquals("pausada", paused.phase)
        assertEquals(UState.PARTIAL, UploadStateStore(ctx).get(dir.name))
        val held = statusOf(dir.name)["depth/000000.png"] as Map<*, *>
        assertEquals(4.0 * 1024 * 1024, held["offset"])
        assertEquals(false, held["complete"])

        UploadManager.onChange = null
        assertEquals("lista", upload(other).phase)
        val done = upload(dir)
        assertEquals("lista", done.phase)
        assertEquals(null, done.error)
        assertEquals(done.total, done.sent)
        assertEquals(UState.DONE, UploadStateStore(ctx).get(dir.name))
        assertArrived(dir)
    }

    // --- Rules the jobs rest on ---------------------------------------------------------------

    @Test fun loginRefusals_pkceMismatchStateMismatchAndErrorCallback() {
        val store = PrefsTokenStore(ctx)
        val auth = AuthClient(OAuthConfig(), store)

        // A verifier that does not hash to the challenge: the token endpoint answers 400.
        val callback = redirectOf(auth.startLogin())
        store.savePending(Pending(Pkce.verifier(), store.loadPending()!!.state))
        try {
            auth.completeLogin(callback); fail()
        } catch (e: IllegalStateException) {
            assertFalse(auth.loggedIn())
        }

        // Another URI leaves the pending login alone; a callback with another state is not ours
        // and consumes it (single use), so the genuine callback after it is refused too.
        val genuine = redirectOf(auth.startLogin())
        assertFalse(auth.completeLogin("https://elsewhere.example/cb?code=x&state=y"))
        assertTrue(store.loadPending() != null)
        assertFalse(auth.completeLogin(genuine.replace(Regex("state=[^&]+"), "state=forged")))
        assertFalse(auth.completeLogin(genuine))
        assertFalse(auth.loggedIn())

        // An error from the authorization server comes back as a failure with its reason.
        val state = auth.startLogin().substringAfter("state=")
        try {
            auth.completeLogin("${auth.config.redirectUri}?error=access_denied&state=$state"); fail()
        } catch (e: IllegalStateException) {
            assertEquals("access_denied", e.message)
        }
    }

    @Test fun offsetConflict_uploaderContinuesFromServerOffset() {
        login()
        val dir = session("20261217-130000-cd34", bigBytes = 300_000)
        val big = File(dir, "depth/000000.png")
        var first = true
        // Another client sends the first 100000 bytes after /status was read: the PUT from 0
        // draws a 409 with the server's Upload-Offset and goes on from there.
        val done = HttpUploader(AppAuth.INGEST, AppAuth.get(ctx)).upload(dir) { _, _ ->
            if (first) {
                first = false
                val c = URL("${AppAuth.INGEST}/sessions/${dir.name}/files/depth/000000.png").openConnection() as HttpURLConnection
                c.requestMethod = "PUT"; c.doOutput = true
                c.setRequestProperty("Authorization", "Bearer ${PrefsTokenStore(ctx).load()!!.access}")
                c.setRequestProperty("Upload-Offset", "0")
                c.setRequestProperty("Upload-Length", big.length().toString())
                c.outputStream.use { it.write(big.readBytes(), 0, 100_000) }
                assertEquals(200, c.responseCode)
            }
        }
        assertTrue(done)
        assertArrived(dir)
    }

    @Test fun rejectedSession_needsLogin() {
        // Not logged in: the row asks for Entrar.
        val dir = session("20261217-140000-ef56")
        val noSession = upload(dir)
        assertEquals("error", noSession.phase)
        assertTrue(noSession.needsLogin)

        // The ingest forgot the session (restarted): 401, the refresh is refused, login again.
        login()
        server.stop()
        server = startServer()
        val item = upload(dir)
        assertEquals("error", item.phase)
        assertTrue(item.needsLogin)
        assertFalse(AppAuth.get(ctx).loggedIn())
        assertEquals(UState.NONE, UploadStateStore(ctx).get(dir.name))
    }

    @Test fun wifiOnly_waitsOnMeteredNetworkThenUploads() {
        login()
        network(NetworkCapabilities.TRANSPORT_CELLULAR)
        assertTrue(UploadPrefs.wifiOnly(ctx))
        val dir = session("20261217-150000-gh78")
        startUpload(dir)
        assertEquals(0L, await(dir, "esperando Wi-Fi").sent)
        assertFalse(File(data, dir.name).exists())
        network(NetworkCapabilities.TRANSPORT_WIFI)
        assertEquals("lista", await(dir).phase)
        assertArrived(dir)
    }
}
