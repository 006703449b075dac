// Stand-in for a library class; it does nothing.
package androidx.compose.ui.contentcapture

class AndroidContentCaptureManager {
    companion object { fun a(payload: AndroidContentCaptureManager) {} }
}
