/*
 * Stand-in for the app's outside servers, started in-process by the tests on 127.0.0.1:443
 * (stubs/hosts maps app.example, content.app.example and content-worker.example here):
 * - the content server's small working replacement: GET and HEAD /v<N>/<path> serve the files
 *   under stubs/content with their MIME type, 404 when missing;
 * - the licence and sign-in server's plain stand-in: every POST under /api/ and /auth/ is refused
 *   with 403 and LICENSE_REFUSED. It never accepts.
 * Its self-signed certificate (those names and localhost) is in stubs/stub.p12.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.BindException
import java.net.InetSocketAddress
import java.net.URLConnection
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

object StubServer {
    private val CONTENT = File("stubs/content")
    private val PASSWORD = "stubpass".toCharArray()
    private const val REFUSAL =
        """{"success":false,"error_code":"LICENSE_REFUSED","message":"The licence server refused the request."}"""

    /** TLS with the stand-in's certificate, as its key and as the one it trusts. */
    val tls: SSLContext by lazy {
        val store = KeyStore.getInstance("PKCS12")
        File("stubs/stub.p12").inputStream().use { store.load(it, PASSWORD) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(store, PASSWORD)
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        trust.init(store)
        SSLContext.getInstance("TLS").apply { init(keys.keyManagers, trust.trustManagers, null) }
    }

    /** Starts the server once per JVM and makes HTTPS connections trust its certificate. */
    fun start() {
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
        val server = try {
            HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        } catch (e: BindException) {
            return // already started in this JVM
        }
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.createContext("/") { handle(it) }
        server.start()
    }

    private fun handle(ex: HttpExchange) = ex.use {
        val path = ex.requestURI.path
        val method = ex.requestMethod
        if (method == "POST" && (path.startsWith("/api/") || path.startsWith("/auth/"))) {
            ex.requestBody.readBytes()
            val body = REFUSAL.toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(403, body.size.toLong())
            ex.responseBody.write(body)
            return@use
        }
        val file = File(CONTENT, path)
        if ((method != "GET" && method != "HEAD") || !path.matches(Regex("^/v\\d+/.+")) ||
            path.contains("..") || !file.isFile
        ) {
            ex.sendResponseHeaders(404, -1)
            return@use
        }
        ex.responseHeaders.add(
            "Content-Type",
            URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream",
        )
        if (method == "HEAD") {
            ex.sendResponseHeaders(200, -1)
        } else {
            ex.sendResponseHeaders(200, file.length())
            file.inputStream().use { it.copyTo(ex.responseBody) }
        }
    }
}
