/* Stand-in for Cloud Firestore (not served by any registry): a collection of the in-process store. */
package com.google.firebase.firestore;

import java.util.HashMap;

public class CollectionReference extends Query {

    CollectionReference(FirebaseFirestore firestore, String collection) {
        super(firestore, collection, new HashMap<>());
    }

    /**
     * Any string is taken as an id; Firestore throws on an empty one.
     */
    public DocumentReference document(String documentPath) {
        return new DocumentReference(mFirestore, mCollection, documentPath);
    }
}
