/*
 * Two paths end in the same open/save/share dialog. download() fetches a URL on a single worker
 * thread and follows redirects by hand. handle() builds a file from begin, chunk and end messages
 * sent by the page. Both paths create a Transfer through newTransfer, and only the worker thread
 * touches the transfers map. Results come back on the UI thread, where offer() shows the dialog or
 * parks the transfer until resume(); close() ends everything and drops later callbacks.
 */
package com.mivatra.android

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Process
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Downloads URL files natively and relays JavaScript file blobs in bounded chunks.
 * Files stay in the private cache, are shared through FileProvider with temporary read grants, and are removed after a day.
 */
class NativeFiles(private val activity: ComponentActivity, private val origins: TrustedOrigins) {
    /**
     * Volatile because both the worker and UI threads read it; once true, loop checks fail and UI
     * callbacks are skipped.
     */
    @Volatile private var closed = false
    /**
     * Holds the in-flight request so close() can disconnect it from the UI thread and break a
     * blocking read on the worker.
     */
    @Volatile private var connection: HttpURLConnection? = null
    /**
     * One thread runs every transfer step in order, so chunks apply sequentially and the map needs
     * no lock.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Keyed by a random UUID handed to the page; fileBegin allows at most two open entries.
     */
    private val transfers = mutableMapOf<String, Transfer>()
    /**
     * Each transfer gets its own random subfolder here, so deleting a file's parentFile removes
     * exactly that transfer.
     */
    private val directory = File(activity.cacheDir, "native-files").apply { mkdirs() }
    /**
     * Registered when the object is built, because activity result launchers must be registered
     * before the activity starts.
     */
    private val savePicker = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result -> val pending = saveFile ?: return@registerForActivityResult
        saveFile = null
        val target = result.data?.data
        // A cancelled picker, a missing URI or a non-content URI ends silently without a toast.
        if (result.resultCode != Activity.RESULT_OK || target == null || target.scheme != "content") {
            return@registerForActivityResult
        }
        // Only write into another app's provider that granted us write access
        if (!runCatching { val provider = activity.packageManager.resolveContentProvider(target.authority.orEmpty(), 0)
                // Rejects providers owned by this app's uid and any target without a granted write
                // permission; a resolve failure counts as a rejection through getOrDefault(false).
                provider != null && provider.applicationInfo.uid != Process.myUid() &&
                activity.checkUriPermission(target, Process.myPid(), Process.myUid(), Intent.FLAG_GRANT_WRITE_URI_PERMISSION) ==
                    PackageManager.PERMISSION_GRANTED }.getOrDefault(false)) {
            toast(R.string.file_save_failed)
            return@registerForActivityResult
        }
        // The copy runs on the worker so large files do not block the UI; mode "wt" truncates any
        // existing content first.
        worker.execute {
            val saved = runCatching {
                requireNotNull(activity.contentResolver.openOutputStream(target, "wt")).use { out ->
                    pending.file.inputStream().use { input -> input.copyTo(out) }
                }
            }.isSuccess
            activity.runOnUiThread { if (!closed) toast(if (saved) R.string.file_saved else R.string.file_save_failed) }
        }
    }
    /**
     * The dialog on screen, kept so a newer offer, a cancel or close() can dismiss it.
     */
    private var dialog: AlertDialog? = null
    /**
     * Holds only the latest finished transfer that arrived while the activity was not resumed.
     */
    private var pendingOffer: Transfer? = null
    /**
     * Non-null while a save picker is open; a second save attempt gets the busy toast instead.
     */
    private var saveFile: Transfer? = null

    init {
        // Removes cache entries last modified more than 86,400,000 ms (24 hours) ago.
        directory.listFiles()?.filter { it.lastModified() < System.currentTimeMillis() - 24 * 60 * 60 * 1000 }
            ?.forEach { it.deleteRecursively() }
    }
    /**
     * done always runs on the UI thread, and only while current() is true and the object is open.
     * The origin is checked before any cookie is read.
     */
    fun download(url: String, userAgent: String, disposition: String?, mime: String?, current: () -> Boolean, done: (JSONObject) -> Unit) {
        if (!origins.allows(url)) return done(error())
        // Cookies for the starting URL are read once here and sent only to hops with that same
        // origin.
        val cookie = CookieManager.getInstance().getCookie(url)
        worker.execute {
            var pending: Transfer? = null
            val result = runCatching {
                var target = URL(url)
                // Hops 0 to 5 run here; a redirect on hop 5 fails check(hop < 5), so at most five
                // redirects are followed.
                repeat(6) { hop ->
                    check(!closed && origins.allows(target.toString()))
                    val request = (target.openConnection() as HttpURLConnection).also { connection = it }
                    // Redirects are handled by hand so every Location is checked before it is
                    // requested.
                    request.instanceFollowRedirects = false
                    request.connectTimeout = 15_000
                    request.readTimeout = 30_000
                    request.setRequestProperty("User-Agent", userAgent)
                    if (origin(target.toString()) == origin(url) && !cookie.isNullOrBlank()) {
                        request.setRequestProperty("Cookie", cookie)
                    }
                    try {
                        // A relative Location is resolved against the current hop by URL(target,
                        // location).
                        if (request.responseCode in setOf(301, 302, 303, 307, 308)) {
                            check(hop < 5)
                            val location = request.getHeaderField("Location") ?: throw IllegalStateException("Missing redirect")
                            target = URL(target, location)
                            request.disconnect()
                            connection = null
                            return@repeat
                        }
                        // An unknown length reports -1 and passes this check; the copy loop then
                        // enforces the limit.
                        check(request.responseCode in 200..299 && request.contentLengthLong <= MAX_BYTES)
                        // Parameters such as a charset are stripped; the server's type wins over
                        // the caller's mime.
                        val advertisedType = request.contentType?.substringBefore(';') ?: mime ?: "application/octet-stream"
                        // An HTML response is refused unless the caller also expected text/html.
                        check(advertisedType != "text/html" || mime == "text/html")
                        val name = URLUtil.guessFileName(target.toString(), request.getHeaderField("Content-Disposition") ?: disposition, advertisedType)
                        // pending is set before the copy so onFailure can delete a partly written
                        // folder.
                        return@runCatching newTransfer(name, advertisedType, request.contentLengthLong).also { transfer ->
                            pending = transfer
                            request.inputStream.use { input -> transfer.file.outputStream().use { output ->
                                val buffer = ByteArray(64 * 1024)
                                while (true) {
                                    val read = input.read(buffer)
                                    if (read == -1) break
                                    // Checked before writing: with 104,800,000 bytes written, a
                                    // full 65,536-byte read would reach 104,865,536 and exceed the
                                    // 104,857,600 limit, so the download aborts.
                                    check(!closed && transfer.written + read <= MAX_BYTES)
                                    output.write(buffer, 0, read)
                                    transfer.written += read
                                }
                            } }
                            // A size of -1 means unknown, so an exact match is required only when
                            // the length was declared.
                            check(transfer.size < 0 || transfer.written == transfer.size)
                            request.disconnect()
                            connection = null
                        }
                    } catch (e: Throwable) {
                        request.disconnect()
                        connection = null
                        throw e
                    }
                }
                throw IllegalStateException("Too many redirects")
            }.onFailure {
                // Cleanup runs for Exceptions only; other Throwables leave the folder in place for
                // the startup sweep.
                if (it is Exception) pending?.file?.parentFile?.deleteRecursively()
            }
            activity.runOnUiThread {
                // A finished file that is no longer wanted is deleted instead of offered.
                if (!closed && current()) {
                    result.fold({ offer(it); done(JSONObject().put("ok", true)) }) { toast(R.string.download_failed); done(error()) }
                } else result.getOrNull()?.file?.parentFile?.deleteRecursively()
            }
        }
    }

    /**
     * The page sends fileBegin, then fileChunk messages with increasing offsets, then fileEnd or
     * fileAbort. Any failure becomes the same generic error reply.
     */
    fun handle(action: String, data: JSONObject, current: () -> Boolean, done: (JSONObject) -> Unit) {
        worker.execute {
            val result = runCatching {
                when (action) {
                    "fileBegin" -> {
                        val size = data.getLong("size")
                        // The declared size must be from 0 to MAX_BYTES, and fewer than two
                        // transfers may already be open.
                        check(size in 0..MAX_BYTES && transfers.size < 2)
                        val id = UUID.randomUUID().toString()
                        transfers[id] = newTransfer(data.optString("name", "download"), data.optString("mime", "application/octet-stream"), size)
                        JSONObject().put("ok", true).put("transfer", id)
                    }
                    "fileChunk" -> {
                        val transfer = transfers[data.getString("transfer")] ?: throw IllegalStateException("Unknown transfer")
                        val bytes = data.getString("bytes")
                        // Chunks must arrive in order. 90,000 base64 characters decode to at most
                        // 67,500 bytes, and the next check tightens that to 65,536.
                        check(bytes.length <= 90_000 && data.getLong("offset") == transfer.written)
                        val decoded = Base64.decode(bytes, Base64.NO_WRAP)
                        // No chunk may push the total past the size declared in fileBegin.
                        check(decoded.size <= 64 * 1024 && transfer.written + decoded.size <= transfer.size)
                        transfer.file.appendBytes(decoded)
                        transfer.written += decoded.size
                        JSONObject().put("ok", true)
                    }
                    "fileEnd" -> {
                        // The transfer is removed before it is checked, so an incomplete one
                        // cannot be finished later.
                        val transfer = transfers.remove(data.getString("transfer")) ?: throw IllegalStateException("Unknown transfer")
                        if (transfer.written != transfer.size) {
                            transfer.file.parentFile?.deleteRecursively()
                            throw IllegalStateException("Incomplete transfer")
                        }
                        // offer() must run on the UI thread, so the reply below can reach the page
                        // before the dialog opens.
                        activity.runOnUiThread { if (!closed && current()) offer(transfer) else transfer.file.parentFile?.deleteRecursively() }
                        JSONObject().put("ok", true)
                    }
                    "fileAbort" -> transfers.remove(data.optString("transfer"))?.also { it.file.parentFile?.deleteRecursively() }
                        .let { JSONObject().put("ok", true) }
                    else -> throw IllegalStateException("Unknown action")
                }
            }.getOrElse { error() }
            // A caller that is no longer current gets no reply at all.
            activity.runOnUiThread { if (!closed && current()) done(result) }
        }
    }

    private fun newTransfer(name: String, mime: String, size: Long): Transfer {
        val dir = File(directory, UUID.randomUUID().toString()).apply { mkdirs() }
        // Slashes, backslashes and control characters become underscores, and the name is cut to
        // 150 characters. A blank name, ".", or ".." becomes "download".
        var leaf = name.replace(Regex("[\\\\/\\p{Cntrl}]"), "_").take(150).ifBlank { null }
            ?.takeIf { it !in setOf(".", "..") } ?: "download"
        // Trims the name until its bytes fit in 200. For example, 150 three-byte characters (450
        // bytes) shrink to 66 characters (198 bytes).
        while (leaf.toByteArray().size > 200) leaf = leaf.dropLast(1)
        // Created up front so a zero-byte transfer still has a file and chunks can append to it.
        val file = File(dir, leaf).apply { createNewFile() }
        // Accepts only type/subtype made of word characters and . + * -; anything else falls back
        // to application/octet-stream.
        return Transfer(file, leaf, mime.takeIf { it.matches(Regex("[\\w.+*-]+/[\\w.+*-]+")) }
            ?: "application/octet-stream", size)
    }

    private fun offer(transfer: Transfer) {
        // Outside the resumed state the transfer waits for resume(); a newer transfer replaces an
        // older one that is still waiting.
        if (!activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            pendingOffer = transfer
            return
        }
        dialog?.dismiss()
        dialog = AlertDialog.Builder(activity).setTitle(transfer.name)
            .setItems(arrayOf(activity.getString(R.string.file_open), activity.getString(R.string.file_save),
                activity.getString(R.string.file_share))) { _, action ->
                if (action == 1) {
                    if (saveFile != null) return@setItems toast(R.string.file_busy)
                    saveFile = transfer
                    try {
                        savePicker.launch(Intent(Intent.ACTION_CREATE_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE).setType(transfer.mime)
                            .putExtra(Intent.EXTRA_TITLE, transfer.name))
                    } catch (_: Exception) { saveFile = null; toast(R.string.file_save_failed) }
                    return@setItems
                }
                // The authority is the package name plus ".files", which must match a FileProvider
                // that can serve the cache directory.
                val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.files", transfer.file)
                val intent = if (action == 0) Intent(Intent.ACTION_VIEW).setDataAndType(uri, transfer.mime)
                    else Intent(Intent.ACTION_SEND).setType(transfer.mime).putExtra(Intent.EXTRA_STREAM, uri)
                // The URI goes in clipData as well, so the read grant also covers ACTION_SEND
                // through the chooser.
                intent.clipData = ClipData.newRawUri(transfer.name, uri)
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                try { activity.startActivity(Intent.createChooser(intent, transfer.name)) }
                catch (_: Exception) { toast(R.string.external_unavailable) }
            }.setNegativeButton(R.string.cancel, null).show()
    }

    /**
     * Does nothing once closed, because executing on a shut-down worker would throw.
     */
    fun cancelTransfers() {
        if (closed) return
        worker.execute {
            // Deletes the files of page transfers still open on the worker; finished downloads are
            // not in this map.
            transfers.values.forEach { it.file.parentFile?.deleteRecursively() }
            transfers.clear()
        }
        dialog?.dismiss()
        pendingOffer = null
    }

    /**
     * Shows a transfer that was parked while the activity was not resumed.
     */
    fun resume() { pendingOffer?.also { pendingOffer = null; offer(it) } }

    fun close() {
        // Must run before closed is set, or its early return would skip the cleanup.
        cancelTransfers()
        closed = true
        connection?.disconnect()
        dialog?.dismiss()
        worker.shutdown()
    }

    private fun origin(url: String): String {
        val uri = Uri.parse(url)
        return "${uri.scheme}://${uri.host}:${uri.port.takeIf { it != -1 } ?: 443}"
    }
    private fun toast(message: Int) = Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
    private fun error() = JSONObject().put("ok", false).put("error", activity.getString(R.string.download_failed))

    /**
     * size is -1 when unknown; written changes only on the worker thread.
     */
    private data class Transfer(val file: File, val name: String, val mime: String, val size: Long, var written: Long = 0)
    /**
     * 104,857,600 bytes, the limit for downloads and for page transfers.
     */
    companion object { const val MAX_BYTES = 100L * 1024 * 1024 }
}
