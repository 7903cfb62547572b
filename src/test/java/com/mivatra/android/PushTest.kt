/*
 * Robolectric tests that drive a page through the Portal helper and feed push messages straight
 * into NativeMessagingService, then check the results through the shadow NotificationManager, the
 * started activities and the scripts the page received. Each helper below builds on that shared
 * state: call posts a page action and needs a synchronous reply, receive delivers a message with
 * default binding and url, and bound prepares a page bound to b1 with notification permission
 * granted.
 */
package com.mivatra.android

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val application = RuntimeEnvironment.getApplication()
    /**
     * The shadow records each notify and cancel, so tests can count notifications or look them up
     * by id.
     */
    private val notifications = shadowOf(application.getSystemService(NotificationManager::class.java))
    private val service = Robolectric.buildService(NativeMessagingService::class.java).create().get()

    /**
     * Only for actions that reply at once; the !! fails the test if post returns null, so
     * asynchronous actions use post with result instead.
     */
    private fun call(portal: Portal, action: String, vararg values: Pair<String, String>) =
        portal.post(JSONObject(values.toMap()).put("action", action))!!

    /**
     * Map addition lets the given pairs replace the defaults, so receive("binding" to "b2") drops
     * b1 and receive() sends only the defaults; identical arguments give identical message ids.
     */
    private fun receive(vararg data: Pair<String, String>) = service.onMessageReceived(RemoteMessage.Builder("portal")
        .setMessageId("m${data.hashCode()}")
        .setData(mapOf("binding" to "b1", "url" to "https://portal.example/chat") + data).build())

    /**
     * Binds b1 from the trusted origin and grants the permission, so messages carrying the default
     * binding can be posted.
     */
    private fun bound(): Portal = Portal().apply {
        load("https://portal.example")
        call(this, "pushBind", "binding" to "b1")
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @Test
    fun pageSetsUpPush() {
        val portal = Portal()
        portal.load("https://portal.example")
        assertEquals("default", call(portal, "pushPermission").getString("permission"))
        // Counting scripts first lets result(before) read only replies that arrive after the
        // request.
        val before = portal.shadow.scripts.size
        portal.post(JSONObject().put("action", "pushRequestPermission"))
        val request = shadowOf(portal.activity).lastRequestedPermission
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions.single())
        // Calling the callback directly stands in for the user denying the system dialog.
        @Suppress("DEPRECATION")
        portal.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("denied", portal.result(before)?.getString("permission"))
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals("granted", call(portal, "pushPermission").getString("permission"))

        val installation = call(portal, "pushInstallation")
        assertEquals(64, installation.getString("secret").length)
        val again = Portal().apply { load("https://portal.example") }
        // A second Portal must see the same installation and secret, so they outlive a single
        // page.
        assertEquals(installation.toString(), call(again, "pushInstallation").toString())

        // No Google Play services here: Firebase gives no token.
        val asked = portal.shadow.scripts.size
        portal.post(JSONObject().put("action", "pushToken"))
        // The token reply comes later, so until keeps polling result until it appears.
        assertEquals(false, portal.until { portal.result(asked) }.getBoolean("ok"))

        assertTrue(call(portal, "pushBind", "binding" to "b1").getBoolean("ok"))
        assertTrue(call(portal, "pushUnbind").getBoolean("ok"))
        assertEquals(false, call(portal, "dismissCall", "invitation" to "not-an-invitation").getBoolean("ok"))
    }

    @Test
    fun messageIsPostedAndOpensItsUrl() {
        val portal = bound()
        receive("title" to "Hello", "body" to "A new message")
        val notification = notifications.allNotifications.single()
        assertEquals("messages", notification.channelId)
        notification.contentIntent.send()
        // The content intent starts an activity whose intent carries the binding that posted the
        // notification.
        val open = shadowOf(application).nextStartedActivity
        assertEquals("b1", open.getStringExtra("native_binding"))
        portal.controller.newIntent(open)
        assertEquals("https://portal.example/chat", portal.webView.url)
    }

    @Test
    fun deliveryFollowsBindingOriginAndCallRules() {
        val portal = bound()
        // A different binding, and a host that only starts with the trusted origin, must both be
        // dropped.
        receive("binding" to "b2")
        receive("url" to "https://portal.example.evil/chat")
        assertEquals(0, notifications.size())
        // A tapped notification of an earlier binding opens nothing.
        portal.controller.newIntent(Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://portal.example/old"))
            .putExtra("native_binding", "b0"))
        // The page stays where it was instead of loading the tapped url.
        assertEquals("https://portal.example", portal.webView.url)

        val invitation = "0123456789abcdef0123456789abcdef0123"
        // Expiry is in epoch seconds, 90 seconds from now.
        val expires = (System.currentTimeMillis() / 1000 + 90).toString()
        receive("type" to "call", "invitation" to invitation, "expires" to expires)
        // Call notifications use the invitation's hashCode as their id, so call-ended can cancel
        // that id.
        assertEquals("incoming-calls", notifications.getNotification(invitation.hashCode()).channelId)
        receive("type" to "call-ended", "invitation" to invitation)
        assertNull(notifications.getNotification(invitation.hashCode()))
        // The invitation ended above is not shown again, and an expiry of 1 is long past, so
        // nothing is posted.
        receive("type" to "call", "invitation" to invitation, "expires" to expires)
        receive("type" to "call", "invitation" to invitation.reversed(), "expires" to "1")
        assertEquals(0, notifications.size())

        receive("type" to "call", "scope" to "user", "invitation" to invitation.reversed(), "expires" to expires)
        val user = notifications.getNotification(invitation.reversed().hashCode())
        assertEquals("user-calls", user.channelId)
        // User-scoped calls use their own channel and keep alerting through FLAG_INSISTENT.
        assertNotEquals(0, user.flags and Notification.FLAG_INSISTENT)
        receive("type" to "missed-call", "invitation" to invitation.reversed())
        assertNotNull(notifications.getNotification("${invitation.reversed()}:missed".hashCode()))
        // The missed-call notice has its own id, from "<invitation>:missed", and stays alongside
        // the ringing user call.
        assertEquals(2, notifications.size())

        call(portal, "pushUnbind")
        // After pushUnbind even a message with the default binding is dropped.
        receive()
        assertEquals(0, notifications.size())
    }

    @Test
    fun newTokenIsHandedToTheNextTrustedPage() {
        val portal = Portal()
        // The token arrives before any page is loaded.
        service.onNewToken("token")
        portal.load("https://portal.example.evil")
        portal.load("https://portal.example")
        portal.load("https://portal.example/next")
        // Only the first trusted page is told about the refresh; the untrusted page and the later
        // load get nothing.
        assertEquals(1, portal.shadow.scripts.count { it == "window.MivaTraBrowser?.tokenRefresh()" })
    }
}
