/* Stand-in for Cloud Firestore (not served by any registry): what addSnapshotListener hands back; remove() stops the listener. */
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
