// Stand-in for Firebase Auth's user (not served here): a local user whose token is "local-" + its uid.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** The anonymous user has uid "anonymous" and the signed-in user "user", so tokens tell them apart. */
public final class FirebaseUser {

    private final String uid;
    private final boolean anonymous;

    FirebaseUser(String uid, boolean anonymous) {
        this.uid = uid;
        this.anonymous = anonymous;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    /** The token is the same whether or not a refresh is asked for. */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return Tasks.forResult(new GetTokenResult("local-" + uid));
    }

    @Override
    public String toString() {
        return "FirebaseUser(" + uid + ")";
    }
}
