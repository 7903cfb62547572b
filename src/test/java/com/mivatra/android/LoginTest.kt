/*
 * Tests the login hand-off across the bridge. The page asks to begin, reads the challenge from the
 * startLogin script and asks the app to open the start URL in a browser. The app takes the return
 * link as a new intent and sends code and verifier to the page with completeLogin after the next
 * page finishes. Checks that the challenge is the hex SHA-256 of the verifier, and that untrusted
 * pages, wrong challenges, other hosts or paths and malformed links are refused. Also checks that
 * after loginFailed nothing is delivered again until a new code arrives.
 */
package com.mivatra.android

import android.content.Intent
import android.net.Uri
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val page = "https://portal.example/account"
    /**
     * 64 characters long.
     */
    private val code = "a1".repeat(32)

    private fun begin(portal: Portal): String {
        portal.load(page)
        assertEquals(true, portal.post(JSONObject().put("action", "login"))?.getBoolean("ok"))
        // Takes the JSON argument of the last startLogin call; dropLast removes the closing
        // parenthesis.
        return JSONObject(portal.shadow.scripts.last { it.startsWith("window.MivaTraBrowser?.startLogin(") }
            .substringAfter("startLogin(").dropLast(1)).getString("challenge")
    }

    private fun open(portal: Portal, url: String, challenge: String) =
        portal.post(JSONObject().put("action", "openLogin").put("url", url).put("challenge", challenge))?.getBoolean("ok")

    private fun returned(portal: Portal, link: String) {
        // Moves away first, so a loaded launch page shows up as a change of url.
        portal.webView.loadUrl("https://portal.example/elsewhere")
        portal.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    }

    private fun delivered(portal: Portal): JSONObject? {
        // Login results are handed over on page finish, so one page load is simulated.
        portal.started()
        portal.finished()
        return portal.shadow.scripts.lastOrNull { it.startsWith("window.MivaTraBrowser?.completeLogin(") }
            ?.let { JSONObject(it.substringAfter("completeLogin(").dropLast(1)) }
    }

    @Test
    fun handOffRunsFromPageToBrowserAndBack() {
        val portal = Portal()
        val challenge = begin(portal)
        val start = "https://portal.example/android/auth/start?challenge=$challenge"
        assertEquals(true, open(portal, start, challenge))
        val browser = shadowOf(portal.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(start, browser.dataString)
        returned(portal, "https://portal.example/android/return/auth?code=$code")
        assertEquals(page, portal.webView.url)
        val login = delivered(portal)!!
        assertEquals(code, login.getString("code"))
        val hash = MessageDigest.getInstance("SHA-256").digest(login.getString("verifier").toByteArray())
        // Lowercase hex of the digest must equal the challenge issued by begin.
        assertEquals(challenge, hash.joinToString("") { "%02x".format(it) })
        assertEquals(true, portal.post(JSONObject().put("action", "loginComplete"))?.getBoolean("ok"))
    }

    @Test
    fun handOffRefusesWhatItDoesNotTrust() {
        val portal = Portal()
        // A host that merely starts with the trusted one is untrusted, so the message gets no
        // reply at all.
        portal.load("https://portal.example.evil")
        assertNull(portal.post(JSONObject().put("action", "login")))
        assertTrue(portal.shadow.scripts.none { it.contains("startLogin") })

        val challenge = begin(portal)
        val start = "https://portal.example/android/auth/start"
        // 64 zeros is well formed but is not the challenge the session issued.
        assertEquals(false, open(portal, start, "0".repeat(64)))
        // The www origin is trusted, yet this start URL is still refused.
        assertEquals(false, open(portal, "https://www.portal.example/android/auth/start", challenge))
        assertEquals(false, open(portal, "https://portal.example/android/auth/other", challenge))
        assertNull(shadowOf(portal.activity).nextStartedActivity)

        // The code is one character short and ends in a hyphen; the page must stay where it was.
        returned(portal, "mivatra://auth?code=${code.drop(1)}-")
        assertEquals("https://portal.example/elsewhere", portal.webView.url)
        returned(portal, "https://portal.example/android/return/other?code=$code")
        assertEquals("https://portal.example/elsewhere", portal.webView.url)
    }

    @Test
    fun failedLoginWaitsForAnotherCode() {
        val first = Portal()
        begin(first)
        // The app-scheme link is accepted when its code is well formed.
        returned(first, "mivatra://auth?code=$code")
        assertEquals(code, delivered(first)?.getString("code"))
        first.post(JSONObject().put("action", "loginFailed"))
        // Nothing is delivered again until another code comes, here to a newly started activity.
        delivered(first)
        assertEquals(1, first.shadow.scripts.count { it.contains("completeLogin") })
        // A new activity receives the link at launch, so it takes the onCreate path through
        // open().
        val second = Portal(Intent(Intent.ACTION_VIEW, Uri.parse("mivatra://auth?code=${"b2".repeat(32)}")))
        assertEquals(page, second.webView.url)
        assertEquals("b2".repeat(32), delivered(second)?.getString("code"))
        // The first activity's code never reaches the second one.
        assertFalse(second.shadow.scripts.any { it.contains(code) })
    }
}
