/*
 * Receives push messages, drops any whose "binding" value differs from the one stored in the
 * "native-push" preferences or whose url fails the origin check, and posts the rest as
 * notifications that open MainActivity at that url. A "call-ended" message stores an "ended:"
 * marker with an expiry and cancels the call's notification; later "call" messages for that
 * invitation are then skipped while the marker is live. NativePush writes the binding and the same
 * markers into these preferences, so the two classes share that store. Calls go to a
 * high-importance channel and time out at the message's expiry, and user-scoped calls also ring
 * insistently.
 */
package com.mivatra.android

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class NativeMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        // Only a "refresh" flag is recorded; the token value itself is not kept by this method.
        getSharedPreferences("native-push", MODE_PRIVATE).edit().putBoolean("refresh", true).apply()
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        val binding = getSharedPreferences("native-push", MODE_PRIVATE).getString("binding", null)
        // With no stored binding, for example after NativePush.unbind, every message is dropped.
        if (binding == null || data["binding"] != binding) return
        val url = data["url"]
        if (url == null || !TrustedOrigins("https://portal.example,https://www.portal.example").allows(url)) return
        val manager = getSystemService(NotificationManager::class.java)
        val invitation = data["invitation"]
        val preferences = getSharedPreferences("native-push", MODE_PRIVATE)
        // Drop "ended:" markers whose expiry has passed.
        preferences.all.filter { it.key.startsWith("ended:") && ((it.value as? Long) ?: 0L) <= System.currentTimeMillis() }
            .keys.takeIf { it.isNotEmpty() }?.let { stale -> preferences.edit().apply { stale.forEach { remove(it) } }.apply() }
        // This runs before the permission check, so an ended call is recorded and cancelled even
        // when notifications may not be posted. The marker lasts 86,400,000 ms (24 hours), and the
        // cancelled id matches the id a "call" for the same invitation is posted under below.
        if (data["type"] == "call-ended" && invitation != null) {
            preferences.edit().putLong("ended:$invitation", System.currentTimeMillis() + 86_400_000L).apply()
            manager.cancel(invitation.hashCode())
            return
        }
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return
        val incoming = data["type"] == "call"
        // A call that arrives after its call-ended message is suppressed rather than shown.
        if (incoming && invitation != null && preferences.getLong("ended:$invitation", 0) > System.currentTimeMillis()) return
        val expires = data["expires"]?.toLongOrNull()
        // expires is in epoch seconds and is compared with the current time in seconds. For
        // example, expires 1000 at a current time of 1001 s drops the call, and a missing or
        // non-numeric value drops it too.
        if (incoming && (expires == null || expires <= System.currentTimeMillis() / 1000)) return
        val user = incoming && data["scope"] == "user"
        val channel = if (user) "user-calls" else if (incoming) "incoming-calls" else "messages"
        manager.createNotificationChannel(
            NotificationChannel(channel, getString(if (incoming) R.string.incoming_call else R.string.messages_channel), if (incoming) NotificationManager.IMPORTANCE_HIGH else NotificationManager.IMPORTANCE_DEFAULT).apply {
                if (user) {
                    setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build())
                    enableVibration(true)
                }
            }
        )
        val intent = Intent(this, MainActivity::class.java)
            .setAction(Intent.ACTION_VIEW).setData(Uri.parse(url))
            .putExtra("native_binding", binding)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // This value is both the pending-intent request code and the notification id. Calls use
        // invitation.hashCode(), which is the id that call-ended cancels. Missed calls hash
        // "$invitation:missed", so they get their own id and do not overwrite the call
        // notification. Other messages fall back to the message id, then the url.
        val requestCode = (if (data["type"] == "missed-call") "$invitation:missed" else invitation ?: message.messageId ?: url).hashCode()
        val open = PendingIntent.getActivity(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val notification = NotificationCompat.Builder(this, channel)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(data["title"]?.take(100) ?: getString(R.string.app_name))
            .setContentText(data["body"]?.take(300))
            .setContentIntent(open)
            .setAutoCancel(true)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setCategory(if (incoming) NotificationCompat.CATEGORY_CALL else NotificationCompat.CATEGORY_MESSAGE)
        if (incoming) {
            // The timeout is expiry seconds × 1000 minus the current milliseconds, with a floor of
            // 1 ms. For example, expires 30 s from now gives about 30,000 ms.
            notification.setTimeoutAfter(((expires ?: 0L) * 1000L - System.currentTimeMillis()).coerceAtLeast(1L))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .addAction(0, getString(R.string.open_call), open)
        }
        val built = notification.build()
        // FLAG_INSISTENT makes the sound repeat until the user responds to the notification.
        if (user) built.flags = built.flags or Notification.FLAG_INSISTENT
        manager.notify(requestCode, built)
    }
}
