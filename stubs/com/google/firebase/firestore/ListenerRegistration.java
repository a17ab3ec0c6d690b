/* Stand-in for Cloud Firestore (not served by any registry): what addSnapshotListener hands back; the app never removes a listener. */
package com.google.firebase.firestore;

public interface ListenerRegistration {
}
