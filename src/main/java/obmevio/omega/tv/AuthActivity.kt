/*
 * Presents a leanback guided step asking the user to agree to sign in. Agreeing launches the
 * FirebaseUI picker with Google, Facebook, email and anonymous options, and declining finishes the
 * host activity. A signed-in user reaches connect() either from onActivityResult on RESULT_OK or
 * from an auth state listener, each gated on loginListener.remove() returning true. connect()
 * refreshes the Firebase ID token and passes it to ConnectorHttp.connect. On success it clears the
 * HTTP cache and replaces the task with TvActivity, and any failure shows a toast through
 * showError.
 */
package obmevio.omega.tv

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.fragment.app.FragmentActivity
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction
import com.fasterxml.jackson.databind.JsonNode
import com.firebase.ui.auth.AuthMethodPickerLayout
import com.firebase.ui.auth.AuthUI
import com.firebase.ui.auth.ErrorCodes
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GetTokenResult
import java.io.IOException
import java.util.Arrays
import obmevio.omega.R
import obmevio.omega.functions.Consumer
import obmevio.omega.sebebe.ConnectorHttp
import obmevio.omega.sebebe.Person
import obmevio.omega.utils.weak

class AuthActivity : GuidedStepSupportFragment() {
    // Added on agree; removed by the first of it and onActivityResult to connect, on the next
    // agree, or at destroy.
    private val loginListener = SignInListener()

    override fun onDestroy() {
        // Unregisters the auth state listener first so a sign-in completing after destroy no
        // longer reaches connect() through it.
        loginListener.remove()
        super.onDestroy()
    }

    override fun onCreateGuidance(bundle: Bundle?): GuidanceStylist.Guidance {
        // Title, description, an empty breadcrumb and the logo drawable, in the Guidance
        // constructor's order.
        return GuidanceStylist.Guidance(
                getString(R.string.introduce_yourself),
                getString(R.string.to_keep_notes),
                "",
                resources.getDrawable(R.drawable.tv_mylogo))
    }

    override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        // The ids set here are what onGuidedActionClicked compares, and only ACTION_ID_POSITIVE
        // starts sign-in.
        val agreeAction = GuidedAction.Builder(context).id(ACTION_ID_POSITIVE).title(getString(R.string.agree)).build()
        actions.add(agreeAction)
        val declineAction = GuidedAction.Builder(context).id(ACTION_ID_NEGATIVE).title(getString(R.string.dont_want)).build()
        actions.add(declineAction)
    }

    override fun onGuidedActionClicked(action: GuidedAction?) {
        if (action != null) {
            if (ACTION_ID_POSITIVE == action.id) {
                signIn()
            } else {
                // Any other id, including the decline action, closes the host activity; a null
                // action is ignored.
                activity?.finish()
            }
        }
    }

    /**
     * Logs the message and, while the fragment is attached, shows it as a long toast;
     * runOnUiThread lets the async sign-in callbacks call this from any thread.
     */
    fun showError(@StringRes errorMessageRes: Int) {
        val activity = activity
        // When detached the string can't be resolved, so the raw resource id is printed after
        // "ERROR: " instead.
        println("ERROR: " + (activity?.getString(errorMessageRes) ?: errorMessageRes))
        if (activity == null) return
        activity.runOnUiThread {
            Toast.makeText(activity, getString(errorMessageRes), Toast.LENGTH_LONG).show()
        }
    }

    private fun connect(user: FirebaseUser) {
        // weak reference so the async callbacks don't keep the fragment alive
        val ref by weak(this)
        Log.i(LOGIN, "getIdToken")

        // Passing true forces a token refresh rather than returning a cached token, so the backend
        // receives a current one.
        user.getIdToken(true)
                .addOnFailureListener {
                    Log.e(LOGIN, it.message, it)
                    // If ref yields null, the error goes unshown.
                    ref?.showError(obmevio.omega.R.string.sign_in_fail)
                }
                .addOnCompleteListener { task ->
                    Log.i(LOGIN, "getIdToken complete " + task.isSuccessful)
                    if (task.isSuccessful) {
                        val token: GetTokenResult? = task.result
                        // token may be null, so idToken can be null and is passed to
                        // ConnectorHttp.connect as is.
                        val idToken = token?.getToken()
                        val anonymous = user.isAnonymous
                        // Besides the token, the call carries the anonymous flag and the test flag
                        // from Person.isTest; activity is read when the task completes, so a
                        // detached fragment passes a null content resolver.
                        ConnectorHttp.connect("firebase", idToken, "obmevio.omega", 88, "2.2.1", null,
                                Person.isTest(activity?.contentResolver), anonymous,
                                Consumer<JsonNode> { node ->
                                    Log.i(LOGIN, "I'm in now!!! $node")
                                    ConnectorHttp.cleanupCache()
                                    ref?.showMain()
                                },
                                Consumer<IOException> { e ->
                                    if (e != null) {
                                        Log.e(LOGIN, e.message, e)
                                    }
                                    ref?.showError(obmevio.omega.R.string.sign_in_fail)
                                })
                    } else {
                        // An unsuccessful token task logs its exception, if any, and reports
                        // sign_in_fail.
                        val exception = task.exception
                        if (exception != null) {
                            Log.e(LOGIN, exception.message, exception)
                        }
                        ref?.showError(obmevio.omega.R.string.sign_in_fail)
                    }
                }
    }

    private fun signIn() {
        Log.i(LOGIN, "start authentication")
        // Any later auth state that carries a signed-in (not anonymous) user triggers connect(),
        // unless onActivityResult did first. This covers users who become signed in without a
        // RESULT_OK arriving here; the call straight after adding sees the anonymous user.
        loginListener.remove()
        loginListener.add(FirebaseAuth.getInstance(), FirebaseAuth.AuthStateListener { firebaseAuth ->
            val firebaseUser = firebaseAuth.currentUser
            // remove() is evaluated last, so states with no user or an anonymous user leave the
            // listener registered for a later sign-in.
            if (null != firebaseUser && !firebaseUser.isAnonymous && loginListener.remove()) {
                connect(firebaseUser)
            }
        })

        val enableGoogleProvider = AuthUI.IdpConfig.GoogleBuilder().build()

        val enableFbProvider = AuthUI.IdpConfig.FacebookBuilder()
                .setPermissions(Arrays.asList("email", "user_friends", "user_relationships"))
                .build()

        // Maps each provider's button in tv_auth_method_picker to its id; every provider passed to
        // setAvailableProviders below has a button here.
        val layout = AuthMethodPickerLayout.Builder(R.layout.tv_auth_method_picker)
                .setAnonymousSignInButtonId(R.id.anonymous_signin_button)
                .setGoogleButtonId(R.id.google_signin_button)
                .setFacebookButtonId(R.id.facebook_signin_button)
                .setEmailButtonId(R.id.email_signin_button)
                .setTosAndPrivacyPolicyId(R.id.tos_button)
                .build()
        // Started from the fragment so the result returns to this fragment's onActivityResult
        // under RC_SIGN_IN; Smart Lock is enabled.
        startActivityForResult(
                AuthUI.getInstance().createSignInIntentBuilder().setAuthMethodPickerLayout(layout).setIsSmartLockEnabled(true)
                        .setTheme(R.style.AppTheme)
                        .setLogo(R.drawable.playmarket_en)
                        .setTosAndPrivacyPolicyUrls("https://app.example/terms-of-service.html", "https://app.example/privacy-policy.html")
                        .setAvailableProviders(
                                Arrays.asList(
                                        enableGoogleProvider,
                                        enableFbProvider,
                                        AuthUI.IdpConfig.EmailBuilder().build(),
                                        AuthUI.IdpConfig.AnonymousBuilder().build()))
                        .build(),
                RC_SIGN_IN)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for other request codes only reach super.
        if (requestCode == RC_SIGN_IN) {
            Log.i(LOGIN, "onActivityResult $resultCode")
            // Unlike the listener, this path also connects anonymous users, since currentUser is
            // not checked for isAnonymous.
            if (resultCode == Activity.RESULT_OK) {
                val currentUser = FirebaseAuth.getInstance().currentUser
                // RESULT_OK with no current user, or after the listener connected, does nothing.
                if (null != currentUser && loginListener.remove()) {
                    connect(currentUser)
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                showError(R.string.sign_in_cancelled)
            } else if (resultCode == ErrorCodes.NO_NETWORK) {
                showError(R.string.no_internet_connection)
            } else if (resultCode == ErrorCodes.UNKNOWN_ERROR) {
                // Result codes other than OK, CANCELED, NO_NETWORK and UNKNOWN_ERROR fall through
                // with no message.
                showError(R.string.unknown_error)
            }
        }
    }

    /**
     * Starts TvActivity in a fresh task with the old one cleared, so Back cannot return to
     * sign-in, then finishes the host; does nothing when detached.
     */
    fun showMain() {
        activity?.let {
            val intent = Intent(it, TvActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            it.startActivity(intent)
            it.finish()
        }
    }

    companion object {
        private const val LOGIN = "LOGIN"

        private const val RC_SIGN_IN = 9002

        private const val ACTION_ID_POSITIVE = 1L
        private const val ACTION_ID_NEGATIVE = 2L

        /**
         * Adds a new instance as the root guided step, filling the activity's content view.
         */
        fun show(activity: FragmentActivity) {
            GuidedStepSupportFragment.addAsRoot(activity, AuthActivity(), android.R.id.content)
        }
    }

}
