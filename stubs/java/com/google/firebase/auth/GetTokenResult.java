// Stand-in for Firebase Auth's token result (not served here): holds the local user's token.
package com.google.firebase.auth;

public final class GetTokenResult {

    private final String token;

    GetTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
