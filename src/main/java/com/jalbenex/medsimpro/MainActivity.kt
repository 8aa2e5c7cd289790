package com.jalbenex.medsimpro

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast
import java.io.IOException
import org.json.JSONObject

/**
 * Hosts the static web app in a WebView with a LOCAL ORIGIN.
 *
 * Bundled assets are served from https://app.medsim.local/ instead of a
 * filesystem origin, so the app's requests to that origin are same-origin.
 */
class MainActivity : Activity(), LicenceManager.Listener {

    private lateinit var web: WebView
    private var licence: LicenceManager? = null
    private lateinit var root: FrameLayout

    companion object {
        // Local "origin" for the bundled app. Requests to it are intercepted,
        // so the host never needs to resolve.
        const val APP_HOST = "app.medsim.local"
        const val START_URL = "https://$APP_HOST/index.html"

        private val TYPES = mapOf(
            "html" to "text/html", "js" to "text/javascript", "css" to "text/css",
            "json" to "application/json", "png" to "image/png", "jpg" to "image/jpeg",
            "svg" to "image/svg+xml", "woff2" to "font/woff2", "webp" to "image/webp"
        )
    }

    private val contentProxy = ContentProxy()

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        web = WebView(this)
        web.setBackgroundColor(0xFF0B1320.toInt())

        val s = web.settings
        s.javaScriptEnabled = true
        s.domStorageEnabled = true                 // localStorage / IndexedDB
        s.allowFileAccess = false                  // assets come over our local origin, not file://
        s.allowContentAccess = false
        s.cacheMode = WebSettings.LOAD_DEFAULT
        s.mediaPlaybackRequiresUserGesture = true
        s.setSupportZoom(false)

        web.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest
            ): WebResourceResponse? {
                val url = request.url
                // Returning null lets the WebView fetch anything outside the local https origin
                // itself.
                if (url.host != APP_HOST || url.scheme != "https") return null

                // A bare origin or "/" maps to index.html; "/css/a.css" becomes "css/a.css", since
                // asset paths are relative.
                val path = (url.path ?: "/").trimStart('/').ifEmpty { "index.html" }

                // A request inside our local origin. /__content/* goes to the content proxy;
                // everything else is a bundled asset served same-origin.
                if (path.startsWith("__content/")) {
                    return contentProxy.handle(request, path.removePrefix("__content/"))
                }
                // Rejects any asset path containing "..", so a request like "/../x" gets a 404
                // instead of reaching assets.open.
                if (path.contains("..")) {
                    return WebResourceResponse("text/plain", "utf-8", 404, "Not found",
                        emptyMap(), null)
                }
                return try {
                    // The MIME type comes from the text after the last dot: "img/logo.png" gives
                    // image/png, and "README" (no dot) falls back to application/octet-stream.
                    val mime = TYPES[path.substringAfterLast('.', "")]
                        ?: "application/octet-stream"
                    // This constructor reports status 200; a missing asset makes assets.open throw
                    // IOException, which becomes a 404 below.
                    WebResourceResponse(mime, "utf-8", assets.open(path))
                } catch (e: IOException) {
                    WebResourceResponse("text/plain", "utf-8", 404, "Not found", emptyMap(), null)
                }
            }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Keep the in-page flow in the WebView; send anything
                // that escapes to an external origin to the system browser.
                val url = request.url
                // Returning false keeps navigation within the local origin inside the WebView.
                if (url.host == APP_HOST) return false
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, url))
                } catch (e: ActivityNotFoundException) { /* no handler */ }
                // The navigation is consumed even when no app can open the URL, so the page stays
                // where it is.
                return true
            }
        }

        if ("53e2d84ef7a9f65ce6bb3c31c200628a51cbcaf0fd8eb378469eceaa0960ddb2".isNotEmpty()) {
            licence = LicenceManager(this, "53e2d84ef7a9f65ce6bb3c31c200628a51cbcaf0fd8eb378469eceaa0960ddb2", this)
            // Exposed to the page as window.PWFNative; each bridge method tolerates a null
            // licence.
            web.addJavascriptInterface(Bridge(), "PWFNative")
        }

        root = FrameLayout(this)
        root.setBackgroundColor(0xFF0D1230.toInt())
        root.addView(web, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // WindowInsets.Type exists only from API 30. Padding keeps the page clear of the
            // system bars, cutout and keyboard, and the insets are returned unconsumed.
            root.setOnApplyWindowInsetsListener { v, insets ->
                val i = insets.getInsets(
                    WindowInsets.Type.systemBars() or
                    WindowInsets.Type.displayCutout() or
                    WindowInsets.Type.ime()
                )
                v.setPadding(i.left, i.top, i.right, i.bottom)
                insets
            }
        }
        setContentView(root)

        web.loadUrl(START_URL)
        licence?.refresh()
    }

    override fun onResume() {
        super.onResume()
        // The heartbeat runs only while the activity is in the foreground.
        licence?.startHeartbeat()
    }

    override fun onPause() {
        licence?.stopHeartbeat()
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        web.saveState(outState)
    }

    // Two-stage back: the web app handles back first; otherwise a second press within 2 s exits.
    @Deprecated("Activity back handling")
    override fun onBackPressed() {
        // evaluateJavascript hands back a JSON-encoded value, e.g. "\"handled\"", so the check
        // below uses contains rather than equality.
        web.evaluateJavascript(
            "(window.__medsimBack && window.__medsimBack()) ? 'handled' : 'exit'"
        ) { res ->
            if (res != null && res.contains("handled")) return@evaluateJavascript
            val now = System.currentTimeMillis()
            // lastBackPress starts at 0, so the first press always shows the toast; a second press
            // within 2000 ms finishes the activity.
            if (now - lastBackPress < 2000) finish()
            else {
                lastBackPress = now
                Toast.makeText(this, "Press back again to exit", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private var lastBackPress = 0L

    override fun onDestroy() {
        licence?.stopHeartbeat()
        web.destroy()
        super.onDestroy()
    }

    // ---- LicenceManager.Listener → push state into the app ----

    override fun onLicenceChanged(status: JSONObject) {
        // JSONObject.quote turns the status into a JS string literal with its quotes and
        // backslashes escaped, so the page receives a string to parse, not an object literal.
        callJs("window.__pwfStatus && window.__pwfStatus(${JSONObject.quote(status.toString())})")
    }

    override fun onLicenceRevoked(message: String) {
        callJs("window.__pwfRevoked && window.__pwfRevoked(${JSONObject.quote(message)})")
    }

    private fun callJs(script: String) {
        // Listener callbacks and bridge threads may run off the UI thread, and the WebView must
        // only be touched on it.
        runOnUiThread { web.evaluateJavascript(script, null) }
    }

    // Matches the root background and the system bar appearance to the web app's theme.
    private fun applyTheme(light: Boolean) {
        root.setBackgroundColor(if (light) 0xFFFBF7F4.toInt() else 0xFF0D1230.toInt())
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // insetsController can be null; the mask covers both light-bar flags, so a dark theme
            // clears them.
            window.insetsController?.setSystemBarsAppearance(
                if (light) WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS else 0,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
            )
        }
    }

    inner class Bridge {
        /** Current licence status as JSON. Synchronous. */
        @JavascriptInterface
        fun status(): String = licence?.status()?.toString() ?: "{}"

        /** App version (code + name) as JSON. Synchronous. */
        @JavascriptInterface
        fun appVersion(): String {
            return JSONObject().put("code", 8).put("name", "1.0.1").toString()
        }

        /** Redeem a product key. The result is delivered to window.__pwfResult with callbackId. */
        @JavascriptInterface
        fun activate(key: String, callbackId: String) {
            // JavascriptInterface methods run on a WebView background thread, so calls into the
            // licence manager are posted to the UI thread.
            runOnUiThread {
                licence?.redeem(key) { result -> callJs("window.__pwfResult && window.__pwfResult(${JSONObject.quote(callbackId)}, ${JSONObject.quote(result.toString())})") }
            }
        }

        /** Create an account. */
        @JavascriptInterface
        fun signUp(email: String, password: String, callbackId: String) {
            runOnUiThread {
                licence?.signUp(email, password) { result -> callJs("window.__pwfResult && window.__pwfResult(${JSONObject.quote(callbackId)}, ${JSONObject.quote(result.toString())})") }
            }
        }

        /** Sign in to an account. */
        @JavascriptInterface
        fun signIn(email: String, password: String, callbackId: String) {
            runOnUiThread {
                licence?.signIn(email, password) { result -> callJs("window.__pwfResult && window.__pwfResult(${JSONObject.quote(callbackId)}, ${JSONObject.quote(result.toString())})") }
            }
        }

        /** Request a device move for this email. */
        @JavascriptInterface
        fun requestMove(email: String, callbackId: String) {
            runOnUiThread {
                licence?.requestMove(email) { result -> callJs("window.__pwfResult && window.__pwfResult(${JSONObject.quote(callbackId)}, ${JSONObject.quote(result.toString())})") }
            }
        }

        /** Read/write a stored variable; an empty name or value is passed on as null. */
        @JavascriptInterface
        fun vars(action: String, name: String, value: String, callbackId: String) {
            runOnUiThread {
                // The JS bridge passes strings only, so an empty name or value stands for null.
                licence?.vars(action, name.ifEmpty { null }, value.ifEmpty { null }) { result -> callJs("window.__pwfResult && window.__pwfResult(${JSONObject.quote(callbackId)}, ${JSONObject.quote(result.toString())})") }
            }
        }

        /** Deactivate the licence on this device. */
        @JavascriptInterface
        fun deactivate() {
            runOnUiThread { licence?.deactivate() }
        }

        /** Sign out of the account. */
        @JavascriptInterface
        fun signOut() {
            runOnUiThread { licence?.signOut() }
        }

        /** Move a key to this device. */
        @JavascriptInterface
        fun moveKey(key: String, callbackId: String) {
            runOnUiThread {
                licence?.moveKey(key) { result -> callJs("window.__pwfResult && window.__pwfResult(${JSONObject.quote(callbackId)}, ${JSONObject.quote(result.toString())})") }
            }
        }

        /** Remember a key entered in the web page. */
        @JavascriptInterface
        fun rememberPendingKey(key: String) {
            licence?.rememberPendingKey(key)
        }

        /** Back up the current key to the auth server. Returns success via callback. */
        @JavascriptInterface
        fun backupKey(accountToken: String, callbackId: String) {
            val key = licence?.keyForBackup() ?: ""
            // With no key or no account token, the answer is sent at once and nothing is posted.
            if (key.isEmpty() || accountToken.isEmpty()) {
                val body = JSONObject().put("success", false).put("message", "Nothing to back up.")
                reply(callbackId)(body)
                return
            }
            // The POST runs on its own thread; reply goes through callJs, which returns to the UI
            // thread.
            Thread {
                val payload = JSONObject().put("account", accountToken).put("key", key).toString()
                val r = try {
                    contentProxy.post("auth/key-backup", payload)
                } catch (e: Exception) {
                    // Any failure is reported as status 0, which the check below turns into
                    // success false.
                    JSONObject().put("status", 0).put("body", "{}")
                }
                // Success means exactly HTTP 200; a 201 or 204 is reported as false.
                reply(callbackId)(JSONObject()
                    .put("success", r.optInt("status") == 200)
                    .put("status", r.optInt("status")))
            }.start()
        }

        /** Generic auth POST made through the native layer; the resulting JSON
         *  is handed back via callback, as in backupKey. */
        @JavascriptInterface
        fun authPost(path: String, body: String, callbackId: String) {
            Thread {
                val r = try {
                    contentProxy.post(path, body)
                } catch (e: Exception) {
                    JSONObject().put("status", 0).put("body", "{}")
                }
                reply(callbackId)(r)
            }.start()
        }

        /** The web app reports its current theme so the Android system bars match. */
        @JavascriptInterface
        fun setTheme(light: Boolean) {
            runOnUiThread { applyTheme(light) }
        }
    }

    /** Deliver a result object back to the page on the UI thread. */
    private fun reply(callbackId: String): (JSONObject) -> Unit = { result ->
        callJs("window.__pwfResult && window.__pwfResult(${JSONObject.quote(callbackId)}, ${JSONObject.quote(result.toString())})")
    }
}
