/*
 * Runs one of several small jobs chosen by kind, casting payload to the type that job needs. Kind
 * 0 sweeps the bridge's session map, closing and removing sessions more than 600000 ms old, then
 * posts a fresh kind-0 task so the sweep repeats every ten minutes. Kinds 1 to 4 pass the payload
 * to a static method of its class. Any other kind enqueues a DispatchTask with code 12 on the
 * WorkHost's serial queue.
 */
package app.download

import android.util.Log
import androidx.compose.material.ripple.RippleHostView
import androidx.compose.ui.contentcapture.AndroidContentCaptureManager
import androidx.compose.ui.text.input.TextInputServiceAndroid
import com.google.firebase.installations.FirebaseInstallations
import taskqueue.SerialTaskQueue
import work.WorkHost

class SessionCleanupTask(val payload: Any, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                // Closes and drops sessions older than ten minutes, then reschedules itself.
                val bridge = payload as BlobDownloadBridge
                val currentTimeMillis = System.currentTimeMillis()
                val sessions = bridge.sessions
                // Keys are collected first so the map is not modified while its entries are
                // iterated. For example, a session created at t=0 is removed by a sweep at
                // t=600001 but kept at t=600000.
                val staleKeys = sessions.entries.filter { currentTimeMillis - it.value.createdAt > 600000L }.map { it.key }
                for (key in staleKeys) {
                    // If the entry is already gone, remove returns null, and nothing is closed or
                    // logged.
                    val session = sessions.remove(key)
                    if (session != null) {
                        // A failing close is swallowed, so one bad stream cannot stop the sweep or
                        // the rescheduling.
                        runCatching { session.out.close() }
                        Log.w("BlobDownload", "Cleaned up stale session: " + key)
                    }
                }
                bridge.cleanupHandler.postDelayed(SessionCleanupTask(bridge, 0), 600000L)
            }

            1 -> RippleHostView.a(payload as RippleHostView)
            2 -> AndroidContentCaptureManager.a(payload as AndroidContentCaptureManager)
            3 -> TextInputServiceAndroid.a(payload as TextInputServiceAndroid)
            4 -> FirebaseInstallations.d(payload as FirebaseInstallations)
            else -> {
                // A payload whose type does not match its kind throws ClassCastException.
                val host = payload as WorkHost
                (host.taskQueue as SerialTaskQueue).enqueue(DispatchTask(host, 12))
            }
        }
    }
}
