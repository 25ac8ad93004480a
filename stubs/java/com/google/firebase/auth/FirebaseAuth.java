// Stand-in for Firebase Auth (not served here): one local user, anonymous or signed in, kept in memory.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * One instance for the process. Listeners are called on the main thread: once straight after they
 * are added, and again on every sign-in or sign-out that changes the current user.
 */
public final class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Set<AuthStateListener> listeners = new LinkedHashSet<>();
    /**
     * Lost when the process ends; real Firebase Auth keeps the user signed in across restarts.
     */
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** Null until signed in, and again after signOut. */
    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInAnonymously() {
        return signIn(true);
    }

    /**
     * Signs the local (non-anonymous) user in. Not an app call: the FirebaseUI stand-in's sign-in
     * screen uses it, and tests may.
     */
    public Task<AuthResult> signInLocalUser() {
        return signIn(false);
    }

    public void signOut() {
        boolean changed;
        synchronized (this) {
            changed = currentUser != null;
            currentUser = null;
        }
        if (changed) {
            notifyListeners();
        }
    }

    /** Adding the same listener twice keeps one registration. */
    public void addAuthStateListener(AuthStateListener listener) {
        synchronized (this) {
            listeners.add(listener);
        }
        post(listener);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        synchronized (this) {
            listeners.remove(listener);
        }
    }

    private Task<AuthResult> signIn(boolean anonymous) {
        FirebaseUser user;
        boolean changed = false;
        synchronized (this) {
            if (currentUser == null || currentUser.isAnonymous() != anonymous) {
                currentUser = new FirebaseUser(anonymous ? "anonymous" : "user", anonymous);
                changed = true;
            }
            user = currentUser;
        }
        if (changed) {
            notifyListeners();
        }
        // The task is already complete when returned; the real sign-in completes later, after a
        // network call.
        return Tasks.forResult(new AuthResult(user));
    }

    private void notifyListeners() {
        List<AuthStateListener> copy;
        synchronized (this) {
            copy = new ArrayList<>(listeners);
        }
        for (AuthStateListener listener : copy) {
            post(listener);
        }
    }

    /** A listener removed before its turn comes is skipped. */
    private void post(AuthStateListener listener) {
        main.post(() -> {
            boolean registered;
            synchronized (this) {
                registered = listeners.contains(listener);
            }
            if (registered) {
                listener.onAuthStateChanged(this);
            }
        });
    }
}
