package com.jalbenex.medsimpro

import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.json.JSONArray
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** The WebView's shadow, keeping every script the app asks the page to run (robolectric.properties). */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }
}

/** MainActivity as the app starts it, with the WebView, its client and the bridge it registered. */
class TestApp {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()
    val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    val web = root.getChildAt(0) as WebView
    val client = shadowOf(web).webViewClient
    val bridge = shadowOf(web).getJavascriptInterface("PWFNative") as MainActivity.Bridge
    private val scripts = Shadow.extract<RecordingWebView>(web).scripts

    /**
     * Waits for the app to ask the page to run [function] (e.g. "__pwfResult"), running the main
     * looper meanwhile, and gives the arguments of the first such call not yet taken.
     */
    fun await(function: String): JSONArray {
        var args: JSONArray? = null
        idleUntil("the page was not called: $function") {
            val at = scripts.indexOfFirst { it.startsWith("window.$function ") }
            if (at >= 0) {
                val script = scripts[at]
                repeat(at + 1) { scripts.removeAt(0) }
                args = JSONArray("[" + script.substringAfter("(").substringBeforeLast(")") + "]")
            }
            args != null
        }
        return args!!
    }
}

/** Runs the main looper until [done] holds, while LicenceManager works on its io thread. */
fun idleUntil(failure: String, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(20)
    }
    throw AssertionError(failure)
}

fun request(url: String, method: String = "GET") = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = method
    override fun getRequestHeaders() = emptyMap<String, String>()
}
