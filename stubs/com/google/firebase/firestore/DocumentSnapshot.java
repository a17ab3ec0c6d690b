/* Stand-in for Cloud Firestore (not served by any registry): a document's fields as they were read. */
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {

    private final Map<String, Object> mData;

    DocumentSnapshot(Map<String, Object> data) {
        mData = data;
    }

    public boolean exists() {
        return mData != null;
    }

    public Map<String, Object> getData() {
        return mData;
    }
}
