/*
 * Stand-in for Cloud Firestore, which no registry serves: a small working document store kept in this
 * process. Documents live under "collection/id"; snapshot listeners get the current state once and again
 * after each change of what they watch, on the main thread, until they are removed. No server is called.
 */
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public class FirebaseFirestore {

    private static FirebaseFirestore sInstance;

    private final Map<String, Map<String, Object>> mDocuments = new LinkedHashMap<>();
    private final List<Watcher<?>> mWatchers = new ArrayList<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public static synchronized FirebaseFirestore getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseFirestore();
        }
        return sInstance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    synchronized Map<String, Object> read(String path) {
        Map<String, Object> data = mDocuments.get(path);
        return data == null ? null : new HashMap<>(data);
    }

    synchronized List<DocumentSnapshot> query(String collection, Map<String, Object> conditions) {
        List<DocumentSnapshot> found = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> document : mDocuments.entrySet()) {
            String path = document.getKey();
            if (path.startsWith(collection + "/") && matches(document.getValue(), conditions)) {
                found.add(new DocumentSnapshot(new HashMap<>(document.getValue())));
            }
        }
        return found;
    }

    private static boolean matches(Map<String, Object> data, Map<String, Object> conditions) {
        for (Map.Entry<String, Object> condition : conditions.entrySet()) {
            // Uses Java equals, so an Integer 1 fails to match a stored Long 1; Firestore compares
            // numbers by value.
            if (!condition.getValue().equals(data.get(condition.getKey()))) {
                return false;
            }
        }
        return true;
    }

    /** Writes a document (null deletes it) and tells the listeners that watch it. */
    synchronized void write(String path, Map<String, Object> data) {
        if (data == null) {
            mDocuments.remove(path);
        } else {
            mDocuments.put(path, new HashMap<>(data));
        }
        for (Watcher<?> watcher : new ArrayList<>(mWatchers)) {
            // A collection watcher hears every write in the collection, even one that leaves its
            // query's results unchanged; Firestore raises a query event only when the results or
            // their metadata change.
            if (path.equals(watcher.mWatched) || path.startsWith(watcher.mWatched + "/")) {
                watcher.deliver();
            }
        }
    }

    /** Watches a document path or a collection name. */
    synchronized <T> ListenerRegistration watch(String watched, Supplier<T> snapshot, EventListener<T> listener) {
        Watcher<T> watcher = new Watcher<>(watched, snapshot, listener);
        mWatchers.add(watcher);
        watcher.deliver();
        return watcher;
    }

    private synchronized boolean watching(Watcher<?> watcher) {
        return mWatchers.contains(watcher);
    }

    private final class Watcher<T> implements ListenerRegistration {
        final String mWatched;
        final Supplier<T> mSnapshot;
        final EventListener<T> mListener;

        Watcher(String watched, Supplier<T> snapshot, EventListener<T> listener) {
            mWatched = watched;
            mSnapshot = snapshot;
            mListener = listener;
        }

        void deliver() {
            T value = mSnapshot.get();
            mMainHandler.post(() -> {
                if (watching(this)) {
                    mListener.onEvent(value, null);
                }
            });
        }

        @Override
        public void remove() {
            synchronized (FirebaseFirestore.this) {
                mWatchers.remove(this);
            }
        }
    }
}
