package com.jalbenex.medsimpro

import android.content.Context
import android.os.Looper
import java.time.Duration
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** The licence bridge against the stand-in licence server, which refuses every request. */
@RunWith(RobolectricTestRunner::class)
class LicenceTest {
    private val refusal = "The licence server refused the request."
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("licence", Context.MODE_PRIVATE)

    @Before
    fun startStub() = StubServer.start()

    /** The entries an earlier activation leaves, standing in for it only to test these rules. */
    private fun storeKey(lastOk: Long = System.currentTimeMillis()) = prefs.edit()
        .putString("mode", "key").putString("key", "ABCD-1234").putString("session", "s1")
        .putLong("expires", Long.MAX_VALUE).putLong("last_ok", lastOk).commit()

    private fun TestApp.result(callbackId: String): JSONObject {
        val args = await("__pwfResult")
        assertEquals(callbackId, args.getString(0))
        return JSONObject(args.getString(1))
    }

    private fun TestApp.pushedStatus() = JSONObject(await("__pwfStatus").getString(0))

    private fun manager() = LicenceManager(RuntimeEnvironment.getApplication(), "secret", object : LicenceManager.Listener {
        override fun onLicenceChanged(status: JSONObject) {}
        override fun onLicenceRevoked(message: String) {}
    })

    @Test
    fun statusOfANewInstallAndItsChangesArePushed() {
        val app = TestApp()
        val status = JSONObject(app.bridge.status())
        assertFalse(status.getBoolean("active"))
        assertFalse(status.getBoolean("hasKey"))
        app.bridge.deactivate()
        assertFalse(app.pushedStatus().getBoolean("hasKey"))
    }

    @Test
    fun activateIsRefusedOrCannotReachTheServer() {
        val app = TestApp()
        app.bridge.activate("abcd-1234", "a")
        val refused = app.result("a")
        assertFalse(refused.getBoolean("success"))
        assertEquals(refusal, refused.getString("message"))
        assertEquals("LICENSE_REFUSED", refused.getString("code"))
        // Without trust in the stand-in's certificate, no reply comes.
        val trusted = HttpsURLConnection.getDefaultSSLSocketFactory()
        HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getDefault().socketFactory)
        try {
            app.bridge.activate("abcd-1234", "b")
            assertTrue(app.result("b").getString("message").startsWith("Could not reach the licence server."))
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(trusted)
        }
    }

    @Test
    fun signUpAndSignInCheckTheirInputThenAreRefused() {
        val app = TestApp()
        app.bridge.signUp("ann@example", "password1", "a")
        val badEmail = app.result("a")
        assertEquals("Enter a valid email address.", badEmail.getString("message"))
        assertFalse(badEmail.has("code"))
        app.bridge.signIn("ann@example.org", "short", "b")
        assertEquals("The password must have at least 8 characters.", app.result("b").getString("message"))
        app.bridge.signUp("ann@example.org", "password1", "c")
        assertEquals("LICENSE_REFUSED", app.result("c").getString("code"))
        app.bridge.signIn("Ann@Example.org", "password1", "d")
        val signIn = app.result("d")
        assertEquals(refusal, signIn.getString("message"))
        assertEquals("LICENSE_REFUSED", signIn.getString("code"))
    }

    @Test
    fun signOutRemovesTheAccount() {
        prefs.edit().putString("acc_user", "ann_1").putString("acc_email", "ann@example.org")
            .putString("acc_pass", "sealed").putString("acc_session", "s2").commit()
        val app = TestApp()
        app.bridge.signOut()
        assertFalse(app.pushedStatus().getBoolean("account"))
        assertEquals(emptyMap<String, Any>(), prefs.all)
    }

    @Test
    fun moveKeyNeedsAKeyAndMovesAreRefused() {
        val app = TestApp()
        app.bridge.moveKey(" ", "a")
        assertEquals("Enter your key first.", app.result("a").getString("message"))
        app.bridge.rememberPendingKey("abcd-1234")
        app.bridge.moveKey("", "b")
        assertEquals(refusal, app.result("b").getString("message"))
        app.bridge.requestMove("", "c")
        assertEquals(refusal, app.result("c").getString("message"))
    }

    @Test
    fun deactivateRemovesTheKey() {
        val app = TestApp()
        storeKey()
        assertTrue(JSONObject(app.bridge.status()).getBoolean("hasKey"))
        app.bridge.deactivate()
        assertFalse(app.pushedStatus().getBoolean("hasKey"))
        assertEquals(emptyMap<String, Any>(), prefs.all)
    }

    @Test
    fun progressSyncNeedsAnAccount() {
        val app = TestApp()
        app.bridge.vars("get", "level", "", "a")
        assertEquals("NO_ACCOUNT", app.result("a").getString("code"))
    }

    @Test
    fun keyBackupAndAuthPostGoThroughTheProxy() {
        val app = TestApp()
        app.bridge.backupKey("token", "a")
        assertEquals("Nothing to back up.", app.result("a").getString("message"))
        app.bridge.authPost("auth/key-restore", "{}", "b")
        val posted = app.result("b")
        assertEquals(403, posted.getInt("status"))
        assertEquals("LICENSE_REFUSED", JSONObject(posted.getString("body")).getString("error_code"))
        app.bridge.authPost("api/auth/login.php", "{}", "c")
        assertEquals(404, app.result("c").getInt("status"))
    }

    @Test
    fun startRechecksAStoredKeyAndARefusalRevokesIt() {
        storeKey()
        val app = TestApp()
        assertEquals(refusal, app.await("__pwfRevoked").getString(0))
        assertFalse(prefs.contains("key"))
    }

    @Test
    fun resumeStartsTheHeartbeatAndPauseStopsIt() {
        val app = TestApp()
        storeKey()
        app.controller.pause().resume().pause()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        // Requests run one at a time in call order, so a beat sent while paused would be back.
        app.bridge.vars("get", "", "", "a")
        app.result("a")
        assertTrue(prefs.contains("key"))
        app.controller.resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertEquals(refusal, app.await("__pwfRevoked").getString(0))
        assertFalse(prefs.contains("key"))
    }

    @Test
    fun aKeyIsActiveOnlyWithinTheOfflineGrace() {
        storeKey()
        assertTrue(manager().status().getBoolean("active"))
        storeKey(lastOk = System.currentTimeMillis() - LicenceManager.OFFLINE_GRACE_MS - 1)
        val status = manager().status()
        assertFalse(status.getBoolean("active"))
        assertTrue(status.getBoolean("needsOnlineCheck"))
    }

    @Test
    fun startMovesTheOlderAccountLayout() {
        prefs.edit().putString("mode", "account").putString("user", "ann_1").putString("email", "ann@example.org")
            .putString("pass", "sealed").putString("session", "s3").commit()
        TestApp()
        assertEquals(
            mapOf("acc_user" to "ann_1", "acc_email" to "ann@example.org", "acc_pass" to "sealed", "acc_session" to "s3"),
            prefs.all,
        )
    }

    @Test
    fun freshAccountSessionWithoutAnAccountIsNull() {
        var session: String? = "none yet"
        manager().freshAccountSession { session = it }
        idleUntil("no session reported") { session != "none yet" }
        assertNull(session)
    }
}
