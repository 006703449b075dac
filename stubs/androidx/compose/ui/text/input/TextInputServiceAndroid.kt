// Stand-in for a library class; it does nothing.
package androidx.compose.ui.text.input

class TextInputServiceAndroid {
    companion object { fun a(payload: TextInputServiceAndroid) {} }
}
