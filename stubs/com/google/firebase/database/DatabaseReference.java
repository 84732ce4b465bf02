// Stand-in for Firebase Realtime Database's DatabaseReference over the in-memory tree of FirebaseDatabase.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DatabaseReference extends Query {

    DatabaseReference(String path) {
        super(String.join("/", ValueMapper.split(path)), null);
    }

    public DatabaseReference child(String pathString) {
        // Path segments are not checked here; Firebase's child() throws for a path holding '.',
        // '#', '$', '[' or ']'.
        return new DatabaseReference(path + "/" + pathString);
    }

    public DatabaseReference push() {
        return child(FirebaseDatabase.getInstance().pushKey());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    public Task<Void> setValue(Object value) {
        FirebaseDatabase.getInstance().write(Collections.singletonMap(path, value));
        // The write is applied before this returns and the task is already complete; Firebase
        // completes it only once the server confirms.
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    /** One multi-path write: the paths are relative to this location. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<String, Object> absolute = new HashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet())
            absolute.put(path + "/" + e.getKey(), e.getValue());
        FirebaseDatabase.getInstance().write(absolute);
        return Tasks.forResult(null);
    }

    public OnDisconnect onDisconnect() {
        return new OnDisconnect(path);
    }

    @Override
    public String toString() {
        return "firebase-stand-in:/" + path;
    }
}
