/*
 * Keeps push state in the "native-push" preferences shared with NativeMessagingService: an
 * installation id and secret created once, the current binding, a permission-asked flag and
 * "ended:" call markers. Its methods report permission state and installation data as strings or
 * JSON, and fetch the push token through NativeFirebase. When the binding changes or is removed,
 * they clear this app's notifications.
 */
package com.mivatra.android

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import org.json.JSONObject
import java.security.SecureRandom
import java.util.UUID

class NativePush(private val context: Context) {
    private val preferences = context.getSharedPreferences("native-push", Context.MODE_PRIVATE)
    val enabled = "YOUR_FIREBASE_APP_ID".isNotBlank()

    init {
        if (!preferences.contains("installation")) {
            preferences.edit()
                .putString("installation", UUID.randomUUID().toString())
                .putString("secret", ByteArray(32).apply(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) })
                .apply()
        }
        if (enabled) NativeFirebase.initialize(context)
    }

    /**
     * On API 33+ without the runtime permission, this returns "default" until permissionAsked()
     * has recorded a request, and "denied" after that. Otherwise it returns "granted" unless
     * notifications are switched off for the app.
     */
    fun permission() = when {
        Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED ->
            if (preferences.getBoolean("permission-asked", false)) "denied" else "default"
        context.getSystemService(NotificationManager::class.java).areNotificationsEnabled() -> "granted"
        else -> "denied"
    }

    fun permissionAsked() = preferences.edit().putBoolean("permission-asked", true).apply()
    fun installation() = JSONObject()
        .put("ok", true)
        .put("installation", preferences.getString("installation", ""))
        .put("secret", preferences.getString("secret", ""))
        .put("app_version", "1.0.24")

    fun token(done: (JSONObject) -> Unit) {
        if (!enabled) return done(JSONObject().put("ok", false))
        NativeFirebase.token { token -> done(JSONObject()
            .put("ok", token != null)
            .put("token", token ?: "")
            .put("installation", preferences.getString("installation", ""))
            .put("secret", preferences.getString("secret", ""))) }
    }

    fun bind(binding: String) {
        // Notifications are cleared only when the binding actually changes, so binding the same
        // value again keeps them.
        if (preferences.getString("binding", null) != binding) clearNotifications()
        preferences.edit().putString("binding", binding).apply()
    }
    fun unbind() {
        preferences.edit().remove("binding").apply()
        clearNotifications()
    }
    fun dismissCall(invitation: String) {
        // require throws IllegalArgumentException unless the string is exactly 36 hex digits or
        // hyphens, the length of a UUID string.
        require(Regex("[a-fA-F0-9-]{36}").matches(invitation))
        // This matches the service's call-ended handling: the same key, a 24-hour expiry and the
        // same hashCode notification id.
        preferences.edit().putLong("ended:$invitation", System.currentTimeMillis() + 86_400_000).apply()
        context.getSystemService(NotificationManager::class.java).cancel(invitation.hashCode())
    }

    private fun clearNotifications() {
        val manager = context.getSystemService(NotificationManager::class.java)
        // Only notifications on the three channels that NativeMessagingService creates are
        // cancelled.
        manager.activeNotifications
            .filter { it.notification.channelId in setOf("messages", "incoming-calls", "user-calls") }
            .forEach { manager.cancel(it.id) }
    }
}
