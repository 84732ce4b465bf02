// Stand-in for Firebase Realtime Database's DataSnapshot: a copy of one location's value, mapped by ValueMapper.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object value;
    private final String orderBy;

    DataSnapshot(DatabaseReference ref, Object value, String orderBy) {
        this.ref = ref;
        this.value = value;
        this.orderBy = orderBy;
    }

    public Object getValue() {
        return ValueMapper.plain(value);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        // A value that cannot be mapped throws IllegalArgumentException here, where Firebase
        // throws DatabaseException.
        return (T) ValueMapper.convert(value, valueType);
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public boolean exists() {
        return value != null;
    }

    public boolean hasChildren() {
        return value instanceof Map && !((Map<?, ?>) value).isEmpty();
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(ref.child(path), ValueMapper.at(value, path), null);
    }

    /** In key order, or by the ordering child's value (then key) for an orderByChild query. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map)
            for (Object key : ((Map<?, ?>) value).keySet())
                children.add(child((String) key));
        if (orderBy != null)
            children.sort((a, b) -> ValueMapper.compareValues(a.child(orderBy).value, b.child(orderBy).value));
        return children;
    }
}
