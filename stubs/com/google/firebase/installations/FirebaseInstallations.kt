// Stand-in for a library class; it does nothing.
package com.google.firebase.installations

class FirebaseInstallations {
    companion object { fun d(payload: FirebaseInstallations) {} }
}
