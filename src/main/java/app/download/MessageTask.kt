package app.download

import android.widget.Toast

/** kind 0 shows message as a short Toast, on the main thread. */
class MessageTask(val kind: Int, val bridge: BlobDownloadBridge, val message: String) : Runnable {
    override fun run() {
        when (kind) {
            0 -> Toast.makeText(bridge.webView.context, message, Toast.LENGTH_SHORT).show()
        }
    }
}
