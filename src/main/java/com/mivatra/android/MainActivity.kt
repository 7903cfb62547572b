/*
 * Hosts the portal in a WebView inside a pull-to-refresh layout, with a navigation spinner and a
 * startup view stacked above it. It routes JSON messages that pages post through the bridge to the
 * session, push, file and print helpers. handle() runs each message on the UI thread, checks the
 * page's origin and dispatches on "action". It replies with a receive script only while that same
 * page is still loaded. Page-load callbacks drive the indicators, cancel file transfers, deliver
 * pending login results and fire a stored token refresh. Launch and new intents go through open().
 */
package com.mivatra.android

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import org.json.JSONObject

/**
 * The WebView shell: the portal's pages, the startup and navigation indicators, pull to refresh,
 * and the MivaTraAndroid bridge to the native parts.
 */
class MainActivity : ComponentActivity() {
    /**
     * The first of these rules is also the home page that onCreate loads when no intent opens a
     * page.
     */
    private val origins = TrustedOrigins("https://portal.example,https://www.portal.example")
    private lateinit var session: NativeSession
    private lateinit var push: NativePush
    private lateinit var files: NativeFiles
    private lateinit var printing: NativePrinting
    private lateinit var webView: WebView
    private lateinit var refresh: PullToRefreshLayout
    private lateinit var navigation: NavigationLoadingView
    /**
     * Non-null only until the first page finishes; while it is set, onPageStarted leaves the
     * navigation spinner hidden so the first load shows only the startup view.
     */
    private var startup: StartupLoadingView? = null
    /**
     * Holds the reply of the latest notification-permission request and is cleared when the system
     * answers, so each answer is delivered once.
     */
    private var permissionDone: ((JSONObject) -> Unit)? = null
    /**
     * Registered as a field initializer so it exists before the activity starts, as the activity
     * result API requires. Whatever the user chose, the page is sent the current permission state,
     * not the grant flag.
     */
    private val permissionRequest = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        push.permissionAsked()
        permissionDone?.invoke(permission())
        permissionDone = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        session = NativeSession(this, origins)
        push = NativePush(this)
        // Registers its save launcher, which must happen before the activity starts.
        files = NativeFiles(this, origins)
        printing = NativePrinting(this, origins)
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        // Any page the WebView shows can reach the bridge, so handle() checks the page's origin
        // for every message.
        webView.addJavascriptInterface(Bridge(), "MivaTraAndroid")
        // Captures the page URL at download start and passes a predicate that stays true only
        // while that page is loaded; no page asked for this download, so the result callback does
        // nothing.
        webView.setDownloadListener { url, userAgent, disposition, mime, _ ->
            val page = webView.url
            files.download(url, userAgent, disposition, mime, { webView.url == page }) {}
        }
        webView.webViewClient = object : WebViewClient() {
            // Every page start tells the file helper to cancel its transfers, because they belong
            // to the page being left.
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                refresh.setPageLoading(true)
                files.cancelTransfers()
                if (startup == null) navigation.visibility = View.VISIBLE
            }

            // The first finished page removes the startup view for good; then the session gets a
            // chance to deliver pending login results to the new page.
            override fun onPageFinished(view: WebView, url: String?) {
                refresh.setPageLoading(false)
                navigation.visibility = View.GONE
                startup?.let { (it.parent as FrameLayout).removeView(it) }
                startup = null
                session.deliver(url, ::evaluate)
                // A token refresh flagged in "native-push" is consumed only when the finished page
                // is trusted, so an untrusted page neither triggers nor clears the flag.
                val preferences = getSharedPreferences("native-push", MODE_PRIVATE)
                if (origins.allows(url) && preferences.getBoolean("refresh", false)) {
                    preferences.edit().remove("refresh").apply()
                    evaluate("window.MivaTraBrowser?.tokenRefresh()")
                }
            }
        }
        refresh = PullToRefreshLayout(this)
        refresh.attachWebView(webView)
        refresh.canRefresh = { true }
        // The indicator is shown before the reload so it stays visible until the reloaded page
        // finishes.
        refresh.onRefresh = {
            refresh.setRefreshing(true)
            webView.reload()
        }
        // Sizes are given in dp. At density 2.0 the spinner is 80 px square, centred at the top
        // and 32 px down.
        val density = resources.displayMetrics.density
        navigation = NavigationLoadingView(this)
        startup = StartupLoadingView(this)
        // addView order is drawing order: the startup view, added last, covers everything until
        // onPageFinished removes it.
        setContentView(FrameLayout(this).apply {
            addView(refresh)
            addView(navigation, FrameLayout.LayoutParams((40 * density).toInt(), (40 * density).toInt(),
                Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply { topMargin = (16 * density).toInt() })
            addView(startup)
        })
        // An intent that opens a page takes the place of the home page.
        if (!open(intent)) webView.loadUrl(origins.rules.first())
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The result is ignored: a refused intent leaves the current page as it is.
        open(intent)
    }

    /**
     * Loads a login return link's launch page, or a notification's url while its binding is still
     * the one bound.
     */
    private fun open(intent: Intent?): Boolean {
        // An intent without a data URI has nothing to open.
        val url = intent?.data ?: return false
        // A login return link is consumed by the session first. It counts as handled even when
        // there is no launch page to load.
        if (session.receive(url)) {
            session.launchPage()?.let(webView::loadUrl)
            return true
        }
        // Otherwise the intent must come from a notification. Its binding has to equal the one
        // stored in "native-push" and its url must be trusted, so a notification from an earlier
        // binding is refused.
        val binding = intent.getStringExtra("native_binding") ?: return false
        if (binding != getSharedPreferences("native-push", MODE_PRIVATE).getString("binding", null) ||
            !origins.allows(url.toString())) return false
        webView.loadUrl(url.toString())
        return true
    }

    override fun onResume() {
        super.onResume()
        files.resume()
    }

    override fun onDestroy() {
        files.close()
        printing.close()
        super.onDestroy()
    }

    /**
     * The script's result is not read.
     */
    private fun evaluate(script: String) = webView.evaluateJavascript(script, null)

    /**
     * The same reply shape is used for both the permission query and the permission request.
     */
    private fun permission() = JSONObject().put("ok", true).put("permission", push.permission())

    /**
     * Drops a message without any reply when the current page isn't trusted or the text isn't
     * JSON. Each reply echoes the message's id and is evaluated only if the WebView still shows
     * the originating page. Any exception thrown inside an action becomes {ok:false}.
     */
    private fun handle(text: String) {
        val page = webView.url
        if (!origins.allows(page)) return
        val message = runCatching { JSONObject(text) }.getOrNull() ?: return
        val current = { webView.url == page }
        val done = { result: JSONObject ->
            if (current()) evaluate("window.MivaTraBrowser?.receive(${JSONObject().put("id", message.opt("id")).put("result", result)})")
        }
        val ok = { value: Boolean -> done(JSONObject().put("ok", value)) }
        runCatching {
            when (val action = message.optString("action")) {
                "login" -> ok(session.begin(page!!, ::evaluate))
                "openLogin" -> ok(session.open(message.getString("url"), message.getString("challenge")) {
                    startActivity(Intent(Intent.ACTION_VIEW, it))
                })
                "loginComplete" -> { session.complete(); ok(true) }
                "loginFailed" -> { session.failed(); ok(true) }
                "pushPermission" -> done(permission())
                "pushRequestPermission" -> if (Build.VERSION.SDK_INT >= 33) {
                    permissionDone = done
                    permissionRequest.launch(Manifest.permission.POST_NOTIFICATIONS)
                } else done(permission())
                "pushInstallation" -> done(push.installation())
                "pushToken" -> push.token(done)
                "pushBind" -> { push.bind(message.getString("binding")); ok(true) }
                "pushUnbind" -> { push.unbind(); ok(true) }
                "dismissCall" -> ok(runCatching { push.dismissCall(message.getString("invitation")) }.isSuccess)
                "fileBegin", "fileChunk", "fileEnd", "fileAbort" -> files.handle(action, message, current, done)
                "print" -> printing.print(message.getString("html"), page!!, message.optString("title"), ok)
                else -> ok(false)
            }
        }.onFailure { ok(false) }
    }

    /**
     * JavascriptInterface methods are called on a WebView background thread; runOnUiThread keeps
     * all WebView and helper work on the main thread.
     */
    private inner class Bridge {
        @JavascriptInterface
        fun postMessage(message: String) = runOnUiThread { handle(message) }
    }
}
