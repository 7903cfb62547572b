/*
 * Tests the page chrome: the startup view until the first page finishes, the navigation spinner
 * for later loads, and pull to refresh by drag and by accessibility action. drag replays a touch
 * gesture. Its first down evaluates pull-to-refresh.js, and the test answers that script's hit
 * test by hand before the moves are sent.
 */
package com.mivatra.android

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class PageTest {
    @Test
    fun startShowsStartupViewUntilHomeFinishes() {
        val portal = Portal()
        // The first trusted origin is the home page.
        assertEquals("https://portal.example", portal.shadow.lastLoadedUrl)
        assertTrue(portal.webView.parent is PullToRefreshLayout)
        portal.started()
        // The spinner stays hidden during the first load because the startup view is still
        // showing.
        assertEquals(View.GONE, portal.find<NavigationLoadingView>().visibility)
        portal.finished()
        assertNull(portal.find(portal.activity.window.decorView, StartupLoadingView::class.java))
    }

    @Test
    fun navigationIndicatorShowsWhileLaterPageLoads() {
        val portal = Portal()
        portal.load("https://portal.example")
        val navigation = portal.find<NavigationLoadingView>()
        portal.webView.loadUrl("https://portal.example/next")
        portal.started()
        assertEquals(View.VISIBLE, navigation.visibility)
        portal.finished()
        assertEquals(View.GONE, navigation.visibility)
    }

    @Test
    fun downwardDragAtTopReloadsAndShowsIndicatorUntilFinished() {
        val portal = Portal()
        portal.load("https://portal.example")
        val layout = portal.find<PullToRefreshLayout>()
        // The layout's second child is its refresh indicator.
        val indicator = layout.getChildAt(1)
        drag(portal, layout, "true")
        assertEquals(1, portal.shadow.reloadInvocations)
        assertEquals(View.VISIBLE, indicator.visibility)
        portal.started()
        portal.finished()
        // Gives the indicator a second of looper time to finish hiding after the page finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.GONE, indicator.visibility)
    }

    @Test
    fun refreshNeedsHitTestAndFinishedPage() {
        val portal = Portal()
        portal.load("https://portal.example")
        val layout = portal.find<PullToRefreshLayout>()
        // The page's hit test refuses: something under the finger is scrolled.
        drag(portal, layout, "false")
        assertEquals(0, portal.shadow.reloadInvocations)
        // The accessibility action refreshes only once the page has finished.
        val action = portal.webView.createAccessibilityNodeInfo().actionList
            .first { it.label == portal.activity.getString(R.string.refresh_action) }.id
        portal.started()
        portal.webView.performAccessibilityAction(action, null)
        // A page that has started but not finished refuses the refresh.
        assertEquals(0, portal.shadow.reloadInvocations)
        portal.finished()
        portal.webView.performAccessibilityAction(action, null)
        assertEquals(1, portal.shadow.reloadInvocations)
    }

    private fun drag(portal: Portal, layout: PullToRefreshLayout, hitTest: String) {
        val time = SystemClock.uptimeMillis()
        // Every event shares one down time and stays at x = 100.
        fun send(action: Int, y: Float) = layout.dispatchTouchEvent(MotionEvent.obtain(time, time, action, 100f, y, 0))
        // Robolectric's WebView provider ignores setFrame: give the WebView the frame that its
        // layout gives it.
        ReflectionHelpers.setField(portal.webView, "mRight", layout.width)
        ReflectionHelpers.setField(portal.webView, "mBottom", layout.height)
        // A real WebView takes the touches that reach it.
        portal.webView.setOnTouchListener { _, _ -> true }
        send(MotionEvent.ACTION_DOWN, 20f)
        // The script must begin with the asset's text; more may follow it.
        val script = portal.shadow.lastEvaluatedJavascript
        assertTrue(script.startsWith(portal.activity.assets.open("pull-to-refresh.js").reader().readText()))
        // Answers as the page would, with the JSON literal true or false.
        portal.shadow.lastEvaluatedJavascriptCallback.onReceiveValue(hitTest)
        // Moves from 60 to 420 in steps of 60, 400 px below the first touch, then lifts there.
        for (y in 60..420 step 60) send(MotionEvent.ACTION_MOVE, y.toFloat())
        send(MotionEvent.ACTION_UP, 420f)
    }
}
