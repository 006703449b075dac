/*
 * Holds one blob download's state: an optional destination Uri, the open output stream and a flag.
 * It also records a creation time, which SessionCleanupTask uses to expire stale sessions.
 */
package app.download

import android.net.Uri
import java.io.OutputStream

class BlobSession(val uri: Uri?, val out: OutputStream, val pendingSupported: Boolean) {
    /**
     * Set once at construction, so sessions with identical other fields but created in different
     * milliseconds are unequal.
     */
    val createdAt: Long = System.currentTimeMillis()

    override fun equals(other: Any?): Boolean {
        if (this !== other) {
            if (other is BlobSession) {
                if (uri == other.uri && out == other.out && pendingSupported == other.pendingSupported && createdAt == other.createdAt) {
                    return true
                }
            }
            return false
        }
        return true
    }

    /**
     * Folds the fields that equals compares, so equal sessions hash alike; a null uri contributes
     * 0.
     */
    override fun hashCode(): Int {
        val uriHash = (uri?.hashCode() ?: 0) * 31
        val outHash = (out.hashCode() + uriHash) * 31
        val flagHash = (outHash + pendingSupported.hashCode()) * 31
        return createdAt.hashCode() + flagHash
    }

    override fun toString(): String = "Session(uri=" + uri + ", out=" + out + ", pendingSupported=" + pendingSupported + ", createdAt=" + createdAt + ")"
}
