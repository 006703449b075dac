/*
 * Decodes base64 file data and writes it to the shared Downloads location in two stages chosen by
 * kind. Kind 0 checks the WebView's current URL against the bridge's allowed origins, then queues
 * a kind-1 copy of itself on the bridge executor. Any other kind decodes and writes the bytes,
 * then posts a status MessageTask through the bridge handler.
 */
package app.download

import android.os.Build
import android.os.Environment
import android.util.Base64
import android.util.Log
import java.io.File
import java.io.FileOutputStream

class FileSaveTask(
    val bridge: BlobDownloadBridge,
    val fileName: String,
    val base64Data: String,
    val mimeType: String,
    val kind: Int
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val url = bridge.webView.url
                if (!bridge.allowedOrigins.isAllowed(url)) {
                    Log.w("BlobDownload", "Refused saveFile: origin not allowed")
                    return
                }
                // Same arguments with kind 1, so the decode and disk write run on the executor
                // rather than on the calling thread.
                bridge.executor.execute(FileSaveTask(bridge, fileName, base64Data, mimeType, 1))
            }

            else -> {
                val handler = bridge.handler
                try {
                    // Blank data posts a failure message without decoding, and nothing is written.
                    if (base64Data.isBlank()) {
                        handler.post(MessageTask(0, bridge, "دانلود ناموفق بود (داده\u200cی فایل خالی بود)"))
                    } else {
                        // Malformed input throws and is reported by the
                        // catch below.
                        val bytes = Base64.decode(base64Data, Base64.DEFAULT)
                        // From Android 10 (Q) the bytes go through the bridge's MediaStore path;
                        // older versions write directly into the public Downloads directory.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            bridge.saveToMediaStore(fileName, mimeType, bytes)
                        } else {
                            val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                            if (!downloads.exists()) downloads.mkdirs()
                            val file = File(downloads, BlobDownloadBridge.downloadFileName(fileName))
                            // FileOutputStream replaces any existing file of that name, and use
                            // closes the stream even when write throws.
                            FileOutputStream(file).use { it.write(bytes) }
                        }
                        handler.post(MessageTask(0, bridge, "فایل در Downloads ذخیره شد \u2705"))
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Decode errors and I/O failures both land here; a null exception message is
                    // shown as unknown.
                    handler.post(MessageTask(0, bridge, "خطا در ذخیره فایل: " + (e.message ?: "unknown")))
                }
            }
        }
    }
}
