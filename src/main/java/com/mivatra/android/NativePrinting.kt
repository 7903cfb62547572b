/*
 * Renders caller-supplied HTML in an off-screen WebView with scripts, file access and content
 * access turned off, then passes the WebView's print adapter to the system print manager. Only one
 * job runs at a time: the view field marks a job in progress, and close() clears it along with the
 * pending 30-second timeout. done gets false when the job is refused, when the page does not
 * finish within the timeout, or when the print call throws. It gets true once printing has been
 * requested, and close() runs when the print framework finishes with the adapter.
 */
package com.mivatra.android

import android.app.Activity
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.ByteArrayInputStream

class NativePrinting(
    private val activity: Activity,
    private val origins: TrustedOrigins
) {
    /**
     * Posts the timeout on the main thread, which is also where the WebView is used.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var view: WebView? = null
    private var timeout: Runnable? = null

    fun print(html: String, baseUrl: String, title: String, done: (Boolean) -> Unit) {
        // A job is refused while another is active, when the HTML is over 2,000,000 characters, or
        // when the base URL is not an allowed origin.
        if (view != null || html.length > 2_000_000 || !origins.allows(baseUrl)) return done(false)
        val document = WebView(activity)
        view = document
        document.settings.apply {
            javaScriptEnabled = false
            allowFileAccess = false
            allowContentAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }
        var started = false
        document.webViewClient = object : WebViewClient() {
            // Requests outside the trusted origins get an empty response.
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest) =
                if (origins.allows(request.url.toString()) || request.url.scheme == "data") null
                else WebResourceResponse("text/plain", "UTF-8", ByteArrayInputStream(ByteArray(0)))
            // Returning true blocks every navigation away from the loaded document.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) = true
            override fun onPageFinished(view: WebView, url: String) {
                // onPageFinished can fire more than once, or after this job was closed or
                // replaced. The started flag and the identity check make printing start at most
                // once, and only for the current document.
                if (started || this@NativePrinting.view != document) return
                started = true
                timeout?.let(handler::removeCallbacks)
                val success = runCatching {
                    val name = title.take(100).ifBlank { activity.getString(R.string.app_name) }
                    val adapter = document.createPrintDocumentAdapter(name)
                    // The wrapper delegates every call to the WebView's adapter, so the WebView
                    // can be destroyed in onFinish once the print framework is done with it.
                    val wrapper = object : PrintDocumentAdapter() {
                        override fun onStart() = adapter.onStart()
                        override fun onLayout(old: PrintAttributes?, new: PrintAttributes, signal: CancellationSignal, callback: LayoutResultCallback, extras: Bundle?) =
                            adapter.onLayout(old, new, signal, callback, extras)
                        override fun onWrite(pages: Array<PageRange>, descriptor: ParcelFileDescriptor, signal: CancellationSignal, callback: WriteResultCallback) =
                            adapter.onWrite(pages, descriptor, signal, callback)
                        override fun onFinish() {
                            adapter.onFinish()
                            close()
                        }
                    }
                    // The adapter name falls back to the app name, while the job name falls back
                    // to "Portal".
                    activity.getSystemService(PrintManager::class.java)
                        .print(title.take(100).ifBlank { "Portal" }, wrapper, PrintAttributes.Builder().build())
                }.isSuccess
                if (!success) close()
                done(success)
            }
        }
        // The timeout acts only if this document is still the current one, so it cannot close a
        // newer job.
        timeout = Runnable { if (view == document) { close(); done(false) } }.also {
            handler.postDelayed(it, 30_000)
        }
        document.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null)
    }

    /**
     * If no job is active, both fields are already null and nothing happens.
     */
    fun close() {
        timeout?.let(handler::removeCallbacks)
        timeout = null
        view?.destroy()
        view = null
    }
}
