/* Stand-in for Firebase Auth (not served by any registry): an account of the stand-in's table. */
package com.google.firebase.auth;

/**
 * Holds only a uid; Firebase's FirebaseUser also gives email and more.
 */
public class FirebaseUser {

    private final String mUid;

    FirebaseUser(String uid) {
        mUid = uid;
    }

    public String getUid() {
        return mUid;
    }
}
