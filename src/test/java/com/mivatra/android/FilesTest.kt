/*
 * Tests NativeFiles through MainActivity against a local HTTPS server that serves a 100,000-byte
 * body, redirect chains and a 404. Each test builds a Portal whose created hook swaps in a files
 * helper that trusts only this server. Tests then start downloads through the WebView's download
 * listener, or script transfers through the bridge. They check the offered dialog, reading back
 * through chooser content URIs, saving into another app's provider, and that refused transfers
 * leave the cache folder empty.
 */
package com.mivatra.android

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.ProviderInfo
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.core.content.FileProvider
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.Base64
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class FilesTest {
    /**
     * The bytes repeat 0..250, so a shifted or truncated copy fails the byte comparison.
     */
    private val bytes = ByteArray(100_000) { (it % 251).toByte() }
    /**
     * Port 0 lets the system pick a free port.
     */
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        httpsConfigurator = HttpsConfigurator(tls)
        createContext("/") { exchange ->
            val path = exchange.requestURI.path
            // /hop/n redirects to /hop/(n-1), and /hop/0 serves the file. So /hop/5 takes five
            // redirects and /hop/6 takes six; the tests expect the first to be accepted and the
            // second refused.
            val hop = path.removePrefix("/hop/").toIntOrNull()
            when {
                hop != null && hop > 0 -> exchange.responseHeaders.add("Location", "/hop/${hop - 1}")
                path == "/away" -> exchange.responseHeaders.add("Location", "https://127.0.0.1:${address.port}/hop/0")
                else -> exchange.responseHeaders.add("Content-Disposition", "attachment; filename=\"report.bin\"")
            }
            // /missing also gets the attachment header from the else branch but answers 404 with
            // no body.
            val status = if (path == "/missing") 404 else if (exchange.responseHeaders.containsKey("Location")) 302 else 200
            // A length of -1 sends headers only, with no body.
            exchange.sendResponseHeaders(status, if (status == 200) bytes.size.toLong() else -1)
            if (status == 200) exchange.responseBody.write(bytes)
            exchange.close()
        }
        start()
    }
    /**
     * Uses localhost to match the certificate's name and the helper's trusted origin.
     */
    private val local = "https://localhost:${server.address.port}"
    private lateinit var files: NativeFiles
    /**
     * Runs before onStart, so the replacement helper registers its save launcher in time; it then
     * takes the activity's private files field.
     */
    private val portal = Portal { activity ->
        files = NativeFiles(activity, TrustedOrigins(local))
        ReflectionHelpers.setField(activity, "files", files)
    }.apply { load("https://portal.example") }
    /**
     * Staging folder that refusedFilesLeaveNothingBehind expects to be empty at the end.
     */
    private val directory = File(portal.activity.cacheDir, "native-files")

    init {
        // FileProvider keeps each authority's folders for the process: here each test has its own.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
    }

    @After
    fun stop() = server.stop(0)

    /**
     * Content length -1 and a null disposition, so the file name can only come from the server's
     * header.
     */
    private fun download(path: String) = portal.shadow.downloadListener
        .onDownloadStart("$local$path", "agent", null, "application/octet-stream", -1)

    /**
     * The download finishes on another thread, so this waits for the dialog.
     */
    private fun offer() = portal.until { ShadowAlertDialog.getLatestAlertDialog() }

    /** Opens or shares the offered file and reads it back through the chooser's content: uri. */
    private fun read(item: Int): ByteArray {
        // Item 0 opens the file and item 2 shares it; offerOpensSharesAndSaves uses item 1 for
        // saving.
        shadowOf(offer()).clickOnItem(item)
        val chooser = shadowOf(portal.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val target = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // An open intent carries the uri as data; a share carries it as EXTRA_STREAM.
        val uri = target.data ?: target.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content", uri.scheme)
        return portal.activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
    }

    private fun send(action: String, vararg values: Pair<String, Any>): JSONObject {
        // Counting scripts first means until waits for a reply newer than this message.
        val before = portal.shadow.scripts.size
        portal.post(JSONObject(values.toMap()).put("action", action))
        return portal.until { portal.result(before) }
    }

    /**
     * The offset is the position in the declared file where this part starts.
     */
    private fun chunk(transfer: String, offset: Int, part: ByteArray) = send("fileChunk",
        "transfer" to transfer, "offset" to offset, "bytes" to Base64.getEncoder().encodeToString(part))

    @Test
    fun urlDownloadIsOffered() {
        // Five redirects, then a 200 with the attachment header that gives the title.
        download("/hop/5")
        assertEquals("report.bin", shadowOf(offer()).title)
        assertArrayEquals(bytes, read(0))
    }

    @Test
    fun scriptTransferIsOffered() {
        val transfer = send("fileBegin", "name" to "notes.bin", "mime" to "application/pdf", "size" to bytes.size)
            .getString("transfer")
        // 60,000 + 40,000 bytes add up exactly to the declared size.
        assertTrue(chunk(transfer, 0, bytes.copyOf(60_000)).getBoolean("ok"))
        assertTrue(chunk(transfer, 60_000, bytes.copyOfRange(60_000, bytes.size)).getBoolean("ok"))
        assertTrue(send("fileEnd", "transfer" to transfer).getBoolean("ok"))
        assertEquals("notes.bin", shadowOf(offer()).title)
    }

    @Test
    fun offerOpensSharesAndSaves() {
        download("/file")
        assertArrayEquals(bytes, read(0))
        assertArrayEquals(bytes, read(2))
        val saved = File.createTempFile("saved", ".bin")
        // Registers a provider under another package and uid, so the save goes through a real
        // cross-app content: uri into the temp file.
        Robolectric.buildContentProvider(Documents::class.java).create(ProviderInfo().apply {
            authority = "other.app"
            name = Documents::class.java.name
            packageName = "other.app"
            applicationInfo = ApplicationInfo().apply { packageName = "other.app"; uid = 20_000 }
        }.also { shadowOf(portal.activity.packageManager).addOrUpdateProvider(it) }).get().target = saved
        shadowOf(offer()).clickOnItem(1)
        val picker = shadowOf(portal.activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.action)
        // Simulates the document picker returning a uri from that provider.
        shadowOf(portal.activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.parse("content://other.app/report.bin")))
        // The copy runs off the main thread; the toast marks when it is done.
        portal.until { ShadowToast.getTextOfLatestToast() }
        assertEquals(portal.activity.getString(R.string.file_saved), ShadowToast.getTextOfLatestToast())
        assertArrayEquals(bytes, saved.readBytes())
    }

    @Test
    fun refusedFilesLeaveNothingBehind() {
        // /away leaves the trusted origin, /missing is a 404, and /hop/6 is one redirect too many;
        // each must report ok false.
        for (path in listOf("/away", "/missing", "/hop/6")) {
            var result: JSONObject? = null
            files.download("$local$path", "agent", null, null, { true }) { result = it }
            assertEquals(path, false, portal.until { result }.getBoolean("ok"))
        }
        val first = send("fileBegin", "size" to 10).getString("transfer")
        val second = send("fileBegin", "size" to 10).getString("transfer")
        // With two transfers open, a third fileBegin is refused.
        assertEquals(false, send("fileBegin", "size" to 10).getBoolean("ok"))
        // An offset of 1 on a transfer that has received nothing is refused.
        assertEquals(false, chunk(first, 1, ByteArray(4)).getBoolean("ok"))
        // 11 bytes would overrun the declared size of 10.
        assertEquals(false, chunk(first, 0, ByteArray(11)).getBoolean("ok"))
        assertTrue(chunk(second, 0, ByteArray(4)).getBoolean("ok"))
        // Only 4 of 10 bytes arrived, so fileEnd is refused.
        assertEquals(false, send("fileEnd", "transfer" to second).getBoolean("ok"))
        assertTrue(send("fileAbort", "transfer" to first).getBoolean("ok"))
        // No refused download or transfer may leave a file in the staging folder.
        assertEquals(emptyList<String>(), directory.list()!!.toList())
    }

    /** Another app's documents provider that granted write: it writes into [target]. */
    class Documents : ContentProvider() {
        lateinit var target: File
        /**
         * Opens the target in whatever mode the resolver asks for, so the app's write lands in the
         * temp file.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(target, ParcelFileDescriptor.parseMode(mode))
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) = null
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    private companion object {
        /** A certificate for localhost, made by the JDK's keytool and trusted by this JVM's HTTPS. */
        val tls: SSLContext = run {
            // Deleted so keytool creates a fresh store instead of finding an empty file.
            val store = File.createTempFile("portal", ".p12").apply { delete() }
            ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "portal",
                "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "1",
                "-storetype", "PKCS12", "-keystore", store.path, "-storepass", "portal1", "-keypass", "portal1")
                .inheritIO().start().waitFor()
            val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "portal1".toCharArray()) } }
            SSLContext.getInstance("TLS").apply {
                // The same store serves as key store and trust store, which makes the self-signed
                // certificate trusted.
                init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, "portal1".toCharArray()) }.keyManagers,
                    TrustManagerFactory.getInstance("PKIX").apply { init(keys) }.trustManagers, null)
                // Changes the default for every HttpsURLConnection in this JVM, not only for this
                // server.
                HttpsURLConnection.setDefaultSSLSocketFactory(socketFactory)
            }
        }
    }
}
