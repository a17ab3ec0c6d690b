/* Stand-in for Cloud Firestore (not served by any registry): a failed read, write or listen. */
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {

    /**
     * Takes no Code, unlike Firestore's exception, whose getCode() this lacks.
     */
    public FirebaseFirestoreException(String message) {
        super(message);
    }
}
