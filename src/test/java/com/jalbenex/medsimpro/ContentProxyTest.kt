package com.jalbenex.medsimpro

import com.jalbenex.medsimpro.ContentProxy.Route
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.SocketTimeoutException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

/** Routes pointed at this machine: the stand-in listens on 127.0.0.1 only, so 127.0.0.2 refuses. */
@RunWith(RobolectricTestRunner::class)
class ContentProxyTest {
    private val path = "v2/lessons/index.json"
    private val get = request("https://app.medsim.local/__content/$path")

    @Before
    fun startStub() = StubServer.start()

    @Test
    fun failsOverAndStartsFromTheRouteThatAnswered() {
        val proxy = ContentProxy(listOf(Route("app.example", "127.0.0.2"), Route("localhost", null)))
        assertEquals(200, proxy.handle(get, path).statusCode)
        // A listener on the first route's address sees no connection from the next request.
        ServerSocket(443, 50, InetAddress.getByName("127.0.0.2")).use { first ->
            first.soTimeout = 300
            assertEquals(200, proxy.handle(get, path).statusCode)
            assertThrows(SocketTimeoutException::class.java) { first.accept() }
        }
    }

    @Test
    fun noRouteAnsweringGives502() {
        val proxy = ContentProxy(listOf(Route("app.example", "127.0.0.2"), Route("content.app.example", "127.0.0.3")))
        assertEquals(502, proxy.handle(get, path).statusCode)
    }

    @Test
    fun anOrigins304EndsTheLoopAs502() {
        // WebResourceResponse takes no 3xx; the origin that answered is not passed over for the next.
        val origin = HttpsServer.create(InetSocketAddress("127.0.0.2", 443), 0)
        origin.httpsConfigurator = HttpsConfigurator(StubServer.tls)
        origin.createContext("/") { it.sendResponseHeaders(304, -1); it.close() }
        origin.start()
        try {
            val proxy = ContentProxy(listOf(Route("localhost", "127.0.0.2"), Route("localhost", null)))
            assertEquals(502, proxy.handle(get, path).statusCode)
        } finally {
            origin.stop(0)
        }
    }
}
