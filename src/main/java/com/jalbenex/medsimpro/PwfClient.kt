package com.jalbenex.medsimpro

import java.net.URL
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.HttpsURLConnection
import org.json.JSONException
import org.json.JSONObject

/** Client of the licence server: JSON POSTs, optionally signed with the app secret. */
class PwfClient(private val appSecret: String) {
    data class Reply(val status: Int, val body: JSONObject)

    /** No HTTP reply came: connect, TLS or read failure. */
    class NoReply(cause: Throwable) : Exception(cause)

    fun post(path: String, body: JSONObject, sign: Boolean): Reply {
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        try {
            val c = URL("https://$HOST$path").openConnection() as HttpsURLConnection
            c.requestMethod = "POST"
            c.connectTimeout = 5000
            c.readTimeout = 20000
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            // The signature is the HMAC-SHA256 of the exact body bytes, keyed with the app secret.
            if (sign) {
                val mac = Mac.getInstance("HmacSHA256")
                mac.init(SecretKeySpec(appSecret.toByteArray(Charsets.UTF_8), "HmacSHA256"))
                c.setRequestProperty("X-Signature", hex(mac.doFinal(bytes)))
            }
            c.outputStream.use { it.write(bytes) }
            val status = c.responseCode
            val text = (if (status >= 400) c.errorStream else c.inputStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            // Any HTTP status is a reply; a blank or non-JSON body reads as an empty object.
            val json = try {
                JSONObject(text)
            } catch (e: JSONException) {
                JSONObject()
            }
            return Reply(status, json)
        } catch (e: Exception) {
            throw NoReply(e)
        }
    }

    companion object {
        private const val HOST = "app.example"

        fun sha256(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(data)

        fun hex(data: ByteArray): String = data.joinToString("") { "%02x".format(it) }
    }
}
