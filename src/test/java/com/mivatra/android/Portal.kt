/*
 * Test harness that starts MainActivity with Robolectric and plays the page's side of the bridge.
 * Pages never load under Robolectric, so started and finished call the WebView client by hand.
 * post calls the bridge's postMessage by reflection and runs the main looper. Replies are read
 * back from the scripts that PageWebView records.
 */
package com.mivatra.android

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.ValueCallback
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/**
 * MainActivity as Robolectric starts it, seen from the page's side of the bridge; [created] runs
 * between onCreate and onStart.
 */
class Portal(intent: Intent? = null, created: (MainActivity) -> Unit = {}) {
    // The created hook runs after onCreate and before onStart, the window where MainActivity's
    // helpers may still be swapped.
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent).create()
        .also { created(it.get()) }.start().postCreate(null).resume().visible()
    val activity: MainActivity = controller.get()
    // Found in the view tree, which exists once onCreate has called setContentView.
    val webView = find<WebView>()
    val shadow = Shadow.extract<PageWebView>(webView)

    init {
        // Runs work posted during startup before any test step.
        shadowOf(Looper.getMainLooper()).idle()
    }

    inline fun <reified T : View> find(): T = find(activity.window.decorView, T::class.java)!!

    // Depth-first search that returns the first match, or null.
    fun <T : View> find(view: View, type: Class<T>): T? = when {
        type.isInstance(view) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), type) }
        else -> null
    }

    // Defaults to the url the shadow keeps from the last loadUrl.
    fun started(url: String = webView.url) = shadow.webViewClient.onPageStarted(webView, url, null)

    fun finished(url: String = webView.url) = shadow.webViewClient.onPageFinished(webView, url)

    /** Loads a page as the WebView would report it: started, then finished. */
    fun load(url: String) {
        webView.loadUrl(url)
        started()
        finished()
    }

    /** Runs the main looper until [value] gives something, for work that another thread hands back. */
    fun <T> until(value: () -> T?): T {
        // 500 passes with 20 ms sleeps give about 10 seconds.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("nothing came back in 10 seconds")
    }

    /** Posts one message as the page would and returns the result that the page receives. */
    fun post(message: JSONObject): JSONObject? {
        val before = shadow.scripts.size
        // Bridge is a private inner class, so its method is found and called by reflection. put
        // adds id 7 to the caller's own object.
        shadow.getJavascriptInterface("MivaTraAndroid").let { bridge ->
            bridge.javaClass.getMethod("postMessage", String::class.java).apply { isAccessible = true }
                .invoke(bridge, message.put("id", 7).toString())
        }
        // postMessage only posts to the UI thread; idling runs handle().
        shadowOf(Looper.getMainLooper()).idle()
        return result(before)
    }

    /** The last reply that the page received after the first [from] scripts. */
    fun result(from: Int = 0): JSONObject? = shadow.scripts.drop(from)
        .lastOrNull { it.startsWith("window.MivaTraBrowser?.receive(") }
        ?.let { JSONObject(it.substringAfter("receive(").dropLast(1)).getJSONObject("result") }
}

/** Robolectric's WebView, keeping every script that the app evaluates (robolectric.properties). */
@Implements(WebView::class)
open class PageWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        // Calling super keeps the shadow's own last-script and callback records that PageTest
        // reads.
        super.evaluateJavascript(script, callback)
    }
}
