package com.mivatra.android

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** MainActivity as Robolectric starts it, seen from the page's side of the bridge. */
class Portal(intent: Intent? = null) {
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    val activity: MainActivity = controller.get()
    val webView = find<WebView>()
    val shadow = shadowOf(webView)

    init {
        shadowOf(Looper.getMainLooper()).idle()
    }

    inline fun <reified T : View> find(): T = find(activity.window.decorView, T::class.java)!!

    fun <T : View> find(view: View, type: Class<T>): T? = when {
        type.isInstance(view) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), type) }
        else -> null
    }

    fun started(url: String = webView.url) = shadow.webViewClient.onPageStarted(webView, url, null)

    fun finished(url: String = webView.url) = shadow.webViewClient.onPageFinished(webView, url)

    /** Loads a page as the WebView would report it: started, then finished. */
    fun load(url: String) {
        webView.loadUrl(url)
        started()
        finished()
    }

    /** Posts one message as the page would and returns the result that the page receives. */
    fun post(message: JSONObject): JSONObject? {
        // Clears the last script, so that a missing reply reads as null.
        webView.evaluateJavascript("", null)
        shadow.getJavascriptInterface("MivaTraAndroid").let { bridge ->
            bridge.javaClass.getMethod("postMessage", String::class.java).apply { isAccessible = true }
                .invoke(bridge, message.put("id", 7).toString())
        }
        shadowOf(Looper.getMainLooper()).idle()
        return result()
    }

    /** The result of the last script evaluated, when it is a reply. */
    fun result(): JSONObject? = shadow.lastEvaluatedJavascript
        ?.takeIf { it.startsWith("window.MivaTraBrowser?.receive(") }
        ?.let { JSONObject(it.substringAfter("receive(").dropLast(1)).getJSONObject("result") }
}
