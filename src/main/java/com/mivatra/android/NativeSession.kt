/*
 * Runs a login handoff between a web page shown in the app and an external browser, keeping all
 * state in private preferences. begin stores a random verifier, its challenge, the starting page
 * and a five-minute expiry, then passes the challenge to the page script. open launches only the
 * matching start URL, receive stores the returned code, and deliver hands the code and verifier
 * back to a page of the same origin. complete wipes everything, while failed drops only the code
 * so a new one can be received.
 */
package com.mivatra.android

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import java.security.MessageDigest
import java.security.SecureRandom
import org.json.JSONObject

class NativeSession(private val activity: Activity, private val origins: TrustedOrigins) {
  private val preferences = activity.getSharedPreferences("native-auth", Context.MODE_PRIVATE)
  private var delivering = false

  fun begin(page: String, evaluate: (String) -> Unit): Boolean {
    if (!origins.allows(page)) return false
    val bytes = ByteArray(32)
    SecureRandom().nextBytes(bytes)
    // 32 random bytes become a 64-character lowercase hex string, and the challenge is the hex
    // SHA-256 of that string's bytes.
    val verifier = bytes.joinToString("") { "%02x".format(it) }
    val challenge = hash(verifier)
    // Clearing first removes any code or page left from an earlier attempt, so only one login is
    // ever pending.
    preferences.edit()
      .clear()
      .putString("verifier", verifier)
      .putString("page", page)
      .putString("challenge", challenge)
      .putLong("expires", System.currentTimeMillis() + 300_000)
      .apply()
    delivering = false
    evaluate("window.MivaTraBrowser?.startLogin(${JSONObject().put("challenge", challenge)})")
    return true
  }

  fun open(url: String, challenge: String, launch: (Uri) -> Unit): Boolean {
    val uri = Uri.parse(url)
    val page = preferences.getString("page", null) ?: return false
    // Every check fails once the expiry passes, and the URL must share the scheme, host and port
    // of the page that called begin.
    if (!valid() || preferences.getString("challenge", null) != challenge || !origins.allows(url) || origin(page) != origin(url) || uri.path != "/android/auth/start") return false
    // A launch that throws is reported as false instead of propagating.
    return runCatching { launch(uri); true }.getOrDefault(false)
  }

  fun receive(uri: Uri?): Boolean {
    if (uri == null || !valid()) return false
    // The code may arrive either through the trusted return path or the app's own scheme.
    val trusted = origins.allows(uri.toString()) && uri.path == "/android/return/auth"
    val custom = uri.scheme == "mivatra" && uri.host == "auth"
    val code = uri.getQueryParameter("code") ?: return false
    // The code must be exactly 64 ASCII letters or digits, so a 63-character code or one
    // containing a hyphen is rejected.
    if (!(trusted || custom) || !Regex("[a-zA-Z0-9]{64}").matches(code)) return false
    preferences.edit().putString("code", code).apply()
    delivering = false
    return true
  }

  /**
   * Returns the starting page only after a code is held, so a caller can return to that page
   * before delivering.
   */
  fun launchPage(): String? = if (valid() && preferences.contains("code")) preferences.getString("page", null) else null

  fun canDeliverTo(page: String?): Boolean {
    val completedPage = preferences.getString("page", null) ?: return false
    return valid() && page != null && origins.allows(page) && origin(page) == origin(completedPage)
  }

  fun deliver(page: String?, evaluate: (String) -> Unit) {
    val code = preferences.getString("code", null) ?: return
    // The delivering flag stops completeLogin from being evaluated twice until begin, receive,
    // complete or failed resets it.
    if (delivering || !canDeliverTo(page)) return
    delivering = true
    val data = JSONObject().put("code", code).put("verifier", preferences.getString("verifier", ""))
    evaluate("window.MivaTraBrowser?.completeLogin($data)")
  }

  fun complete() {
    preferences.edit().clear().apply()
    delivering = false
  }

  fun failed() {
    preferences.edit().remove("code").apply()
    delivering = false
  }

  private fun valid() = preferences.getLong("expires", 0) > System.currentTimeMillis()

  private fun origin(url: String): String {
    val uri = Uri.parse(url)
    return "${uri.scheme}://${uri.host}:${if (uri.port == -1) 443 else uri.port}"
  }

  private fun hash(value: String) = MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }
}
