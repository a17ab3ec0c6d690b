/* Stand-in for Cloud Firestore (not served by any registry): one document of the in-process store. */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class DocumentReference {

    private final FirebaseFirestore mFirestore;
    private final String mPath;

    DocumentReference(FirebaseFirestore firestore, String collection, String id) {
        mFirestore = firestore;
        mPath = collection + "/" + id;
    }

    private DocumentSnapshot snapshot() {
        return new DocumentSnapshot(mFirestore.read(mPath));
    }

    /**
     * The task is already complete; Firestore's get() completes later, after reaching the server
     * or cache.
     */
    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(snapshot());
    }

    public Task<Void> set(Map<String, Object> data) {
        mFirestore.write(mPath, data);
        return Tasks.forResult(null);
    }

    public Task<Void> update(String field, Object value) {
        synchronized (mFirestore) {
            Map<String, Object> data = mFirestore.read(mPath);
            if (data == null) {
                return Tasks.forException(new FirebaseFirestoreException("NOT_FOUND: No document to update: " + mPath));
            }
            // A dotted field becomes one key; Firestore updates a nested field.
            data.put(field, value);
            mFirestore.write(mPath, data);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> delete() {
        mFirestore.write(mPath, null);
        return Tasks.forResult(null);
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return mFirestore.watch(mPath, this::snapshot, listener);
    }
}
