/*
 * Stand-in for Firebase Auth, which no registry serves: a plain sign-in service with its own table of
 * accounts, filled by createUserWithEmailAndPassword. No server is called.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {

    private static FirebaseAuth sInstance;

    private final Map<String, String> mPasswords = new HashMap<>();
    private final Map<String, FirebaseUser> mUsers = new HashMap<>();
    private FirebaseUser mCurrentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseAuth();
        }
        return sInstance;
    }

    /**
     * Any email and password are accepted and the task is already complete; Firebase rejects a
     * malformed email or a password under six characters and completes later.
     */
    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (mUsers.containsKey(email)) {
            return Tasks.forException(new Exception("The email address is already in use by another account."));
        }
        FirebaseUser user = new FirebaseUser(UUID.randomUUID().toString());
        mUsers.put(email, user);
        mPasswords.put(email, password);
        mCurrentUser = user;
        return Tasks.forResult(new AuthResult() { });
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user = mUsers.get(email);
        if (user == null || !mPasswords.get(email).equals(password)) {
            return Tasks.forException(new Exception("The email address or the password is not valid."));
        }
        mCurrentUser = user;
        return Tasks.forResult(new AuthResult() { });
    }

    public synchronized FirebaseUser getCurrentUser() {
        return mCurrentUser;
    }

    public synchronized void signOut() {
        mCurrentUser = null;
    }
}
