// Stand-in for FirebaseUI Auth's sign-in screen (not served here): signs the local user in at once and returns RESULT_OK.
package com.firebase.ui.auth;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.auth.FirebaseAuth;

/** Declared in the app's manifest with an intent filter for ACTION_SIGN_IN. */
public class KickoffActivity extends Activity {

    static final String ACTION_SIGN_IN = "com.firebase.ui.auth.SIGN_IN";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseAuth.getInstance().signInLocalUser();
        setResult(RESULT_OK);
        finish();
    }
}
