/* Stand-in for Cloud Firestore (not served by any registry): documents of a collection with equal fields. */
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;

public class Query {

    final FirebaseFirestore mFirestore;
    final String mCollection;
    private final Map<String, Object> mConditions;

    Query(FirebaseFirestore firestore, String collection, Map<String, Object> conditions) {
        mFirestore = firestore;
        mCollection = collection;
        mConditions = conditions;
    }

    /**
     * Accepts any field name, unlike Firestore, which throws IllegalArgumentException on an empty
     * or malformed path.
     */
    public Query whereEqualTo(String field, Object value) {
        Map<String, Object> conditions = new HashMap<>(mConditions);
        conditions.put(field, value);
        return new Query(mFirestore, mCollection, conditions);
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return mFirestore.watch(mCollection,
                () -> new QuerySnapshot(mFirestore.query(mCollection, mConditions)), listener);
    }
}
