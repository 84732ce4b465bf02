// Part of the Firebase Realtime Database stand-in: converts between Java values and the in-memory tree
// (nested sorted maps holding String, Boolean, Long and Double leaves), as Firebase's class mapper does:
// public fields and getter/setter pairs, @Exclude, nested objects, lists, maps and numbers.
package com.google.firebase.database;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class ValueMapper {
    private ValueMapper() {
    }

    /** Keys that are canonical 32-bit integers sort first, numerically; then the others as strings. */
    static Map<String, Object> node() {
        return new TreeMap<>((a, b) -> {
            Integer x = asInt(a), y = asInt(b);
            if (x != null && y != null) return x.compareTo(y);
            if (x != null || y != null) return x != null ? -1 : 1;
            return a.compareTo(b);
        });
    }

    private static Integer asInt(String s) {
        try {
            int i = Integer.parseInt(s);
            return String.valueOf(i).equals(s) ? i : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static String[] split(String path) {
        List<String> parts = new ArrayList<>();
        for (String s : path.split("/"))
            if (!s.isEmpty()) parts.add(s);
        return parts.toArray(new String[0]);
    }

    /** The value at path below node, or null. */
    static Object at(Object node, String path) {
        for (String s : split(path))
            node = node instanceof Map ? ((Map<?, ?>) node).get(s) : null;
        return node;
    }

    /** Sets value at seg[i..] below node; empty nodes are dropped. Returns the new node (null when empty). */
    @SuppressWarnings("unchecked")
    static Object putAt(Object node, String[] seg, int i, Object value) {
        if (i == seg.length) return value;
        Map<String, Object> m = node instanceof Map ? (Map<String, Object>) node : node();
        Object child = putAt(m.get(seg[i]), seg, i + 1, value);
        if (child == null) m.remove(seg[i]);
        else m.put(seg[i], child);
        return m.isEmpty() ? null : m;
    }

    static Object copy(Object v) {
        if (!(v instanceof Map)) return v;
        Map<String, Object> m = node();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet())
            m.put((String) e.getKey(), copy(e.getValue()));
        return m;
    }

    /** Java value (or org.json value) to tree value; ServerValue.TIMESTAMP becomes the current time. */
    static Object toTree(Object v) {
        if (v == null || v == JSONObject.NULL) return null;
        if (v instanceof String || v instanceof Boolean) return v;
        // Characters are stored as strings and enums with toString(), where Firebase rejects
        // Character and stores an enum by name(); the two differ for an enum that overrides
        // toString.
        if (v instanceof Character || v instanceof Enum) return v.toString();
        if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            if (v instanceof Double || v instanceof Float)
                return d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 9e15 ? (Object) (long) d : (Object) d;
            return ((Number) v).longValue();
        }
        if (ServerValue.TIMESTAMP.equals(v)) return System.currentTimeMillis();
        Map<String, Object> m = node();
        if (v instanceof JSONObject) {
            for (Iterator<String> it = ((JSONObject) v).keys(); it.hasNext(); ) {
                String k = it.next();
                put(m, k, ((JSONObject) v).opt(k));
            }
        } else if (v instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) v).length(); i++)
                put(m, "" + i, ((JSONArray) v).opt(i));
        } else if (v instanceof Collection) {
            int i = 0;
            for (Object o : (Collection<?>) v)
                put(m, "" + i++, o);
        } else if (v instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet())
                put(m, String.valueOf(e.getKey()), e.getValue());
        } else {
            return toTree(serialize(v));
        }
        return m.isEmpty() ? null : m;
    }

    private static void put(Map<String, Object> m, String key, Object value) {
        Object t = toTree(value);
        if (t != null) m.put(key, t);
    }

    /** A plain object as Firebase writes it: public fields and getters that are not @Exclude. */
    static Map<String, Object> serialize(Object o) {
        // Firebase's @PropertyName is not honored here, so a property always takes the field or
        // getter name.
        Map<String, Object> m = new HashMap<>();
        try {
            for (Field f : o.getClass().getFields())
                if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers()) && !f.isAnnotationPresent(Exclude.class))
                    m.put(f.getName(), f.get(o));
            for (Method g : o.getClass().getMethods()) {
                String n = g.getName();
                String prop = n.startsWith("get") && n.length() > 3 ? n.substring(3)
                        : n.startsWith("is") && n.length() > 2 && g.getReturnType() == boolean.class ? n.substring(2) : null;
                if (prop == null || g.getParameterCount() > 0 || Modifier.isStatic(g.getModifiers()) || g.getReturnType() == void.class
                        || g.getDeclaringClass() == Object.class || g.isAnnotationPresent(Exclude.class))
                    continue;
                m.put(Character.toLowerCase(prop.charAt(0)) + prop.substring(1), g.invoke(o));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot serialize " + o.getClass().getName(), e);
        }
        return m;
    }

    /** getValue(): maps become HashMaps, or Lists when their keys are array indexes. */
    static Object plain(Object v) {
        if (!(v instanceof Map)) return v;
        Map<?, ?> m = (Map<?, ?>) v;
        int max = -1;
        for (Object k : m.keySet()) {
            Integer i = asInt((String) k);
            max = i == null || i < 0 ? Integer.MAX_VALUE : Math.max(max, i);
        }
        if (max < 2 * m.size()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i <= max; i++)
                list.add(plain(m.get("" + i)));
            return list;
        }
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<?, ?> e : m.entrySet())
            out.put((String) e.getKey(), plain(e.getValue()));
        return out;
    }

    /** getValue(Class): tree value to the wanted type. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object convert(Object v, Type type) {
        Class<?> c = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
        if (v == null || c == Object.class) return plain(v);
        try {
            if (c == String.class && v instanceof String) return v;
            if ((c == Boolean.class || c == boolean.class) && v instanceof Boolean) return v;
            if (v instanceof Number) {
                Number n = (Number) v;
                // Values outside the int range wrap silently here, where Firebase's mapper throws.
                if (c == int.class || c == Integer.class) return n.intValue();
                if (c == long.class || c == Long.class) return n.longValue();
                if (c == double.class || c == Double.class) return n.doubleValue();
                if (c == float.class || c == Float.class) return n.floatValue();
                // Narrows to short here, where Firebase's mapper does not deserialize to short.
                if (c == short.class || c == Short.class) return n.shortValue();
            }
            if (c.isEnum() && v instanceof String) return Enum.valueOf((Class) c, (String) v);
            if (!(v instanceof Map))
                throw new IllegalArgumentException("Failed to convert value of type " + v.getClass().getName() + " to " + c.getName());
            Map<String, Object> m = (Map<String, Object>) v;
            if (Map.class.isAssignableFrom(c)) {
                Type[] args = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments() : new Type[]{String.class, Object.class};
                Map out = c.isInterface() ? new HashMap() : (Map) c.getDeclaredConstructor().newInstance();
                for (Map.Entry<String, Object> e : m.entrySet())
                    out.put(args[0] == Integer.class ? (Object) Integer.valueOf(e.getKey()) : e.getKey(), convert(e.getValue(), args[1]));
                return out;
            }
            if (Collection.class.isAssignableFrom(c)) {
                Type arg = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0] : Object.class;
                List out = new ArrayList();
                // Takes the stored values in key order and skips missing indexes; Firebase first
                // turns an array-like node into a list with null in the gaps, and fails for a node
                // whose keys are not indexes.
                for (Object o : m.values())
                    out.add(convert(o, arg));
                return out;
            }
            Constructor<?> ctor = c.getDeclaredConstructor();
            ctor.setAccessible(true);
            Object obj = ctor.newInstance();
            for (Map.Entry<String, Object> e : m.entrySet())
                setProperty(obj, e.getKey(), e.getValue());
            return obj;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot map to " + c.getName(), e);
        }
    }

    /** A setter named after the key is used first, else a public field; unknown keys are skipped. */
    private static void setProperty(Object obj, String key, Object value) throws ReflectiveOperationException {
        String setter = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
        for (Method m : obj.getClass().getMethods()) {
            if (m.getName().equals(setter) && m.getParameterCount() == 1 && !m.isAnnotationPresent(Exclude.class)) {
                m.invoke(obj, convert(value, m.getGenericParameterTypes()[0]));
                return;
            }
        }
        try {
            Field f = obj.getClass().getField(key);
            if (!Modifier.isStatic(f.getModifiers()) && !f.isAnnotationPresent(Exclude.class))
                f.set(obj, convert(value, f.getGenericType()));
        } catch (NoSuchFieldException ignored) {
            // Extra properties in the stored node are skipped.
        }
    }

    /** Firebase's value order for orderByChild: missing, false, true, numbers, strings, then objects. */
    static int compareValues(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        if (ra == 3) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (ra == 4) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return (Boolean) v ? 2 : 1;
        if (v instanceof Number) return 3;
        return v instanceof String ? 4 : 5;
    }
}
