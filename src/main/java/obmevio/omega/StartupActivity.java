/*
 * Gets the user signed in with Firebase, sends the ID token to the backend through ConnectorHttp,
 * and then replaces itself with the navigation screen. On TV devices it hands over to BootActivity
 * instead. Intent extras and view links are stored in Navigation.memid and Navigation.referralid
 * first, so that showNavigation can stack a details screen over navigation once connected. Each
 * onResume starts a TryToLogin task that calls try_to_sign_in, which picks anonymous sign-in on
 * test devices, connect for a cached user, or the FirebaseUI screen whose result returns through
 * onActivityResult. Failures go through showSnackbar, which reveals the retry and sign-in buttons.
 */
package obmevio.omega;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.fasterxml.jackson.databind.JsonNode;
import com.firebase.ui.auth.AuthUI;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.iid.FirebaseInstanceId;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

import kotlin.Pair;

import obmevio.common.Analytics;
import obmevio.omega.pages.details.DetailsActivity;
import obmevio.omega.pages.navigation.NavActivity;
import obmevio.omega.sebebe.ConnectorHttp;
import obmevio.omega.sebebe.Person;
import obmevio.omega.tv.BootActivity;

public class StartupActivity extends AppCompatActivity {

    static final String TAG = "StartupActivity";
    /**
     * Log tag for the sign-in flow, also used by TryToLogin.
     */
    static final String LOGIN = "LOGIN";

    View mRootView;
    /**
     * The retry and sign-in buttons are hidden together before each attempt and shown together by
     * showSnackbar.
     */
    View mRetry;
    View mLogin;
    AVLoadingIndicatorView mLoading;

    /**
     * Created lazily by firebaseAuth(); onStart and onStop add and remove the listener only when
     * this is already set.
     */
    private FirebaseAuth mFirebaseAuth;
    private FirebaseAuth.AuthStateListener mAuthStateListener;
    private FirebaseUser mFirebaseUser;

    /**
     * Request code that onActivityResult matches for the FirebaseUI sign-in result.
     */
    static final int RC_SIGN_IN = 9002;
    /**
     * Key in the "obmevio" preferences; a stored value below 3, or no value at all (read as 0),
     * opens ProfileActivity over navigation after connecting.
     */
    static final String FIRSTRUN_SETTINGS = "firstrun_settings";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On a TV device the boot activity takes over, and this screen ends here.
        if (UI.isTV(this)) {
            Log.i(TAG, "run TvActivity");
            startActivity(new Intent(this, BootActivity.class));
            finish();
            return;
        }

        // Extras are read only on a fresh start, not when recreated from saved state; later
        // intents arrive through onNewIntent.
        if (savedInstanceState == null) {
            processIntent(getIntent());
        }

        setContentView(R.layout.activity_main);
        mRootView = findViewById(R.id.root_view);

        mRetry = findViewById(R.id.btn_retry);
        mRetry.setOnClickListener(v -> {
            mRetry.setVisibility(View.GONE);
            mLogin.setVisibility(View.GONE);
            try_to_sign_in();
        });
        mLogin = findViewById(R.id.btn_sign_in);
        mLogin.setOnClickListener(v -> {
            mRetry.setVisibility(View.GONE);
            mLogin.setVisibility(View.GONE);
            signIn();
        });

        mLoading = findViewById(R.id.loading);

        // Runs after processIntent, so a view link overwrites any memid taken from extras.
        Intent intent = getIntent();
        if (intent != null) {
            processLink(intent.getAction(), intent.getData());
        }

        // The listener reconnects whenever the auth state changes; it is registered in onStart
        // (again in signIn, once) and removed in onStop.
        mAuthStateListener = (auth) -> connect(auth.getCurrentUser());
        // Set here, before onStart, so the listener gets registered when the activity starts.
        mFirebaseAuth = firebaseAuth();

        new NotificationHelper(this);
    }

    /**
     * The spinner is shown only while the retry button is hidden, so the delayed call from
     * TryToLogin does not cover an error state already on screen.
     */
    @SuppressWarnings("WeakerAccess")
    protected void showLoading() {
        if (mLoading != null && mRetry.getVisibility() != View.VISIBLE) {
            mLoading.show();
        }
    }

    /**
     * Chooses the sign-in path: anonymous on test devices, connect for a user already cached by
     * FirebaseAuth, otherwise the sign-in screen. TryToLogin calls it from a background thread,
     * and connect calls it again when the token result is null.
     */
    @SuppressWarnings("WeakerAccess")
    protected void try_to_sign_in() {
        mFirebaseAuth = firebaseAuth();
        if (Person.isTest(getContentResolver())) {
            signInAnonymously();
        } else {
            FirebaseUser user = mFirebaseAuth.getCurrentUser();
            if (user == null) {
                signIn();
            } else {
                connect(user);
            }
        }
    }

    /**
     * Test devices skip the sign-in screen; others get email, Google and Facebook providers, and
     * the result returns to onActivityResult under RC_SIGN_IN.
     */
    private void signIn() {
        Log.i(LOGIN, "start authentication");
        if (Person.isTest(getContentResolver())) {
            signInAnonymously();
        } else {
            // onStart has registered the listener already: removed first, so it is held once.
            firebaseAuth().removeAuthStateListener(mAuthStateListener);
            firebaseAuth().addAuthStateListener(mAuthStateListener);
            AuthUI.IdpConfig googleIdp = new AuthUI.IdpConfig.GoogleBuilder().build();
            AuthUI.IdpConfig facebookIdp =
                    new AuthUI.IdpConfig.FacebookBuilder()
                            .setPermissions(Arrays.asList("email", "user_friends", "user_relationships"))
                            .build();
            List<AuthUI.IdpConfig> providers =
                    Arrays.asList(
                            new AuthUI.IdpConfig.EmailBuilder().build(),
                            googleIdp,
                            facebookIdp);
            startActivityForResult(
                    AuthUI.getInstance()
                            .createSignInIntentBuilder()
                            .setLogo(R.drawable.playmarket_en)
                            .setAvailableProviders(providers)
                            .build(),
                    RC_SIGN_IN);
        }
    }

    /**
     * Synchronized because it is reached from the auth listener, onActivityResult and the
     * background TryToLogin path. A null user, as the listener reports after sign-out, ends it
     * silently. Otherwise it fetches the ID token and posts it to the backend, then moves on to
     * navigation on success; any failure shows the retry snackbar.
     */
    synchronized private void connect(FirebaseUser user) {

        if (user == null) {
            return;
        }

        if (mFirebaseUser == null || user != mFirebaseUser) {
            mFirebaseUser = user;
        }

        Log.i(LOGIN, "getIdToken");
        // With forceRefresh false, FirebaseAuth returns the cached token unless it has expired.
        Task<GetTokenResult> task = user.getIdToken(false);
        task.addOnFailureListener((Exception e) -> {
            Log.e(LOGIN, e.getMessage(), e);
            showSnackbar(R.string.sign_in_fail);
        }).addOnCompleteListener((Task<GetTokenResult> t) -> {
            Log.i(LOGIN, "getIdToken complete " + t.isSuccessful());
            if (t.isSuccessful()) {
                GetTokenResult result = t.getResult();
                // A successful task without a result restarts the whole sign-in choice.
                if (result == null) {
                    try_to_sign_in();
                } else {
                    // Sends the token with this build's application id and version; the first
                    // callback handles success, the second an IOException that may be null.
                    ConnectorHttp.connect("firebase", result.getToken(), BuildConfig.APPLICATION_ID, BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME, null, Person.isTest(getContentResolver()), false, (JsonNode node) -> {

                                long startupTime = Analytics.startupTime();
                                if (startupTime != -1) {
                                    // Truncates to tenths: a startupTime of 12345 gives 12345 /
                                    // 100 = 123, then 12.3, logged under "seconds".
                                    double dt = (int) (startupTime / 100L) / 10.0;
                                    Bundle bundle = new Bundle();
                                    bundle.putDouble("seconds", dt);
                                    // The event name reflects Person.isAuthenticated() at the
                                    // moment the backend answers.
                                    if (Person.isAuthenticated()) {
                                        Analytics.logEvent("auth_done_in", bundle);
                                    } else {
                                        Analytics.logEvent("auth_fail_in", bundle);
                                    }
                                }

                                // Push-token registration runs alongside navigation; its failure
                                // is only logged and does not hold the user back.
                                FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(task1 -> {
                                    if (!task1.isSuccessful()) {
                                        Log.w(TAG, "getInstanceId failed", task1.getException());
                                        return;
                                    }
                                    com.google.firebase.iid.InstanceIdResult res = task1.getResult();
                                    if (res != null) {
                                        SharedConfig.sendRegistrationToServer(res.getToken(), "_FIREBASE_MANUAL_SINCE_" + SharedConfig.now());
                                    }
                                });

                                final SharedPreferences preferences = getSharedPreferences("obmevio", Context.MODE_PRIVATE);
                                try {
                                    int firstrun = preferences.getInt(FIRSTRUN_SETTINGS, 0);
                                    // ProfileActivity then ends up on top of navigation and any
                                    // details screen, with SharedConfig's reload flag set.
                                    if (firstrun < 3) {
                                        SharedConfig.setReload(true);
                                        showNavigation(new Intent(this, ProfileActivity.class));
                                    } else {
                                        showNavigation();
                                    }
                                } catch (Exception e) {
                                }
                            },
                            (IOException e) -> {
                                if (e != null) {
                                    Log.e(LOGIN, e.getMessage(), e);
                                }
                                showSnackbar(R.string.sign_in_fail);
                            }
                    );
                }
            } else {
                Exception e = t.getException();
                if (e != null) {
                    Log.e(LOGIN, e.getMessage(), e);
                }
                showSnackbar(R.string.sign_in_fail);
            }
        });
    }

    /**
     * With a pending memid, navigation and details start as one stack so Back from details returns
     * to navigation; finish() drops this screen from the back stack.
     */
    private void showNavigation() {
        if (Navigation.memid != null && !Navigation.memid.isEmpty()) {
            Intent[] intents = {NavActivity.Companion.intent(), DetailsActivity.Companion.intent(this, Navigation.memid, Navigation.referralid)};
            startActivities(intents);
        } else {
            startActivity(NavActivity.Companion.intent());
        }

        finish();
    }

    /**
     * @param final_intent Открывает заданное действие (final_intent) поверх основного меню
     */
    private void showNavigation(Intent final_intent) {
        // Same stacking as showNavigation(), with final_intent pushed last so it is the visible
        // screen.
        if (Navigation.memid != null && !Navigation.memid.isEmpty()) {
            Intent[] intents = {NavActivity.Companion.intent(), DetailsActivity.Companion.intent(this, Navigation.memid, Navigation.referralid), final_intent};
            startActivities(intents);
        } else {
            Intent[] intents = {NavActivity.Companion.intent(), final_intent};
            startActivities(intents);
        }

        finish();
    }

    /**
     * Both buttons are hidden first and reappear only through showSnackbar, so a result code
     * matched by none of the branches leaves them hidden. On RESULT_OK the user FirebaseUI just
     * signed in is read from FirebaseAuth and connected.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        mRetry.setVisibility(View.GONE);
        mLogin.setVisibility(View.GONE);

        if (requestCode == RC_SIGN_IN) {
            Log.i(LOGIN, "onActivityResult " + resultCode);
            if (resultCode == RESULT_OK) {
                if (mFirebaseAuth != null) {
                    FirebaseUser user = mFirebaseAuth.getCurrentUser();
                    connect(user);
                }
            } else if (resultCode == RESULT_CANCELED) {
                showSnackbar(R.string.sign_in_cancelled);
            } else if (resultCode == 1) {
                showSnackbar(R.string.no_internet_connection);
            } else if (resultCode == 0) {
                showSnackbar(R.string.unknown_error);
            }
        }
    }

    /**
     * Posts to the UI thread because it is called from task and network callbacks and from delayed
     * runnables. Hiding the spinner while showing retry also keeps showLoading from bringing it
     * back.
     */
    protected void showSnackbar(int errorMessageRes) {
        runOnUiThread(() -> {
            Snackbar.make(mRootView, errorMessageRes, Snackbar.LENGTH_LONG).show();
            mRetry.setVisibility(View.VISIBLE);
            mLogin.setVisibility(View.VISIBLE);
            mLoading.hide();
        });
    }

    /**
     * Only failure is handled here; on success the auth state listener registered in onStart fires
     * and calls connect.
     */
    private void signInAnonymously() {
        firebaseAuth().signInAnonymously().addOnCompleteListener(this, task -> {
            Log.d(TAG, "signInAnonymously:onComplete:" + task.isSuccessful());
            if (!task.isSuccessful()) {
                Log.w(TAG, "signInAnonymously", task.getException());
                showSnackbar(R.string.sign_in_fail);
            }
        });
    }

    /**
     * Initializes the default FirebaseApp before the first getInstance call and reuses the
     * instance afterwards.
     */
    private FirebaseAuth firebaseAuth() {
        if (mFirebaseAuth == null) {
            FirebaseApp.initializeApp(this);
            mFirebaseAuth = FirebaseAuth.getInstance();
        }

        return mFirebaseAuth;
    }

    /**
     * Only extras are re-read for a new intent; view links are parsed in onCreate alone.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        processIntent(intent);
    }

    private void processIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Present extras without "arg_memid" reset memid to null.
            Navigation.memid = extras.getString("arg_memid", null);
            if (Navigation.memid != null) {
                Analytics.logEvent("memid_intent", Navigation.memid);
            }
        }
    }

    private void processLink(String action, Uri uri) {
        if (Intent.ACTION_VIEW.equals(action)) {
            String path = uri.getEncodedPath();
            Log.i(TAG, path);
            // The first element of the parsed pair becomes memid and the second becomes
            // referralid.
            Pair<String, String> ids = App.parseLink(path);
            Navigation.memid = ids.getFirst();
            Navigation.referralid = ids.getSecond();
        }
    }

    /**
     * Every resume calls Analytics.startup(), whose time connect later reads through
     * Analytics.startupTime(). It also starts a fresh TryToLogin, so each return to this screen
     * retries sign-in and restarts the delayed spinner and snackbar.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Analytics.startup();

        mRetry.setVisibility(View.GONE);
        mLoading.hide();

        TryToLogin task = new TryToLogin();
        // The task receives the activity only through a WeakReference, so it does not keep a
        // finished activity alive.
        @SuppressWarnings("unchecked") WeakReference<StartupActivity>[] weaks = new WeakReference[]{new WeakReference<>(this)};
        task.execute(weaks);
    }

    @Override
    protected void onStart() {
        // The listener is active only between onStart and onStop.
        super.onStart();
        if (mFirebaseAuth != null && mAuthStateListener != null) {
            mFirebaseAuth.addAuthStateListener(mAuthStateListener);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mFirebaseAuth != null && mAuthStateListener != null) {
            mFirebaseAuth.removeAuthStateListener(mAuthStateListener);
        }
    }
}
