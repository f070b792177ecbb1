// Stand-in for ar-ingest and its OAuth server (a service that can't be had here): a small working
// replacement over Java's built-in HTTPS server. OAuth authorization code + PKCE S256 with rotating
// refresh tokens, the resumable upload protocol HttpUploader speaks (status, PUT with
// Upload-Offset/Upload-Length, 409 with Upload-Offset, complete), files written under a data folder;
// any other GET serves a file from a models folder (the bench's https://models.example/<name>).
package ingest

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.io.RandomAccessFile
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class IngestServer(
    private val port: Int,
    private val dataDir: File,
    private val modelsDir: File,
    private val keystore: File,
    private val password: String,
    private val accessTtlS: Long = 900L,
) {
    private class Grant(val clientId: String, val redirectUri: String, val challenge: String)
    private class Upload(val length: Long)

    private val codes = ConcurrentHashMap<String, Grant>()
    private val refreshTokens = ConcurrentHashMap<String, String>()   // refresh -> client id
    private val accessTokens = ConcurrentHashMap<String, Long>()      // access -> expiry ms
    private val uploads = ConcurrentHashMap<String, Upload>()         // "sid/path" -> declared length
    private val completed = ConcurrentHashMap.newKeySet<String>()
    private val rnd = SecureRandom()
    private var server: HttpsServer? = null

    private val sidRe = Regex("^[A-Za-z0-9_-]{8,64}$")
    private val segRe = Regex("^[A-Za-z0-9._-]{1,128}$")

    fun start(): IngestServer {
        val ks = KeyStore.getInstance("PKCS12")
        FileInputStream(keystore).use { ks.load(it, password.toCharArray()) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(ks, password.toCharArray())
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(kmf.keyManagers, null, null)
        val s = HttpsServer.create(InetSocketAddress(port), 0)
        s.httpsConfigurator = HttpsConfigurator(ssl)
        s.executor = Executors.newCachedThreadPool()
        s.createContext("/") { ex -> try { handle(ex, ex.requestBody.readBytes()) } finally { ex.close() } }
        s.start()
        server = s
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    // The body is read up front, so a refused PUT never leaves its bytes unread on the connection.
    private fun handle(ex: HttpExchange, body: ByteArray) {
        val path = ex.requestURI.rawPath
        val m = ex.requestMethod
        val sess = Regex("^/sessions/([^/]+)/(status|complete|files/(.+))$").find(path)
        when {
            path == "/authorize" && m == "GET" -> authorize(ex)
            path == "/token" && m == "POST" -> token(ex, body)
            sess != null -> {
                // The 401 carries no WWW-Authenticate header, which the OAuth bearer-token
                // standard requires on a refused or missing token.
                if (!authorized(ex)) return reply(ex, 401, """{"error":"invalid_token"}""")
                val sid = sess.groupValues[1]
                if (!sidRe.matches(sid)) return reply(ex, 400, """{"error":"bad session id"}""")
                when {
                    sess.groupValues[2] == "status" && m == "GET" -> status(ex, sid)
                    sess.groupValues[2] == "complete" && m == "POST" -> complete(ex, sid)
                    sess.groupValues[3].isNotEmpty() && m == "PUT" ->
                        put(ex, sid, URLDecoder.decode(sess.groupValues[3], "UTF-8"), body)
                    else -> reply(ex, 405, """{"error":"method"}""")
                }
            }
            m == "GET" -> model(ex, path.trimStart('/'))
            else -> reply(ex, 404, """{"error":"not found"}""")
        }
    }

    // --- OAuth ----------------------------------------------------------------

    private fun authorize(ex: HttpExchange) {
        val q = parseForm(ex.requestURI.rawQuery ?: "")
        val redirect = q["redirect_uri"]
        val clientId = q["client_id"]
        if (redirect == null || clientId == null || q["response_type"] != "code") {
            return reply(ex, 400, """{"error":"invalid_request"}""")
        }
        val sep = if ('?' in redirect) "&" else "?"
        val state = q["state"]?.let { "&state=" + enc(it) } ?: ""
        val challenge = q["code_challenge"]
        val location = if (challenge == null || q["code_challenge_method"] != "S256") {
            redirect + sep + "error=invalid_request" + state
        } else {
            // The code is issued at once, with no sign-in or consent step, unlike an OAuth
            // authorization server, which authenticates the user before it issues one; the code
            // also never expires here and lasts until it is redeemed or the server stops.
            val code = newToken()
            codes[code] = Grant(clientId, redirect, challenge)
            redirect + sep + "code=" + enc(code) + state
        }
        ex.responseHeaders.add("Location", location)
        ex.sendResponseHeaders(302, -1)
    }

    private fun token(ex: HttpExchange, body: ByteArray) {
        val f = parseForm(body.toString(Charsets.UTF_8))
        val clientId = f["client_id"] ?: return reply(ex, 400, """{"error":"invalid_client"}""")
        when (f["grant_type"]) {
            "authorization_code" -> {
                // A code is single-use: removed whether or not the rest checks out.
                val g = f["code"]?.let { codes.remove(it) }
                val verifier = f["code_verifier"]
                if (g == null || verifier == null || g.clientId != clientId || g.redirectUri != f["redirect_uri"] ||
                    s256(verifier) != g.challenge
                ) return reply(ex, 400, """{"error":"invalid_grant"}""")
                issue(ex, clientId)
            }
            "refresh_token" -> {
                // Rotation: the presented refresh token is spent.
                val owner = f["refresh_token"]?.let { refreshTokens.remove(it) }
                if (owner != clientId) return reply(ex, 400, """{"error":"invalid_grant"}""")
                issue(ex, clientId)
            }
            else -> reply(ex, 400, """{"error":"unsupported_grant_type"}""")
        }
    }

    private fun issue(ex: HttpExchange, clientId: String) {
        val access = newToken()
        val refresh = newToken()
        accessTokens[access] = System.currentTimeMillis() + accessTtlS * 1000
        refreshTokens[refresh] = clientId
        reply(ex, 200,
            """{"access_token":"$access","token_type":"Bearer","expires_in":$accessTtlS,"refresh_token":"$refresh"}""")
    }

    private fun authorized(ex: HttpExchange): Boolean {
        val h = ex.requestHeaders.getFirst("Authorization") ?: return false
        if (!h.startsWith("Bearer ")) return false
        val exp = accessTokens[h.removePrefix("Bearer ")] ?: return false
        return exp > System.currentTimeMillis()
    }

    // --- Upload -----------------------------------------------------------------

    private fun key(sid: String, rel: String) = "$sid/$rel"

    private fun status(ex: HttpExchange, sid: String) {
        val dir = File(dataDir, sid)
        if (!dir.isDirectory) return reply(ex, 404, """{"error":"unknown session"}""")
        val files = dir.walkTopDown().filter { it.isFile }.sortedBy { it.path }.joinToString(",") { f ->
            val rel = f.relativeTo(dir).invariantSeparatorsPath
            val len = uploads[key(sid, rel)]?.length
            val lenJson = if (len == null) "" else ""","length":$len,"complete":${f.length() == len}"""
            "${q(rel)}:{\"offset\":${f.length()}$lenJson}"
        }
        reply(ex, 200, """{"session":${q(sid)},"complete":${sid in completed},"files":{$files}}""")
    }

    private fun put(ex: HttpExchange, sid: String, rel: String, body: ByteArray) {
        val parts = rel.split('/')
        if (parts.size !in 1..4 || parts.any { !segRe.matches(it) || it == "." || it == ".." }) {
            return reply(ex, 400, """{"error":"bad path"}""")
        }
        val offset = ex.requestHeaders.getFirst("Upload-Offset")?.toLongOrNull()
        val length = ex.requestHeaders.getFirst("Upload-Length")?.toLongOrNull()
        if (offset == null || length == null || length < 0) {
            return reply(ex, 400, """{"error":"Upload-Offset and Upload-Length required"}""")
        }
        val f = File(File(dataDir, sid), rel)
        synchronized(this) {
            val held = if (f.exists()) f.length() else 0L
            val known = uploads[key(sid, rel)]
            if (known != null && known.length != length) {
                return reply(ex, 400, """{"error":"Upload-Length changed"}""")
            }
            if (offset != held) {
                ex.responseHeaders.add("Upload-Offset", held.toString())
                return reply(ex, 409, """{"offset":$held}""")
            }
            if (offset + body.size > length) return reply(ex, 400, """{"error":"beyond Upload-Length"}""")
            f.parentFile.mkdirs()
            RandomAccessFile(f, "rw").use { it.seek(offset); it.write(body) }
            uploads[key(sid, rel)] = Upload(length)
            completed.remove(sid)
            val next = offset + body.size
            ex.responseHeaders.add("Upload-Offset", next.toString())
            reply(ex, 200, """{"offset":$next,"length":$length,"complete":${next == length}}""")
        }
    }

    private fun complete(ex: HttpExchange, sid: String) {
        val dir = File(dataDir, sid)
        if (!dir.isDirectory) return reply(ex, 404, """{"error":"unknown session"}""")
        val pending = uploads.filter { (k, u) -> k.startsWith("$sid/") && File(dataDir, k).length() != u.length }
        if (pending.isNotEmpty()) {
            return reply(ex, 409, """{"error":"incomplete","files":[${pending.keys.joinToString(",") { q(it.removePrefix("$sid/")) }}]}""")
        }
        completed.add(sid)
        val files = dir.walkTopDown().filter { it.isFile }.toList()
        reply(ex, 200, """{"session":${q(sid)},"complete":true,"files":${files.size},"bytes":${files.sumOf { it.length() }}}""")
    }

    // --- Models -----------------------------------------------------------------

    private fun model(ex: HttpExchange, name: String) {
        val rel = URLDecoder.decode(name, "UTF-8")
        val f = File(modelsDir, rel)
        if (rel.split('/').any { it.isEmpty() || it == ".." } || !f.isFile) {
            return reply(ex, 404, """{"error":"not found"}""")
        }
        ex.responseHeaders.add("Content-Type", "application/octet-stream")
        ex.sendResponseHeaders(200, f.length())
        f.inputStream().use { it.copyTo(ex.responseBody) }
    }

    // --- Helpers ----------------------------------------------------------------

    private fun reply(ex: HttpExchange, code: Int, json: String) {
        val b = json.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, b.size.toLong())
        ex.responseBody.write(b)
    }

    private fun newToken(): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(rnd::nextBytes))

    private fun s256(verifier: String): String = Base64.getUrlEncoder().withoutPadding()
        .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))

    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    private fun q(s: String): String = "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

    private fun parseForm(s: String): Map<String, String> =
        s.split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
}

/** Args: port data-dir models-dir keystore.p12 [keystore-password, default "changeit"]. */
fun main(args: Array<String>) {
    if (args.size < 4) {
        System.err.println("uso: IngestServer <puerto> <carpeta datos> <carpeta modelos> <keystore.p12> [clave]")
        kotlin.system.exitProcess(2)
    }
    val data = File(args[1]).apply { mkdirs() }
    IngestServer(args[0].toInt(), data, File(args[2]), File(args[3]), args.getOrElse(4) { "changeit" }).start()
    println("ingest stand-in en https://0.0.0.0:${args[0]} datos=${data.absolutePath} modelos=${args[2]}")
}
