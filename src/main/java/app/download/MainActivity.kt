package app.download

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView

/** Shows the start URL in a WebView whose page may save files. */
class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val url = intent.dataString ?: "about:blank"
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.addJavascriptInterface(BlobDownloadBridge(webView, AllowedOrigins(setOf(AllowedOrigins.origin(url)))), "BlobDownload")
        setContentView(webView)
        webView.loadUrl(url)
    }
}
