// Stand-in for a library class; it does nothing.
package androidx.compose.material.ripple

class RippleHostView {
    companion object { fun a(payload: RippleHostView) {} }
}
