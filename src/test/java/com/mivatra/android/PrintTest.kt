/*
 * Tests NativePrinting with two shadows: one makes WebView return a fixed adapter, the other makes
 * PrintManager record each job. pagePrintsItsHtml checks that the HTML loads into a separate
 * WebView with the page as base URL. Once that view finishes, the page gets ok and a job is handed
 * over; finishing the adapter destroys the view and clears it. printRefusesAndTimesOut checks that
 * a second print while one is pending is refused at once and that the pending one fails after 30
 * seconds. Untrusted base URLs and oversized HTML are refused with no view or job.
 */
package com.mivatra.android

import android.os.Bundle
import android.os.CancellationSignal
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import android.webkit.WebView
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PrintTest.PrintWebView::class, PrintTest.PrintJobs::class])
class PrintTest {
    private val portal = Portal().apply { load("https://portal.example/invoice") }
    /**
     * The helper is read from the activity's private field so it can be called without the bridge.
     */
    private val printing = ReflectionHelpers.getField<NativePrinting>(portal.activity, "printing")
    private val jobs = Shadow.extract<PrintJobs>(portal.activity.getSystemService(PrintManager::class.java)).jobs

    /**
     * The separate print WebView, set only while a print is in progress.
     */
    private fun document() = ReflectionHelpers.getField<WebView?>(printing, "view")

    @Test
    fun pagePrintsItsHtml() {
        val before = portal.shadow.scripts.size
        portal.post(JSONObject().put("action", "print").put("html", "<p>Invoice</p>").put("title", "Invoice 7"))
        val view = document()!!
        assertEquals("https://portal.example/invoice", shadowOf(view).lastLoadDataWithBaseURL.baseUrl)
        // Pages don't load under Robolectric, so the finish is fired by hand.
        shadowOf(view).webViewClient.onPageFinished(view, "https://portal.example/invoice")
        assertEquals(true, portal.result(before)?.getBoolean("ok"))
        val (title, wrapper) = jobs.single()
        assertEquals("Invoice 7", title)
        // Simulates the print system finishing with the document.
        wrapper.onFinish()
        assertTrue(Shadow.extract<PrintWebView>(view).adapter.finished)
        assertTrue(shadowOf(view).wasDestroyCalled())
        assertNull(document())
    }

    @Test
    fun printRefusesAndTimesOut() {
        val results = mutableListOf<Boolean>()
        printing.print("<p>1</p>", "https://portal.example", "One") { results += it }
        printing.print("<p>2</p>", "https://portal.example", "Two") { results += it }
        // Only the second call has answered, refused because the first is still pending.
        assertEquals(listOf(false), results)
        // Thirty seconds of looper time lets the first print time out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertEquals(listOf(false, false), results)
        assertNull(document())
        printing.print("<p>3</p>", "https://portal.example.evil", "Three") { results += it }
        // 2,000,001 characters is over the size limit.
        printing.print("x".repeat(2_000_001), "https://portal.example", "Four") { results += it }
        assertEquals(listOf(false, false, false, false), results)
        assertNull(document())
        assertTrue(jobs.isEmpty())
    }

    /** The host's WebView, which gives a print adapter. */
    @Implements(WebView::class)
    class PrintWebView : PageWebView() {
        /**
         * One adapter per view, so the test can see that this adapter was finished.
         */
        val adapter = Adapter()

        @Implementation
        fun createPrintDocumentAdapter(name: String): PrintDocumentAdapter = adapter
    }

    class Adapter : PrintDocumentAdapter() {
        var finished = false
        override fun onLayout(old: PrintAttributes?, new: PrintAttributes, signal: CancellationSignal, callback: LayoutResultCallback, extras: Bundle?) = Unit
        override fun onWrite(pages: Array<PageRange>, descriptor: ParcelFileDescriptor, signal: CancellationSignal, callback: WriteResultCallback) = Unit
        override fun onFinish() { finished = true }
    }

    /** The host's print service, which keeps each job it is given. */
    @Implements(PrintManager::class)
    class PrintJobs {
        val jobs = mutableListOf<Pair<String, PrintDocumentAdapter>>()

        @Implementation
        fun print(name: String, adapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? {
            jobs += name to adapter
            return null
        }
    }
}
