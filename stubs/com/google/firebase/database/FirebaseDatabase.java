// Stand-in for Firebase Realtime Database's FirebaseDatabase: one in-memory JSON tree per process.
// Value listeners are called on the main looper with the current value and again after each change
// under their path. ".info/connected" is true until goOffline(), which runs the onDisconnect writes.
// loadJson(InputStream) replaces the tree with a JSON document (e.g. stubs/sample-data.json) and
// drops all listeners and pending onDisconnect writes.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    private static final Object NONE = new Object();
    private Map<String, Object> root = ValueMapper.node();
    private final List<Registration> registrations = new ArrayList<>();
    private final List<Object[]> onDisconnect = new ArrayList<>();
    private long lastPush;
    private int pushCount;

    private static class Registration {
        final String path;
        final String orderBy;
        final ValueEventListener listener;
        Object last = NONE;
        boolean pending;
        boolean removed;

        Registration(String path, String orderBy, ValueEventListener listener) {
            this.path = path;
            this.orderBy = orderBy;
            this.listener = listener;
        }
    }

    private FirebaseDatabase() {
        // Starts connected, so .info/connected reads true at once; in Firebase it reads false
        // until the first connection is made.
        setConnected(true);
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference("");
    }

    /** The stand-in keeps everything in memory, so this changes nothing. */
    public void setPersistenceEnabled(boolean enabled) {
    }

    /** Drops the connection: the kept onDisconnect writes run and .info/connected turns false. */
    public void goOffline() {
        List<Object[]> ops;
        synchronized (this) {
            ops = new ArrayList<>(onDisconnect);
            onDisconnect.clear();
        }
        for (Object[] op : ops)
            write(Collections.singletonMap((String) op[0], op[1]));
        setConnected(false);
    }

    /** Replaces the whole tree with the JSON document and forgets every listener. */
    public void loadJson(InputStream in) throws IOException {
        Object tree;
        try {
            tree = ValueMapper.toTree(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
        synchronized (this) {
            for (Registration r : registrations)
                r.removed = true;
            registrations.clear();
            onDisconnect.clear();
            root = tree instanceof Map ? (Map<String, Object>) tree : ValueMapper.node();
        }
        setConnected(true);
    }

    private void setConnected(boolean connected) {
        write(Collections.singletonMap(".info/connected", connected));
    }

    /** Push keys: the creation time, then a counter, so they sort in creation order. */
    synchronized String pushKey() {
        long now = System.currentTimeMillis();
        pushCount = now > lastPush ? 0 : pushCount + 1;
        lastPush = Math.max(now, lastPush);
        // Unlike Firebase's 20-character push IDs, built from the time and random characters,
        // these are decimal: "-K", 13 time digits, then 5 counter digits.
        return String.format("-K%013d%05d", lastPush, pushCount);
    }

    synchronized void addOnDisconnect(String path, Object value) {
        onDisconnect.add(new Object[]{path, value});
    }

    /** A multi-path write: every path is set first, then the listeners are told once. */
    void write(Map<String, Object> updates) {
        synchronized (this) {
            for (Map.Entry<String, Object> e : updates.entrySet()) {
                Object r = ValueMapper.putAt(root, ValueMapper.split(e.getKey()), 0, ValueMapper.toTree(e.getValue()));
                root = r instanceof Map ? (Map<String, Object>) r : ValueMapper.node();
            }
            for (Registration reg : registrations)
                schedule(reg);
        }
    }

    synchronized Object read(String path) {
        return ValueMapper.copy(ValueMapper.at(root, path));
    }

    synchronized void addListener(String path, String orderBy, ValueEventListener l) {
        Registration reg = new Registration(path, orderBy, l);
        registrations.add(reg);
        schedule(reg);
    }

    /** Only a listener added at this same location is removed. */
    synchronized void removeListener(String path, ValueEventListener l) {
        for (Registration reg : new ArrayList<>(registrations)) {
            if (reg.path.equals(path) && reg.listener == l) {
                reg.removed = true;
                registrations.remove(reg);
            }
        }
    }

    private void schedule(Registration reg) {
        if (reg.pending)
            return;
        reg.pending = true;
        new Handler(Looper.getMainLooper()).post(() -> deliver(reg));
    }

    /** Runs on the main looper; a listener hears of a value only when it differs from the last one it got. */
    private void deliver(Registration reg) {
        Object value;
        synchronized (this) {
            reg.pending = false;
            value = read(reg.path);
            if (reg.removed || (reg.last != NONE && Objects.equals(reg.last, value)))
                return;
            reg.last = value;
        }
        reg.listener.onDataChange(new DataSnapshot(new DatabaseReference(reg.path), value, reg.orderBy));
    }
}
