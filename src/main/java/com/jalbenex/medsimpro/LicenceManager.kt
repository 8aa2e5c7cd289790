/*
 * Keeps licence-key and account state in a private SharedPreferences file and exchanges it with a
 * licence server through PwfClient, covering key activation, account sign-up and sign-in, device
 * moves and progress sync. Public actions hand their network work to a single background executor,
 * mostly through run(), then post the result back to the main looper with a fresh status() and
 * notify the Listener. A successful key login goes through storeKey, which saves the session,
 * expiry and last-success time. A heartbeat chained on the main Handler then re-checks the key
 * every intervalMs, logs the key in again on SESSION_EXPIRED and calls revoke only when isRefusal
 * says so. Account mode keeps separate "acc_" entries and a separate session, reopened from the
 * sealed password when it is missing or expired.
 */
package com.jalbenex.medsimpro

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import java.time.Instant
import java.time.OffsetDateTime
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Licence state (key mode and account mode).
 *
 *  - A stored key stays active while it has not expired and the last
 *    successful check is within OFFLINE_GRACE_MS.
 *  - Only a server REFUSAL (success:false with an error code other than
 *    rate limiting, maintenance or an expired session) revokes a stored
 *    key. A missing reply changes nothing.
 */
class LicenceManager(
    context: Context,
    appSecret: String,
    private val listener: Listener,
) {
    /**
     * Most callbacks are posted to the main looper. signOut and deactivate call onLicenceChanged
     * directly on the caller's thread, and onLicenceRevoked is always posted from revoke.
     */
    interface Listener {
        fun onLicenceChanged(status: JSONObject)
        fun onLicenceRevoked(message: String)
    }

    /**
     * One file holds both the key-mode entries and the "acc_" account entries, so clearing one
     * group leaves the other in place.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences("licence", Context.MODE_PRIVATE)
    private val client = PwfClient(appSecret)
    /**
     * A single thread runs every server call made by this class one at a time. Work queued by
     * different actions therefore never overlaps, and the private helpers that post are only
     * called from inside these tasks.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Delivers results and drives the heartbeat timer. stopHeartbeat clears every callback queued
     * on this Handler, so anything posted here shares that fate.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Sent as the device binding on logins, and status() exposes only its first 8 characters.
     */
    private val hwid = deviceId(context)

    /**
     * Heartbeat period, 30 s until storeKey replaces it with the server's value. It lives only in
     * memory, so a new instance starts at 30 s again.
     */
    private var intervalMs = 30000L
    /**
     * Gates the self-rescheduling beat chain, so startHeartbeat cannot start a second chain while
     * one is running.
     */
    private var heartbeatOn = false

    init {
        // Migrate the older layout: a stored key without a mode becomes key
        // mode, and an account kept under the key-mode names moves to the
        // "acc_" entries.
        val e = prefs.edit()
        // Both checks read the stored values, not the pending edit, so a layout that only gets
        // MODE set here never also enters the account branch.
        if (prefs.getString(MODE, null) == null && prefs.getString(KEY, null) != null) {
            e.putString(MODE, "key")
        }
        if (prefs.getString(MODE, null) == "account") {
            // Moves the old account entries and removes MODE, so afterwards hasKey() is false and
            // only hasAccount() reports the account. EXPIRES and LAST_OK are dropped because they
            // belonged to the old shared session.
            e.putString(ACC_USER, prefs.getString(USER, null))
                .putString(ACC_EMAIL, prefs.getString(EMAIL, null))
                .putString(ACC_PASS, prefs.getString(PASS, null))
                .putString(ACC_SESSION, prefs.getString(SESSION, null))
                .remove(MODE).remove(USER).remove(EMAIL).remove(PASS)
                .remove(SESSION).remove(EXPIRES).remove(LAST_OK)
        }
        // All migration changes are committed as one asynchronous batch.
        e.apply()
    }

    // -------- state --------

    private fun hasKey() =
        prefs.getString(MODE, null) == "key" && prefs.getString(KEY, null) != null

    /**
     * Only the username is checked; a missing session or password still counts as an account.
     */
    private fun hasAccount() = prefs.getString(ACC_USER, null) != null

    // -------- public actions (callback on the MAIN thread) --------

    fun status(): JSONObject {
        // EXPIRES is LIFETIME for keys without expiry. LAST_OK is 0 when no check was ever saved,
        // which makes graceOk false.
        val expires = prefs.getLong(EXPIRES, 0)
        val lastOk = prefs.getLong(LAST_OK, 0)
        val now = System.currentTimeMillis()
        val notExpired = expires == LIFETIME || expires > now
        // Example: with a last check 8 days ago and an unexpired key, graceOk is false, so
        // "active" is false and "needsOnlineCheck" is true.
        val graceOk = now - lastOk < OFFLINE_GRACE_MS
        // "active" needs key mode, no expiry and a recent check. keyHint shows an ellipsis plus
        // the last 4 characters, so "ABCD-1234" becomes "…1234". expiresAt is null for lifetime
        // keys.
        return JSONObject()
            .put("active", hasKey() && notExpired && graceOk)
            .put("mode", if (hasKey()) "key" else JSONObject.NULL)
            .put("hasKey", hasKey())
            .put("account", hasAccount())
            .put("email", prefs.getString(ACC_EMAIL, null) ?: JSONObject.NULL)
            .put("username", prefs.getString(ACC_USER, null) ?: JSONObject.NULL)
            .put("expiresAt", if (hasKey() && expires != LIFETIME) expires else JSONObject.NULL)
            .put("lifetime", hasKey() && expires == LIFETIME)
            .put("lastCheck", lastOk)
            .put("needsOnlineCheck", hasKey() && notExpired && !graceOk)
            .put(
                "keyHint",
                if (hasKey()) prefs.getString(KEY, null)?.let { "…" + it.takeLast(4) }
                else JSONObject.NULL,
            )
            .put("sessionId", if (hasKey()) prefs.getString(SESSION, null) ?: JSONObject.NULL else JSONObject.NULL)
            .put("licenseKey", if (hasKey()) prefs.getString(KEY, "") ?: "" else "")
            .put("accountSession", prefs.getString(ACC_SESSION, null) ?: JSONObject.NULL)
            .put("deviceHint", hwid.take(8))
    }

    /** Raw key for backup export. */
    fun keyForBackup(): String =
        if (hasKey()) prefs.getString(KEY, "") ?: "" else ""

    /**
     * Same path as activate.
     */
    fun redeem(rawKey: String, done: (JSONObject) -> Unit) = activate(rawKey, done)

    fun activate(rawKey: String, done: (JSONObject) -> Unit) {
        // Trimming and uppercasing match rememberPendingKey and moveKey, so " abcd-ef12 " is
        // stored and sent as "ABCD-EF12".
        val key = rawKey.trim().uppercase()
        run(done) {
            // A signed login bound to this device. On success storeKey writes the session, expiry
            // and check time, clears PENDING_KEY, and the extra lambda adds the key itself.
            val r = client.post(
                "/api/auth/login.php",
                JSONObject().put("license_key", key).put("hwid", hwid),
                sign = true,
            )
            if (r.body.optBoolean("success")) {
                storeKey(r.body) { it.putString(KEY, key) }
                ok(r.body.optString("message", "Licence activated"))
            } else {
                // For HWID_MISMATCH only the message is replaced; the "code" set by fail stays, so
                // callers can still branch on it.
                fail(r.body).also {
                    if (r.body.optString("error_code") == "HWID_MISMATCH") {
                        it.put(
                            "message",
                            "This key is active on another phone. Tap \"Move my key to this phone\" to ask for it to be moved.",
                        )
                    }
                }
            }
        }
    }

    fun signUp(email: String, password: String, done: (JSONObject) -> Unit) {
        // The email is normalised the same way in signIn and requestMove, so accountName gives the
        // same username for each of them.
        val mail = email.trim().lowercase()
        run(done) {
            // Local validation fails fast without a network call. Its result has no "code" field.
            checkCredentials(mail, password)?.let {
                return@run JSONObject().put("success", false).put("message", it)
            }
            val username = accountName(mail)
            val reg = client.post(
                "/api/auth/account-register.php",
                JSONObject().put("username", username).put("password", password).put("email", mail),
                sign = false,
            )
            // Registration is unsigned. When it succeeds, the new account is signed in at once and
            // that login's result becomes the answer.
            if (reg.body.optBoolean("success")) {
                signInAccount(username, password, mail)
            } else if (reg.body.optString("error_code") == "USERNAME_EXISTS") {
                JSONObject().put("success", false).put(
                    "message",
                    "An account with this email already exists. Sign in instead.",
                )
            } else fail(reg.body)
        }
    }

    fun signIn(email: String, password: String, done: (JSONObject) -> Unit) {
        val mail = email.trim().lowercase()
        run(done) {
            checkCredentials(mail, password)?.let {
                return@run JSONObject().put("success", false).put("message", it)
            }
            // No registration step: the derived username has to exist already on the server.
            signInAccount(accountName(mail), password, mail)
        }
    }

    // Closes the stored account session (best effort) so that a fresh
    // account login can follow.
    private fun closeAccountSession() {
        // Only a non-empty session triggers the logout call. A failed call is ignored and the
        // local entry is removed either way.
        val old = prefs.getString(ACC_SESSION, null)
        if (!old.isNullOrEmpty()) {
            try {
                client.post(
                    "/api/auth/logout.php",
                    JSONObject().put("session_id", old).put("license_key", ""),
                    sign = true,
                )
            } catch (_: Exception) {
            }
            prefs.edit().remove(ACC_SESSION).apply()
        }
    }

    private fun signInAccount(username: String, password: String, email: String): JSONObject {
        // The previous account session is closed first so that the server sees only one live
        // session for this account.
        closeAccountSession()
        val login = client.post(
            "/api/auth/account-login.php",
            JSONObject().put("username", username).put("password", password).put("hwid", hwid),
            sign = false,
        )
        // MODE is not touched, so a stored key and a signed-in account can coexist.
        if (login.body.optBoolean("success")) {
            prefs.edit()
                // The password is stored sealed.
                .putString(ACC_USER, username).putString(ACC_EMAIL, email)
                .putString(ACC_PASS, SecretBox.seal(password))
                .putString(ACC_SESSION, login.body.optString("session_id"))
                .apply()
            return ok("Signed in as $email")
        }
        // An unknown error code falls back to the server's own message. The code is always
        // returned, and it is an empty string when the server sent none.
        val code = login.body.optString("error_code")
        val msg = when (code) {
            "INVALID_CREDENTIALS" -> "Wrong email or password."
            "HWID_MISMATCH" -> "This account is active on another phone. Use \"Move my account to this phone\" or contact support."
            else -> messageOf(login.body)
        }
        return JSONObject().put("success", false).put("message", msg).put("code", code)
    }

    fun signOut() {
        // The session is read before the entries are removed, because the background logout still
        // needs it.
        val session = prefs.getString(ACC_SESSION, null)
        prefs.edit()
            .remove(ACC_USER).remove(ACC_EMAIL).remove(ACC_PASS).remove(ACC_SESSION)
            .apply()
        // Local sign-out is immediate; the server logout runs later on the IO thread and any
        // failure is ignored. Key-mode entries are left alone.
        if (session != null) io.execute {
            try {
                client.post(
                    "/api/auth/logout.php",
                    JSONObject().put("session_id", session).put("license_key", ""),
                    sign = true,
                )
            } catch (_: Exception) {
            }
        }
        listener.onLicenceChanged(status())
    }

    fun requestMove(email: String, done: (JSONObject) -> Unit) {
        val mail = email.trim().lowercase()
        run(done) {
            val body = JSONObject().put("reason", "Moving to a new phone (Hakeem app)")
            // With an email the request names the account; without one it uses the pending key,
            // falling back to the stored key only when no pending key was saved.
            if (mail.isNotEmpty()) body.put("username", accountName(mail))
            else body.put("license_key", prefs.getString(PENDING_KEY, prefs.getString(KEY, "")))
            val r = client.post("/api/auth/request-hwid-reset.php", body, sign = false)
            // HTTP 200 counts as sent even when the body lacks "success": true.
            if (r.body.optBoolean("success") || r.status == 200)
                ok("Request sent. It will work on this phone once it is approved.")
            else fail(r.body)
        }
    }

    /** Remembers a typed key so the move path works before activation. */
    fun rememberPendingKey(key: String) {
        // Uses the same normalisation as activate, so moveKey can later fall back to this exact
        // value.
        prefs.edit().putString(PENDING_KEY, key.trim().uppercase()).apply()
    }

    /**
     * Moves the key to THIS device: resets its device binding and activates
     * it here, otherwise sends a move request to be approved.
     */
    fun moveKey(rawKey: String, done: (JSONObject) -> Unit) {
        // An empty typed key falls back to the key remembered by rememberPendingKey.
        val key = rawKey.trim().uppercase().ifEmpty {
            prefs.getString(PENDING_KEY, "") ?: ""
        }
        if (key.isEmpty()) {
            // This early failure is delivered synchronously on the caller's thread, without a
            // "status" field and without a listener call.
            done(JSONObject().put("success", false).put("message", "Enter your key first."))
            return
        }
        run(done) {
            // Reset the device binding, then log the key in on this device.
            val reset = client.post(
                "/api/customer/reset-hwid.php",
                JSONObject().put("key", key).put("reason", "Moving to a new phone (Hakeem app)"),
                sign = false,
            )
            // If the direct reset succeeds, the login result decides the answer and no move
            // request is sent. Only a failed reset falls through to the request below.
            if (reset.body.optBoolean("success")) {
                val redeem = client.post(
                    "/api/auth/login.php",
                    JSONObject().put("license_key", key).put("hwid", hwid),
                    sign = true,
                )
                return@run if (redeem.body.optBoolean("success")) {
                    storeKey(redeem.body) { it.putString(KEY, key) }
                    ok("Your key was moved to this phone and is active.")
                } else fail(redeem.body)
            }
            // Otherwise ask for the move to be approved.
            val request = client.post(
                "/api/auth/request-hwid-reset.php",
                JSONObject().put("license_key", key).put("reason", "Moving to a new phone (Hakeem app)"),
                sign = false,
            )
            // As in requestMove, either "success" or HTTP 200 counts as sent.
            if (request.body.optBoolean("success") || request.status == 200)
                ok("Request sent. Your key will work on this phone once it is approved; then tap Activate again.")
            else fail(request.body)
        }
    }

    /**
     * Account progress sync (account mode only). Uses the stored account
     * session, reopening it with the stored credentials when there is none,
     * and retries once after a reopen on SESSION_EXPIRED or INVALID_SESSION.
     */
    fun vars(action: String, name: String?, value: String?, done: (JSONObject) -> Unit) {
        run(done) {
            // Needs an account even when a key is active.
            if (!hasAccount())
                return@run JSONObject().put("success", false)
                    .put("message", "Sign in to an account to sync progress.")
                    .put("code", "NO_ACCOUNT")
            // reopenAccount runs only when no session is stored. If it fails there is still no
            // session, so the call stops here.
            if (prefs.getString(ACC_SESSION, null).isNullOrEmpty() && !reopenAccount())
                return@run JSONObject().put("success", false)
                    .put("message", "Could not open your account. Try again.")
            // body() is rebuilt for each post so that the retry picks up the session id that
            // reopenAccount just stored.
            fun body() = JSONObject()
                .put("session_id", prefs.getString(ACC_SESSION, ""))
                .put("action", action)
                .apply { if (name != null) put("name", name); if (value != null) put("value", value) }
            var r = client.post("/api/auth/var.php", body(), sign = true)
            // At most one retry. Any other error, or a failed reopen, returns the first reply's
            // body unchanged.
            if (r.body.optString("error_code") in setOf("SESSION_EXPIRED", "INVALID_SESSION")
                && reopenAccount()
            ) {
                r = client.post("/api/auth/var.php", body(), sign = true)
            }
            r.body
        }
    }

    /**
     * Validates the stored ACCOUNT session (reusing it when alive, reopening
     * it with the stored credentials otherwise) and reports the session id on
     * the MAIN thread; null when there is no usable session or no reply.
     */
    fun freshAccountSession(done: (String?) -> Unit) {
        // The checks run in order: no account gives null, a session that passes the heartbeat is
        // reused, and only otherwise does a fresh login run.
        io.execute {
            val session = try {
                val existing = prefs.getString(ACC_SESSION, null)
                when {
                    !hasAccount() -> null
                    !existing.isNullOrEmpty() && accountSessionAlive(existing) -> existing
                    reopenAccount() -> prefs.getString(ACC_SESSION, null)
                    else -> null
                }
            } catch (_: PwfClient.NoReply) {
                // NoReply is the only exception turned into null here.
                null
            }
            main.post { done(session) }
        }
    }

    private fun accountSessionAlive(session: String): Boolean {
        // Uses the heartbeat endpoint with an empty licence key to probe an account session.
        val r = client.post(
            "/api/auth/heartbeat.php",
            JSONObject().put("session_id", session).put("license_key", ""),
            sign = true,
        )
        return r.body.optBoolean("success")
    }

    private fun reopenAccount(): Boolean {
        val blob = prefs.getString(ACC_PASS, null) ?: return false
        // Without a stored sealed password that SecretBox can open, there is nothing to log in
        // with.
        val pass = SecretBox.open(blob) ?: return false
        // Closing removes ACC_SESSION, so after a failed login no account session is stored.
        closeAccountSession()
        val r = client.post(
            "/api/auth/account-login.php",
            JSONObject().put("username", prefs.getString(ACC_USER, "")).put("password", pass).put("hwid", hwid),
            sign = false,
        )
        if (r.body.optBoolean("success")) {
            prefs.edit().putString(ACC_SESSION, r.body.optString("session_id")).apply()
            return true
        }
        return false
    }

    /** Re-checks the stored key online: re-opens the session under this device. */
    fun refresh() {
        // Only key mode is re-checked.
        if (!hasKey()) return
        io.execute {
            try {
                // The listener and heartbeat are only started on success. A refusal is handled by
                // revoke inside reopenKey, and other failures such as rate limiting post nothing.
                if (reopenKey()) main.post {
                    listener.onLicenceChanged(status())
                    startHeartbeat()
                }
            } catch (_: PwfClient.NoReply) {
                // Unreachable server: the status is reported unchanged, and the grace period
                // decides access.
                main.post { listener.onLicenceChanged(status()) }
            }
        }
    }

    /** Logs the stored key in again. Must be called on the IO thread. */
    private fun reopenKey(): Boolean {
        val r = client.post(
            "/api/auth/login.php",
            JSONObject().put("license_key", prefs.getString(KEY, "")).put("hwid", hwid),
            sign = true,
        )
        if (r.body.optBoolean("success")) {
            // The empty extra lambda keeps the stored KEY, while the session, expiry, interval and
            // check time are all renewed.
            storeKey(r.body) { }
            return true
        }
        // Revoke only on a refusal; rate limiting, maintenance, an expired session or a missing
        // error code keep the key.
        if (isRefusal(r)) revoke(messageOf(r.body))
        return false
    }

    fun startHeartbeat() {
        // Needs key mode and a stored session. The first beat fires one interval later, not
        // immediately.
        if (heartbeatOn || !hasKey() || prefs.getString(SESSION, null) == null) return
        heartbeatOn = true
        main.postDelayed({ beat() }, intervalMs)
    }

    fun stopHeartbeat() {
        heartbeatOn = false
        // Ends the chain both through the flag checked in beat and by dropping the pending delayed
        // beat.
        main.removeCallbacksAndMessages(null)
    }

    /** Removes the key locally and closes its session (best effort). */
    fun deactivate() {
        val key = prefs.getString(KEY, "") ?: ""
        val session = prefs.getString(SESSION, null)
        stopHeartbeat()
        // Clears the same key-mode entries as revoke. The account entries and PENDING_KEY stay.
        prefs.edit().remove(MODE).remove(KEY).remove(SESSION).remove(EXPIRES).remove(LAST_OK).apply()
        // Unlike revoke, the server session is also closed, in the background; any failure is
        // ignored.
        if (session != null) io.execute {
            try {
                client.post(
                    "/api/auth/logout.php",
                    JSONObject().put("session_id", session).put("license_key", key),
                    sign = true,
                )
            } catch (_: Exception) {
            }
        }
        listener.onLicenceChanged(status())
    }

    // -------- internals --------

    private fun beat() {
        // Runs on the main thread. The session and key are read here and captured for the IO task.
        if (!heartbeatOn) return
        val session = prefs.getString(SESSION, null)
        // Losing key mode or the session ends the chain quietly.
        if (!hasKey() || session == null) {
            heartbeatOn = false
            return
        }
        val key = prefs.getString(KEY, "") ?: ""
        io.execute {
            try {
                val r = client.post(
                    "/api/auth/heartbeat.php",
                    JSONObject().put("session_id", session).put("license_key", key),
                    sign = true,
                )
                if (r.body.optBoolean("success")) {
                    // Each successful beat restarts the offline grace period.
                    prefs.edit().putLong(LAST_OK, System.currentTimeMillis()).apply()
                } else {
                    when (r.body.optString("error_code")) {
                        "SESSION_EXPIRED" -> {
                            // An expired session triggers a fresh login. That login may store a
                            // new session, or revoke the key if it is refused.
                            if (reopenKey()) main.post { listener.onLicenceChanged(status()) }
                        }
                        else -> if (isRefusal(r)) revoke(messageOf(r.body))
                    }
                }
            } catch (_: PwfClient.NoReply) {
                // Server unreachable: keep current access.
            }
            // The next beat is scheduled only after this request finishes, so beats never overlap.
            // intervalMs is read then, so a new server interval applies from the next beat.
            main.post { if (heartbeatOn) main.postDelayed({ beat() }, intervalMs) }
        }
    }

    /**
     * Runs work on the IO thread and turns NoReply into a failure message. On the main thread it
     * attaches "status" to the result before done sees it, starts the heartbeat after a success,
     * and then notifies the listener.
     */
    private fun run(done: (JSONObject) -> Unit, work: () -> JSONObject) {
        io.execute {
            val result = try {
                work()
            } catch (_: PwfClient.NoReply) {
                JSONObject().put("success", false).put(
                    "message",
                    "Could not reach the licence server. Check the internet connection and try again.",
                )
            }
            main.post {
                done(result.put("status", status()))
                // Has no effect for account actions or when the heartbeat is already running,
                // because startHeartbeat checks both.
                if (result.optBoolean("success")) startHeartbeat()
                listener.onLicenceChanged(status())
            }
        }
    }

    private fun ok(message: String) =
        JSONObject().put("success", true).put("message", message)

    /**
     * "code" is an empty string when the body has no error_code.
     */
    private fun fail(body: JSONObject) =
        JSONObject().put("success", false).put("message", messageOf(body))
            .put("code", body.optString("error_code"))

    private fun storeKey(body: JSONObject, extra: (SharedPreferences.Editor) -> Unit) {
        // A missing, empty or literal "null" expires_at means a lifetime key. A value parseIso
        // cannot read becomes 0, which status() treats as expired.
        val expRaw = body.optJSONObject("user")?.optString("expires_at")
        val expires = if (expRaw.isNullOrEmpty() || expRaw == "null") LIFETIME else parseIso(expRaw)
        // The server sends seconds, clamped to 15 to 600. For example, 5 becomes 15 000 ms, 1200
        // becomes 600 000 ms, and a missing value gives 30 000 ms.
        intervalMs = body.optLong("heartbeat_interval", 30).coerceIn(15, 600) * 1000
        prefs.edit().apply {
            putString(MODE, "key")
            putString(SESSION, body.optString("session_id"))
            putLong(EXPIRES, expires)
            putLong(LAST_OK, System.currentTimeMillis())
            remove(PENDING_KEY)
            // extra runs last, so it can add or override entries in the same batch.
            extra(this)
        }.apply()
    }

    /**
     * Called from the IO thread, with no server logout. The listener is told on the main thread.
     */
    private fun revoke(message: String) {
        stopHeartbeat()
        prefs.edit().remove(MODE).remove(KEY).remove(SESSION).remove(EXPIRES).remove(LAST_OK).apply()
        main.post { listener.onLicenceRevoked(message) }
    }

    /**
     * Example: success false with status 401 and error_code "HWID_MISMATCH" is a refusal. Status
     * 429, or a body with no error_code, is not.
     */
    private fun isRefusal(r: PwfClient.Reply): Boolean =
        !r.body.optBoolean("success") && r.status != 429 &&
            r.body.optString("error_code") !in setOf("RATE_LIMITED", "MAINTENANCE", "", "SESSION_EXPIRED")

    /**
     * Tries "message", then "detail", then a generic text. For example, {"error_code":"X"} gives
     * "The request was refused (X).".
     */
    private fun messageOf(body: JSONObject): String =
        body.optString("message").ifEmpty { body.optString("detail") }.ifEmpty {
            "The request was refused (${body.optString("error_code")})."
        }

    private fun checkCredentials(mail: String, password: String): String? = when {
        !mail.matches(Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")) -> "Enter a valid email address."
        password.length < 8 -> "The password must have at least 8 characters."
        else -> null
    }

    /**
     * Tries the offset form (such as a "+02:00" suffix) first, then a plain Instant, and returns 0
     * when neither parses.
     */
    private fun parseIso(s: String): Long = try {
        OffsetDateTime.parse(s).toInstant().toEpochMilli()
    } catch (_: Exception) {
        try {
            Instant.parse(s).toEpochMilli()
        } catch (_: Exception) {
            0L
        }
    }

    /**
     * OFFLINE_GRACE_MS is 7 days, which is 604 800 000 ms.
     */
    companion object {
        // Time since the last successful check before a stored key locks.
        const val OFFLINE_GRACE_MS = 7L * 86_400_000

        /**
         * Sentinel for no expiry. status() compares against it explicitly before any time
         * comparison.
         */
        private const val LIFETIME = Long.MAX_VALUE

        /**
         * Preference names. MODE, KEY, SESSION, EXPIRES and LAST_OK form the key-mode group that
         * deactivate and revoke clear together.
         */
        private const val MODE = "mode"
        private const val KEY = "key"
        private const val SESSION = "session"
        private const val EXPIRES = "expires"
        private const val LAST_OK = "last_ok"
        /**
         * A typed but not yet activated key; storeKey removes it after a successful key login.
         */
        private const val PENDING_KEY = "pending_key"
        private const val ACC_USER = "acc_user"   // account username
        private const val ACC_EMAIL = "acc_email" // account email
        /**
         * Holds SecretBox.seal output, which only reopenAccount opens.
         */
        private const val ACC_PASS = "acc_pass"
        private const val ACC_SESSION = "acc_session"
        // Older account layout ("session" above is shared); kept for the migration only.
        private const val USER = "user"
        private const val EMAIL = "email"
        private const val PASS = "pass"

        /**
         * Deterministic account name: up to 17 letters/digits of the email's
         * local part (or "user"), '_' and 10 hex chars of the email hash.
         */
        fun accountName(email: String): String {
            val mail = email.trim().lowercase()
            val local = mail.substringBefore('@').replace(Regex("[^a-z0-9]"), "").take(17)
            // A local part with no letters or digits, such as "+", becomes "user".
            val base = local.ifEmpty { "user" }
            val digest = PwfClient.sha256(mail.toByteArray(Charsets.UTF_8))
            return base + "_" + PwfClient.hex(digest).take(10)
        }

        private fun deviceId(context: Context): String {
            // When ANDROID_ID is null, "unknown" is hashed instead, so every such device gets the
            // same id.
            val androidId = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID,
            ) ?: "unknown"
            // Only this prefixed hash is used as the device id; the raw ANDROID_ID is never stored
            // or sent.
            return PwfClient.hex(
                PwfClient.sha256("medsimpro:$androidId".toByteArray(Charsets.UTF_8)),
            )
        }
    }
}
