// Stand-in for FirebaseUI Auth's custom picker layout (not served here): no picker is shown, so nothing is kept.
package com.firebase.ui.auth;

public final class AuthMethodPickerLayout {

    private AuthMethodPickerLayout() {
    }

    public static final class Builder {

        public Builder(int layoutRes) {
        }

        public Builder setAnonymousSignInButtonId(int id) {
            return this;
        }

        public Builder setGoogleButtonId(int id) {
            return this;
        }

        public Builder setFacebookButtonId(int id) {
            return this;
        }

        public Builder setEmailButtonId(int id) {
            return this;
        }

        public Builder setTosAndPrivacyPolicyId(int id) {
            return this;
        }

        public AuthMethodPickerLayout build() {
            return new AuthMethodPickerLayout();
        }
    }
}
