// Stand-in for FirebaseUI Auth (not served here): sign-in at once as the local user, sign-out through the FirebaseAuth stand-in.
package com.firebase.ui.auth;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;

import java.util.List;

public final class AuthUI {

    private static final AuthUI INSTANCE = new AuthUI();

    private AuthUI() {
    }

    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public Task<Void> signOut(Context context) {
        // Only FirebaseAuth is signed out and the task is already complete; the library also signs
        // out of the identity providers first.
        FirebaseAuth.getInstance().signOut();
        return Tasks.forResult(null);
    }

    /** A sign-in provider; the stand-in offers no choice, so it only carries the provider's name. */
    public static final class IdpConfig {

        private final String provider;

        IdpConfig(String provider) {
            this.provider = provider;
        }

        @Override
        public String toString() {
            return "IdpConfig(" + provider + ")";
        }

        public static final class GoogleBuilder {
            public IdpConfig build() {
                return new IdpConfig("google");
            }
        }

        public static final class FacebookBuilder {
            /** No account is asked for anything, so the permissions are not kept. */
            public FacebookBuilder setPermissions(List<String> permissions) {
                return this;
            }

            public IdpConfig build() {
                return new IdpConfig("facebook");
            }
        }

        public static final class EmailBuilder {
            public IdpConfig build() {
                return new IdpConfig("email");
            }
        }

        public static final class AnonymousBuilder {
            public IdpConfig build() {
                return new IdpConfig("anonymous");
            }
        }
    }

    /**
     * Builds the intent to the stand-in's sign-in screen (KickoffActivity). No picker is shown, so
     * the looks and providers set here are not kept.
     */
    public static final class SignInIntentBuilder {

        SignInIntentBuilder() {
        }

        public SignInIntentBuilder setLogo(int drawableRes) {
            return this;
        }

        public SignInIntentBuilder setTheme(int styleRes) {
            return this;
        }

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> providers) {
            return this;
        }

        public SignInIntentBuilder setAuthMethodPickerLayout(AuthMethodPickerLayout layout) {
            return this;
        }

        public SignInIntentBuilder setIsSmartLockEnabled(boolean enabled) {
            return this;
        }

        public SignInIntentBuilder setTosAndPrivacyPolicyUrls(String tosUrl, String privacyPolicyUrl) {
            return this;
        }

        /** An implicit intent: no context is given here to name the app's package. */
        public Intent build() {
            return new Intent(KickoffActivity.ACTION_SIGN_IN);
        }
    }
}
