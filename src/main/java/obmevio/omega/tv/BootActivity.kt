/*
 * Gets the user signed in with Firebase and connected to the backend, then opens the TV main
 * screen. onCreate picks one of three paths: a test device signs in anonymously, an existing
 * Firebase user connects at once, and anyone else gets the FirebaseUI picker. Every path ends in
 * connect, which fetches a fresh ID token and hands it to ConnectorHttp.connect; on success it
 * logs startup timing and replaces this task with TvActivity. While the picker is open, an
 * auth-state listener and onActivityResult both try to connect, and the shared loginListener lets
 * only the first one through. A failure at any step shows as a toast.
 */
package obmevio.omega.tv

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.firebase.ui.auth.AuthMethodPickerLayout
import com.firebase.ui.auth.AuthUI
import com.firebase.ui.auth.ErrorCodes
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GetTokenResult
import com.fasterxml.jackson.databind.JsonNode
import obmevio.common.Analytics
import obmevio.omega.R
import obmevio.omega.functions.Consumer
import obmevio.omega.sebebe.ConnectorHttp
import obmevio.omega.sebebe.Person
import obmevio.omega.utils.weak
import java.io.IOException
import java.util.Arrays

class BootActivity : FragmentActivity() {
    // Added when the picker starts.
    private val loginListener = SignInListener()

    /**
     * On a test device the anonymous path runs even when a user is already signed in, so every
     * launch there signs in anonymously.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.tv_activity_boot)

        if (Person.isTest(getContentResolver())) {
            signInAnonymously()
        } else {
            val mAuth = FirebaseAuth.getInstance()
            // currentUser is null when nobody is signed in, and that is the only case that sends
            // the user to the picker.
            val firebaseUser = mAuth!!.currentUser
            if (firebaseUser != null) {
                connect(firebaseUser)
            } else {
                signIn()
            }
        }
    }

    /**
     * Takes off the auth-state listener registered in signIn, if it is still there, so it does not
     * outlive the activity.
     */
    override fun onDestroy() {
        loginListener.remove()
        super.onDestroy()
    }

    /**
     * Prints the message and shows it as a toast; runOnUiThread lets the Firebase and HTTP
     * callbacks call this from any thread.
     */
    internal fun showError(errorMessageRes: Int) {
        println("ERROR: " + getString(errorMessageRes))
        runOnUiThread { Toast.makeText(this@BootActivity, getString(errorMessageRes), Toast.LENGTH_LONG).show() }
    }

    private fun connect(user: FirebaseUser) {
        // The error callbacks reach this activity only through ref, so each ref?.showError is
        // skipped whenever ref yields null.
        val ref: BootActivity? by weak(this)

        Log.i(LOGIN, "getIdToken")
        // Passing true forces Firebase to refresh the token instead of returning a cached one.
        user.getIdToken(true)
            .addOnFailureListener(object : OnFailureListener {
                override fun onFailure(e: Exception) {
                    Log.e(LOGIN, e.message, e)

                    ref?.showError(R.string.sign_in_fail)
                }
            })
            .addOnCompleteListener(object : OnCompleteListener<GetTokenResult> {
                override fun onComplete(task: Task<GetTokenResult>) {
                    Log.i(LOGIN, "getIdToken complete " + task.isSuccessful())
                    if (task.isSuccessful()) {
                        val token = task.getResult()?.getToken()
                        // Sends the token together with the test flag and whether the user is
                        // anonymous; the first consumer gets the reply and the second gets any
                        // IOException.
                        ConnectorHttp.connect(
                            "firebase",
                            token,
                            "obmevio.omega",
                            88,
                            "2.2.1",
                            null,
                            Person.isTest(ref?.getContentResolver()),
                            user.isAnonymous(),
                            object : Consumer<JsonNode> {
                                override fun accept(t: JsonNode?) {
                                    Log.i(LOGIN, "I'm in now!!! " + t)
                                    val startupTime = Analytics.startupTime()
                                    // A startupTime of -1 or below sends no timing event at all.
                                    if (startupTime > -1) {
                                        // Truncates to one decimal after dividing by 1000; for
                                        // example 2345 / 100 gives 23, and 23 / 10.0 gives 2.3.
                                        val seconds = (startupTime / 100).toInt() / 10.0
                                        val params = Bundle()
                                        params.putDouble("seconds", seconds)
                                        // The same timing is logged as auth_done_in or
                                        // auth_fail_in, depending on whether Person reports an
                                        // authenticated session once the reply arrives.
                                        if (Person.isAuthenticated()) {
                                            Analytics.logEvent("auth_done_in", params)
                                        } else {
                                            Analytics.logEvent("auth_fail_in", params)
                                        }
                                    }

                                    // This runs on every successful reply, whatever the
                                    // authentication state, so the user always moves on to the
                                    // main screen.
                                    ConnectorHttp.cleanupCache()
                                    showMain()
                                }
                            },
                            object : Consumer<IOException> {
                                override fun accept(error: IOException?) {
                                    if (error != null) {
                                        Log.e(LOGIN, error.message, error)
                                    }

                                    ref?.showError(R.string.sign_in_fail)
                                }
                            })
                    } else {
                        val error = task.getException()
                        if (error != null) {
                            Log.e(LOGIN, error.message, error)
                        }
                        ref?.showError(R.string.sign_in_fail)
                    }
                }
            })
    }

    /**
     * A failed task shows the sign-in error; a null user leaves the boot screen waiting with no
     * error.
     */
    private fun signInAnonymously() {
        val mAuth = FirebaseAuth.getInstance()
        mAuth.signInAnonymously()
            .addOnCompleteListener(object : OnCompleteListener<AuthResult> {
                override fun onComplete(task: Task<AuthResult>) {
                    if (!task.isSuccessful()) return showError(R.string.sign_in_fail)
                    val authResult = task.getResult()
                    if (authResult != null) {
                        val firebaseUser = authResult.getUser()
                        if (firebaseUser != null) {
                            connect(firebaseUser)
                        }
                    }
                }
            })
    }


    /**
     * Registers the auth-state listener first and then opens the FirebaseUI picker under
     * RC_SIGN_IN. The picker offers four providers in a TV layout; the Facebook provider asks for
     * the email, user_friends and user_relationships permissions.
     */
    private fun signIn() {
        Log.i(LOGIN, "start authentication")
        val mAuth = FirebaseAuth.getInstance()

        // Choose authentication providers
        val providers = ArrayList<AuthUI.IdpConfig>()
        providers.add(AuthUI.IdpConfig.GoogleBuilder().build())
        providers.add(
            AuthUI.IdpConfig.FacebookBuilder().setPermissions(
                Arrays.asList("email", "user_friends", "user_relationships")
            ).build())
        providers.add(AuthUI.IdpConfig.EmailBuilder().build())
        providers.add(AuthUI.IdpConfig.AnonymousBuilder().build())

        // Fires on every auth state change, including straight after it is added; it and
        // onActivityResult connect only while it is still added, so one sign-in connects once.
        val authStateListener = object : FirebaseAuth.AuthStateListener {
            override fun onAuthStateChanged(fba: FirebaseAuth) {
                val firebaseUser = fba.getCurrentUser()
                if (firebaseUser != null && loginListener.remove()) {
                    connect(firebaseUser)
                }
            }
        }

        // Maps each provider, and the terms and privacy link, onto its view in
        // tv_auth_method_picker.
        var layout = AuthMethodPickerLayout.Builder(R.layout.tv_auth_method_picker)
            .setAnonymousSignInButtonId(R.id.anonymous_signin_button)
            .setGoogleButtonId(R.id.google_signin_button)
            .setFacebookButtonId(R.id.facebook_signin_button)
            .setEmailButtonId(R.id.email_signin_button)
            .setTosAndPrivacyPolicyId(R.id.tos_button)
            .build()

        // Added before the picker starts.
        loginListener.add(mAuth, authStateListener)

        // All four providers are passed in the order they were added, and Smart Lock is turned on.
        startActivityForResult(
            AuthUI.getInstance()
                .createSignInIntentBuilder()
                .setAuthMethodPickerLayout(layout)
                .setIsSmartLockEnabled(true)
                .setTheme(R.style.AppTheme)
                .setLogo(R.drawable.playmarket_en)
                .setTosAndPrivacyPolicyUrls(
                    "https://app.example/terms-of-service.html",
                    "https://app.example/privacy-policy.html"
                )
                .setAvailableProviders(
                    Arrays.asList(
                        providers[0],
                        providers[1],
                        providers[2],
                        providers[3]
                    )
                )

                .build(),
            RC_SIGN_IN
        )
    }

    /**
     * On RESULT_OK the auth-state listener may already have connected; in that case remove()
     * returns false and no second connect happens. Cancellation, ErrorCodes.NO_NETWORK and any
     * other code each show their own message, and nothing starts the picker again, so the boot
     * screen stays up.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RC_SIGN_IN) {
            Log.i(LOGIN, "onActivityResult $resultCode")
            if (resultCode == Activity.RESULT_OK) {
                var auth = FirebaseAuth.getInstance()
                val user = auth!!.currentUser
                if (user != null && loginListener.remove()) connect(user)
            } else if (resultCode == Activity.RESULT_CANCELED) {
                showError(R.string.sign_in_cancelled)
            } else if (resultCode == ErrorCodes.NO_NETWORK) {
                showError(R.string.no_internet_connection)
            } else {
                showError(R.string.unknown_error)
            }
        }
    }
    internal fun showMain() {
        val mainIntent = Intent(this, TvActivity::class.java)
        // NEW_TASK together with CLEAR_TASK empties the task before TvActivity starts, and
        // finish() ends this activity, so Back from the main screen does not come back here.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(mainIntent)
        finish()
    }

    companion object {
        private val LOGIN = "LOGIN"
        /**
         * Request code that ties the picker's result to onActivityResult.
         */
        private val RC_SIGN_IN = 9002
    }
}
