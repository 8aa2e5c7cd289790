/*
 * Forwards WebView resource requests and JSON POSTs over HTTPS to an ordered list of routes, each
 * a host reached by name or at a fixed IP address. handle checks the method and path, then tries
 * routes through fetch, starting at preferred; post runs the same loop inline for auth paths.
 * preferred is shared by both and set to whichever route last returned, so later calls of either
 * kind start there. For IP routes, SniSocketFactory and a custom hostname verifier keep TLS tied
 * to the route's host name.
 */
package com.jalbenex.medsimpro

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import org.json.JSONObject
import java.net.InetAddress
import java.net.Socket
import java.net.URL
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory

/**
 * In the default list each host's name route comes before its IP routes, so normal DNS resolution
 * is tried first for that host.
 */
class ContentProxy(
    private val routes: List<Route> = listOf(
        Route("app.example", null),
        Route("app.example", "203.0.113.10"),
        Route("content.app.example", null),
        Route("content.app.example", "203.0.113.10"),
        Route("content.app.example", "203.0.113.20"),
        Route("content-worker.example", null)
    )
) {
    /** A content origin; when [ip] is set the host is reached at that address directly. */
    data class Route(val host: String, val ip: String?)

    @Volatile private var preferred = 0

    fun handle(request: WebResourceRequest, path: String): WebResourceResponse {
        if (request.method != "GET" && request.method != "HEAD") {
            return error(405, "Method Not Allowed")
        }
        // Accepts a version segment plus safe characters, such as "v2/img/a.png"; "v2/../x" fails
        // the ".." check and any other shape gets 404.
        if (!path.contains("..") && path.matches(Regex("^v\\d+/[A-Za-z0-9._/-]+$"))) {
            // Try every route, starting with the one that last succeeded.
            val start = preferred
            for (offset in routes.indices) {
                // With six routes and start 4, indices run 4, 5, 0, 1, 2, 3.
                val index = (start + offset) % routes.size
                val response = try {
                    fetch(routes[index], path, request)
                } catch (e: Exception) {
                    null
                }
                if (response != null) {
                    preferred = index
                    return response
                }
            }
            return error(502, "Bad Gateway")
        }
        return error(404, "Not Found")
    }

    private fun fetch(route: Route, path: String, request: WebResourceRequest): WebResourceResponse {
        // For IP routes the URL dials the address while SNI, certificate check and Host header all
        // use route.host.
        val target = if (route.ip == null) route.host else route.ip
        val connection = URL("https://$target/$path").openConnection() as HttpsURLConnection
        if (route.ip != null) {
            connection.sslSocketFactory = SniSocketFactory(route.host)
            // Verifies the certificate against route.host, since a name-based certificate would
            // not match the dialled IP.
            connection.hostnameVerifier = HostnameVerifier { _, session ->
                HttpsURLConnection.getDefaultHostnameVerifier().verify(route.host, session)
            }
            connection.setRequestProperty("Host", route.host)
        }
        connection.requestMethod = request.method
        connection.connectTimeout = 5000
        connection.readTimeout = 15000
        // Redirects are not followed, so every 3xx reaches the range check below.
        connection.instanceFollowRedirects = false
        connection.useCaches = false
        // Only these three headers are copied, matched case-insensitively; absent or empty values
        // are not sent.
        listOf("X-Session-Id", "X-License-Key", "If-None-Match").forEach { name ->
            val value = request.requestHeaders.entries.firstOrNull {
                it.key.equals(name, ignoreCase = true)
            }?.value
            if (!value.isNullOrEmpty()) connection.setRequestProperty(name, value)
        }
        val status = connection.responseCode
        // WebResourceResponse rejects 3xx, so a 304 or an unfollowed redirect ends here as 502.
        if (status in 300..399) {
            connection.disconnect()
            return error(502, "Bad Gateway")
        }
        // Error statuses read errorStream and HEAD gets a null body.
        val stream = when {
            status >= 400 -> connection.errorStream
            status == 304 || request.method == "HEAD" -> null
            else -> connection.inputStream
        }
        val headers = HashMap<String, String>()
        // A null name is skipped; repeated values join with ", ", so two Cache-Control lines
        // become one entry. Length and framing headers are not passed on.
        connection.headerFields.forEach { (name, values) ->
            if (name != null && !values.isNullOrEmpty()) {
                val ignored = name.equals("Content-Length", true) ||
                    name.equals("Transfer-Encoding", true) ||
                    name.equals("Connection", true)
                if (!ignored) headers[name] = values.joinToString(", ")
            }
        }
        // "text/html; charset=iso-8859-1" becomes "text/html"; the encoding argument is always
        // utf-8.
        val mime = (connection.contentType ?: "application/octet-stream").substringBefore(';').trim()
        val reason = connection.responseMessage?.takeIf { it.isNotBlank() }
            ?: if (status < 400) "OK" else "Error"
        return WebResourceResponse(mime, "utf-8", status, reason, headers, stream)
    }

    fun post(path: String, body: String): JSONObject {
        // Only paths like "auth/login" go out; anything else returns status 404 and body "{}"
        // without a network call.
        if (!path.matches(Regex("^auth/[a-z-]+$"))) {
            return JSONObject().put("status", 404).put("body", "{}")
        }
        val start = preferred
        for (offset in routes.indices) {
            val index = (start + offset) % routes.size
            val route = routes[index]
            try {
                val target = if (route.ip == null) route.host else route.ip
                val c = URL("https://$target/$path").openConnection() as HttpsURLConnection
                if (route.ip != null) {
                    c.sslSocketFactory = SniSocketFactory(route.host)
                    c.hostnameVerifier = HostnameVerifier { _, session ->
                        HttpsURLConnection.getDefaultHostnameVerifier().verify(route.host, session)
                    }
                    c.setRequestProperty("Host", route.host)
                }
                c.requestMethod = "POST"
                c.connectTimeout = 5000
                c.readTimeout = 20000
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                c.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                val status = c.responseCode
                // Reads the error body for 400 and above; a null stream gives "{}".
                val text = (if (status >= 400) c.errorStream else c.inputStream)
                    ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: "{}"
                // Any status, error or not, makes this route preferred, as in handle.
                preferred = index
                return JSONObject().put("status", status).put("body", text)
            } catch (e: Exception) {
                // fall through to the next route
            }
        }
        // Status 0 reports that every route threw.
        return JSONObject().put("status", 0).put("body", "{}")
    }

    /**
     * Builds a local reply with no body and Cache-Control no-store, used for rejections and the
     * 502 fallbacks.
     */
    private fun error(status: Int, reason: String): WebResourceResponse =
        WebResourceResponse(
            "text/plain",
            "utf-8",
            status,
            reason,
            mapOf("Cache-Control" to "no-store"),
            null
        )

    /** Opens TLS sockets that always present [host] for SNI, whatever address is dialled. */
    private class SniSocketFactory(private val host: String) : SSLSocketFactory() {
        private val base = HttpsURLConnection.getDefaultSSLSocketFactory()
        override fun getDefaultCipherSuites(): Array<String> = base.defaultCipherSuites
        override fun getSupportedCipherSuites(): Array<String> = base.supportedCipherSuites
        // The host-name overloads replace the requested host with this.host; the InetAddress
        // overloads below pass the address through unchanged.
        override fun createSocket(socket: Socket, host: String?, port: Int, autoClose: Boolean): Socket =
            base.createSocket(socket, this.host, port, autoClose)
        override fun createSocket(host: String?, port: Int): Socket = base.createSocket(this.host, port)
        override fun createSocket(host: String?, port: Int, local: InetAddress?, localPort: Int): Socket =
            base.createSocket(this.host, port, local, localPort)
        override fun createSocket(host: InetAddress?, port: Int): Socket = base.createSocket(host, port)
        override fun createSocket(
            host: InetAddress?,
            port: Int,
            local: InetAddress?,
            localPort: Int
        ): Socket = base.createSocket(host, port, local, localPort)
    }
}
