/*
 * Exposes the methods the page's script calls to write files into the shared Downloads folder,
 * either in one saveFile call or in pieces through startSession, appendChunk and finishSession
 * keyed by a caller-chosen id. On Q and later each file is a MediaStore Downloads row opened by
 * openDownload, while older releases write straight into the public Downloads directory. Open
 * sessions live in a concurrent map, because script calls arrive off the main thread and the
 * cleanup task runs on it. A session must be started before its chunks are appended, and it is
 * finished once.
 */
package app.download

import android.content.ContentValues
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.MediaStore.MediaColumns
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/** The page's BlobDownload object: saves files into Downloads. */
class BlobDownloadBridge(val webView: WebView, val allowedOrigins: AllowedOrigins) {
    val executor = Executors.newSingleThreadExecutor()
    val handler = Handler(Looper.getMainLooper())
    val sessions = ConcurrentHashMap<String, BlobSession>()
    val cleanupHandler = Handler(Looper.getMainLooper())

    init {
        // 600000 ms is ten minutes, so the first sweep of open sessions runs ten minutes after the
        // bridge is built.
        cleanupHandler.postDelayed(SessionCleanupTask(this, 0), 600000L)
    }

    @JavascriptInterface
    fun saveFile(fileName: String, base64Data: String, mimeType: String) {
        // The save work is handed to the main looper rather than run on the script's calling
        // thread.
        handler.post(FileSaveTask(this, fileName, base64Data, mimeType, 0))
    }

    @JavascriptInterface
    fun startSession(id: String, fileName: String, mimeType: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Passing true marks the row IS_PENDING = 1 so it stays hidden until finishSession
            // clears the flag.
            sessions[id] = openDownload(fileName, mimeType, true)
        } else {
            val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            if (!downloads.exists()) downloads.mkdirs()
            // With a null uri and pendingSupported false, finishSession skips the MediaStore
            // update for this session.
            sessions[id] = BlobSession(null, FileOutputStream(File(downloads, downloadFileName(fileName))), false)
        }
    }

    @JavascriptInterface
    fun appendChunk(id: String, base64Chunk: String) {
        // An unknown or already finished id drops the chunk silently. Each chunk must decode on
        // its own, so the page splits the payload on 4-character base64 boundaries, e.g. "aGVs"
        // then "bG8=".
        sessions[id]?.out?.write(Base64.decode(base64Chunk, Base64.DEFAULT))
    }

    @JavascriptInterface
    fun finishSession(id: String) {
        // Removing the session before closing it means a second finish for the same id, or an
        // unknown id, simply returns.
        val session = sessions.remove(id) ?: return
        session.out.close()
        if (session.pendingSupported) {
            val values = ContentValues()
            values.put(MediaColumns.IS_PENDING, 0)
            // The uri is non-null here because only openDownload creates sessions with
            // pendingSupported true.
            webView.context.contentResolver.update(session.uri!!, values, null, null)
        }
        handler.post(MessageTask(0, this, "فایل در Downloads ذخیره شد \u2705"))
    }

    fun saveToMediaStore(fileName: String, mimeType: String, bytes: ByteArray) {
        // Passing false leaves the row visible at once, and use closes the stream even if the
        // write throws.
        openDownload(fileName, mimeType, false).out.use { it.write(bytes) }
    }

    private fun openDownload(fileName: String, mimeType: String, pending: Boolean): BlobSession {
        val values = ContentValues()
        values.put(MediaColumns.DISPLAY_NAME, fileName)
        values.put(MediaColumns.MIME_TYPE, mimeType)
        values.put(MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
        if (pending) values.put(MediaColumns.IS_PENDING, 1)
        val resolver = webView.context.contentResolver
        // A null insert result becomes an IllegalStateException with the message "insert failed".
        val uri = checkNotNull(resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)) { "insert failed" }
        val out = checkNotNull(resolver.openOutputStream(uri)) { "no stream" }
        return BlobSession(uri, out, true)
    }

    companion object {
        /**
         * The name is cut after the last slash and a blank result falls back, e.g. "../notes.txt"
         * becomes "notes.txt" and "dir/" becomes "download".
         */
        fun downloadFileName(fileName: String): String = fileName.substringAfterLast('/').ifBlank { "download" }
    }
}
