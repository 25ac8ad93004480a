package obmevio.omega.tv

import com.google.firebase.auth.FirebaseAuth

/**
 * The auth state listener that a sign-in adds. Whichever of it and the sign-in's result connects
 * first removes it, so one sign-in connects once; its screen also removes it at destroy.
 */
class SignInListener {
    private var listener: FirebaseAuth.AuthStateListener? = null

    /** Adds listener to auth and keeps it, to be removed later. */
    fun add(auth: FirebaseAuth, listener: FirebaseAuth.AuthStateListener) {
        // The listener is stored before it is added, so remove() can always find it.
        this.listener = listener
        auth.addAuthStateListener(listener)
    }

    /** Removes the listener; true if it was still added. */
    fun remove(): Boolean {
        val listener = this.listener ?: return false
        // The listener is removed from the default FirebaseAuth instance, so add() must be given
        // that same instance for the removal to take effect.
        FirebaseAuth.getInstance().removeAuthStateListener(listener)
        // Clearing the field makes a second remove() return false, which is how only one of the
        // two paths gets to connect.
        this.listener = null
        return true
    }
}
