// Stand-in for Firebase Realtime Database's Query: a location in the in-memory tree, optionally ordered by a child.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class Query {
    final String path;
    final String orderBy;

    Query(String path, String orderBy) {
        this.path = path;
        this.orderBy = orderBy;
    }

    public Query orderByChild(String child) {
        return new Query(path, child);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        FirebaseDatabase.getInstance().addListener(path, orderBy, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        FirebaseDatabase.getInstance().removeListener(path, listener);
    }

    public Task<DataSnapshot> get() {
        // Reads the in-memory tree at once and returns a completed task, where Firebase fetches
        // from the server.
        return Tasks.forResult(new DataSnapshot(getRef(), FirebaseDatabase.getInstance().read(path), orderBy));
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(path);
    }
}
