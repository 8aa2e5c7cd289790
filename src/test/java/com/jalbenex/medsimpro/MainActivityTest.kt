package com.jalbenex.medsimpro

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
import android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startLoadsThePageAndRegistersTheBridge() {
        val app = TestApp()
        assertEquals("https://app.medsim.local/index.html", shadowOf(app.web).lastLoadedUrl)
        val version = JSONObject(app.bridge.appVersion())
        assertEquals(8, version.getInt("code"))
        assertEquals("1.0.1", version.getString("name"))
    }

    @Test
    fun bundledAssetsAreServedFromTheLocalOrigin() {
        val app = TestApp()
        val page = app.client.shouldInterceptRequest(app.web, request("https://app.medsim.local/index.html"))!!
        assertEquals("text/html", page.mimeType)
        assertArrayEquals(File("src/main/assets/index.html").readBytes(), page.data.readBytes())
        for (path in listOf("missing.js", "../index.html")) {
            val r = app.client.shouldInterceptRequest(app.web, request("https://app.medsim.local/$path"))!!
            assertEquals(404, r.statusCode)
        }
        assertNull(app.client.shouldInterceptRequest(app.web, request("https://example.org/index.html")))
    }

    @Test
    fun contentGoesThroughTheProxy() {
        StubServer.start()
        val app = TestApp()
        fun get(path: String, method: String = "GET") =
            app.client.shouldInterceptRequest(app.web, request("https://app.medsim.local/__content/$path", method))!!
        val file = get("v2/lessons/index.json")
        assertEquals("application/json", file.mimeType)
        assertArrayEquals(File("stubs/content/v2/lessons/index.json").readBytes(), file.data.readBytes())
        val head = get("v2/lessons/index.json", "HEAD")
        assertEquals(200, head.statusCode)
        assertNull(head.data)
        assertEquals(405, get("v2/lessons/index.json", "POST").statusCode)
        assertEquals(404, get("v2/../x").statusCode)
        assertEquals(404, get("lessons/index.json").statusCode)
    }

    @Test
    fun externalLinksOpenOutsideAndLocalLinksStay() {
        val app = TestApp()
        assertTrue(app.client.shouldOverrideUrlLoading(app.web, request("https://example.org/help")))
        val started = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://example.org/help", started.dataString)
        assertFalse(app.client.shouldOverrideUrlLoading(app.web, request("https://app.medsim.local/a.html")))
    }

    @Test
    @Suppress("DEPRECATION")
    fun backAsksThePageThenNeedsASecondPress() {
        val app = TestApp()
        fun back(answer: String) {
            app.activity.onBackPressed()
            shadowOf(app.web).lastEvaluatedJavascriptCallback.onReceiveValue(answer)
        }
        back("\"handled\"")
        assertNull(ShadowToast.getLatestToast())
        back("\"exit\"")
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast())
        assertFalse(app.activity.isFinishing)
        back("\"exit\"")
        assertTrue(app.activity.isFinishing)
    }

    @Test
    fun themeSetsTheRootColourAndTheBars() {
        val app = TestApp()
        val bars = app.activity.window.insetsController!!
        val lightBars = APPEARANCE_LIGHT_STATUS_BARS or APPEARANCE_LIGHT_NAVIGATION_BARS
        app.bridge.setTheme(true)
        assertEquals(0xFFFBF7F4.toInt(), (app.root.background as ColorDrawable).color)
        assertEquals(lightBars, bars.systemBarsAppearance and lightBars)
        app.bridge.setTheme(false)
        assertEquals(0xFF0D1230.toInt(), (app.root.background as ColorDrawable).color)
        assertEquals(0, bars.systemBarsAppearance and lightBars)
    }
}
