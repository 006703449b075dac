/*
 * Robolectric tests that drive the bridge the way a page would, launching MainActivity with a view
 * intent and pulling the BlobDownload object back out of its WebView. Each bridge test must call
 * start() first, because it sets bridge and routes the first MediaStore stream into the in-memory
 * buffer. The cases cover one-shot saves with their Toast texts, the pre-Q file path, chunked
 * sessions with the pending flag, stale-session sweeping on the main looper's fake clock, and
 * pending work that runs off the test thread.
 */
package app.download

import android.content.Intent
import android.net.Uri
import android.os.*
import android.provider.MediaStore.MediaColumns
import android.webkit.WebView
import java.io.*
import java.util.concurrent.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import org.robolectric.util.ReflectionHelpers
import taskqueue.SerialTaskQueue
import work.WorkHost

@RunWith(RobolectricTestRunner::class)
class BlobDownloadTest {
    private val out = ByteArrayOutputStream()
    private val looper get() = shadowOf(Looper.getMainLooper())
    /**
     * This reads bridge, so it is only usable after start() has run.
     */
    private val resolver get() = shadowOf(bridge.webView.context.contentResolver)
    private lateinit var bridge: BlobDownloadBridge

    /** Starts the app on https://site.test/a; `out` takes the first MediaStore insert. */
    private fun start() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://site.test/a"))
        val webView = shadowOf(Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()).contentView as WebView
        assertTrue(webView.settings.javaScriptEnabled)
        bridge = shadowOf(webView).getJavascriptInterface("BlobDownload") as BlobDownloadBridge
        resolver.registerOutputStream(Uri.parse("content://media/external/downloads/1"), out)
    }

    private fun saveAndToast(fileName: String, base64Data: String): String? {
        bridge.saveFile(fileName, base64Data, "text/plain")
        // This first idle runs the task that saveFile posted to the main looper.
        looper.idle()
        // An empty job on the single-thread executor completes only after every job queued before
        // it.
        bridge.executor.submit {}.get()
        // A second idle shows any Toast posted back to the main looper.
        looper.idle()
        return ShadowToast.getTextOfLatestToast()
    }

    /**
     * single() fails unless exactly one entry exists under the tag.
     */
    private fun log() = ShadowLog.getLogsForTag("BlobDownload").single().msg

    @Test
    fun savesFileAndReportsErrors() {
        start()
        assertEquals("فایل در Downloads ذخیره شد \u2705", saveAndToast("notes.txt", "aGVsbG8="))
        assertEquals("hello", out.toString())
        // A blank payload should report empty data rather than a decode error.
        assertEquals("دانلود ناموفق بود (داده\u200cی فایل خالی بود)", saveAndToast("blank.txt", " "))
        // A lone "a" is not valid base64, so the error text should carry the decoder's message.
        assertEquals("خطا در ذخیره فایل: bad base-64", saveAndToast("bad.txt", "a"))
        bridge.webView.loadUrl("https://other.test/")
        saveAndToast("other.txt", "aGVsbG8=")
        assertEquals("Refused saveFile: origin not allowed", log())
        // Only the first save should reach a MediaStore insert; the blank, malformed and refused
        // saves never create a row.
        assertEquals("notes.txt", resolver.insertStatements.single().contentValues.getAsString(MediaColumns.DISPLAY_NAME))
    }

    @Test
    fun savesIntoDownloadsBeforeApi29() {
        // Forcing SDK_INT to P sends saves down the branch that writes plain files into Downloads.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        start()
        // The leading "../" is expected to be stripped, so the file lands as notes.txt.
        saveAndToast("../notes.txt", "aGVsbG8=")
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        assertEquals("hello", File(downloads, "notes.txt").readText())
    }

    @Test
    fun savesInChunks() {
        start()
        bridge.startSession("s1", "big.bin", "text/plain")
        bridge.appendChunk("s1", "aGVs")
        bridge.appendChunk("s1", "bG8=")
        bridge.finishSession("s1")
        assertEquals("hello", out.toString())
        // The chunked row is inserted as pending and cleared by the single update in
        // finishSession.
        assertEquals(1, resolver.insertStatements.single().contentValues.getAsInteger(MediaColumns.IS_PENDING))
        assertEquals(0, resolver.updateStatements.single().contentValues.getAsInteger(MediaColumns.IS_PENDING))
    }

    @Test
    fun sweepsStaleSessions() {
        start()
        bridge.startSession("s2", "old.bin", "text/plain")
        // Fifteen minutes passes the first ten-minute sweep while s2 is open.
        looper.idleFor(15, TimeUnit.MINUTES)
        bridge.startSession("s3", "new.bin", "text/plain")
        looper.idleFor(6, TimeUnit.MINUTES)
        // Because of single(), s3 is expected to survive even though 21 minutes have passed in
        // total.
        assertEquals("Cleaned up stale session: s2", log())
    }

    @Test
    fun dispatchesPendingWork() {
        val host = WorkHost(SerialTaskQueue())
        val testThread = Thread.currentThread()
        val ran = mutableListOf<String>()
        // Each runnable records its name only when run off the test thread, so an entry proves
        // that the work moved threads.
        for (name in listOf("a", "b")) host.pending.add(Runnable { if (Thread.currentThread() != testThread) ran.add(name) })
        // Kind 5 with a WorkHost is expected to hand the host's pending work to its task queue.
        SessionCleanupTask(host, 5).run()
        // Waiting on an empty task enqueued last blocks until the serial queue has run everything
        // enqueued before it.
        FutureTask {}.also { host.taskQueue.enqueue(it) }.get()
        assertEquals(listOf("a", "b"), ran)
    }
}
