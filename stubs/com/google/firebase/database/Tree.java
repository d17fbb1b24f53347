/*
 * Stand-in for the Firebase Realtime Database client: the one in-memory tree of this process, the
 * listeners on it, and the conversion between Java objects and stored values. A stored value is a
 * String, Long, Double or Boolean, or a TreeMap of its children in key order that is never changed
 * once stored (a write copies the nodes on its path); an absent or empty node is null.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;

final class Tree {

    // Ascending in ASCII, so push keys compare like the times and counts they encode.
    private static final String PUSH_CHARS =
            "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    // Keys that are 32-bit integers come first, by number; the others follow as strings.
    private static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer x = asInt(a);
            Integer y = asInt(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            } else if (x != null || y != null) {
                return x != null ? -1 : 1;
            }
            return a.compareTo(b);
        }
    };

    private static Object root;
    private static final List<Registration> registrations = new ArrayList<>();
    private static long lastPushTime;
    private static long pushCount;

    // A listener added to a query, with the value at its location that it was last told about.
    private static final class Registration {
        final Query query;
        final ValueEventListener valueListener;
        final ChildEventListener childListener;
        Object shown;
        boolean active = true;

        Registration(Query query, ValueEventListener valueListener, ChildEventListener childListener) {
            this.query = query;
            this.valueListener = valueListener;
            this.childListener = childListener;
        }
    }

    private Tree() {
    }

    static synchronized Object get(List<String> path) {
        return get(root, path);
    }

    // Stores a value made by toStored (null removes) and tells every listener whose location
    // changed.
    static synchronized void set(List<String> path, Object value) {
        root = setAt(root, path, 0, value);
        for (Registration r : registrations) {
            Object now = get(root, r.query.path);
            if (!Objects.equals(now, r.shown)) {
                deliver(r, now);
            }
        }
    }

    static synchronized void addListener(Query query, ValueEventListener valueListener,
                                         ChildEventListener childListener) {
        Registration r = new Registration(query, valueListener, childListener);
        registrations.add(r);
        deliver(r, get(root, query.path));
    }

    // Removes the listener from this query; events already posted to it are dropped.
    static synchronized void removeListener(Query query, Object listener) {
        for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
            Registration r = it.next();
            if ((r.valueListener == listener || r.childListener == listener)
                    && r.query.path.equals(query.path) && Objects.equals(r.query.orderBy, query.orderBy)) {
                r.active = false;
                it.remove();
            }
        }
    }

    // 8 characters of the time in milliseconds and 12 of a count of all push keys made.
    static synchronized String pushKey() {
        lastPushTime = Math.max(System.currentTimeMillis(), lastPushTime);
        pushCount++;
        char[] key = new char[20];
        long time = lastPushTime;
        for (int i = 7; i >= 0; i--) {
            key[i] = PUSH_CHARS.charAt((int) (time % 64));
            time /= 64;
        }
        long count = pushCount;
        for (int i = 19; i >= 8; i--) {
            key[i] = PUSH_CHARS.charAt((int) (count % 64));
            count /= 64;
        }
        return new String(key);
    }

    static List<String> split(String path) {
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/")) {
            if (!key.isEmpty()) {
                keys.add(key);
            }
        }
        return keys;
    }

    // The keys of a node's children in a query's order: by key, or by the value of the child
    // orderBy (absent first, then false, true, numbers, strings, nodes), ties by key.
    static List<String> order(Object node, String orderBy) {
        List<String> keys = new ArrayList<>();
        if (node instanceof Map) {
            final Map<?, ?> children = (Map<?, ?>) node;
            for (Object key : children.keySet()) {
                keys.add((String) key);
            }
            if (orderBy != null) {
                final List<String> childPath = split(orderBy);
                // A stable sort, so the key order stays for equal values.
                Collections.sort(keys, new Comparator<String>() {
                    @Override
                    public int compare(String a, String b) {
                        return compareValues(get(children.get(a), childPath),
                                get(children.get(b), childPath));
                    }
                });
            }
        }
        return keys;
    }

    // Java object to stored value: whole numbers become Long, other numbers Double, maps and
    // beans (public getters and public fields) nodes; null properties are left out.
    static Object toStored(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Number) {
            if (value instanceof Double || value instanceof Float) {
                double d = ((Number) value).doubleValue();
                if (d == Math.rint(d) && Math.abs(d) < 0x1p63) {
                    return (long) d;
                }
                return d;
            }
            return ((Number) value).longValue();
        }
        TreeMap<String, Object> node = new TreeMap<>(KEY_ORDER);
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                putChild(node, String.valueOf(entry.getKey()), toStored(entry.getValue()));
            }
        } else {
            try {
                for (Method method : value.getClass().getMethods()) {
                    String property = getterProperty(method);
                    if (property != null) {
                        putChild(node, property, toStored(method.invoke(value)));
                    }
                }
                for (Field field : value.getClass().getFields()) {
                    if (!Modifier.isStatic(field.getModifiers())) {
                        putChild(node, field.getName(), toStored(field.get(value)));
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new DatabaseException("Failed to store " + value.getClass().getName(), e);
            }
        }
        return node.isEmpty() ? null : node;
    }

    // Stored value to what DataSnapshot.getValue() gives: nodes become new HashMaps.
    static Object toPlain(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            map.put((String) entry.getKey(), toPlain(entry.getValue()));
        }
        return map;
    }

    // Stored value to an object of type: numbers to the numeric type asked for, nodes to a Map or
    // to a bean made through its no-argument constructor and filled through setters or public
    // fields (children without one are ignored).
    @SuppressWarnings("unchecked")
    static <T> T toObject(Object value, Class<T> type) {
        if (value == null) {
            return null;
        }
        try {
            Object result;
            if (type == Object.class || type.isAssignableFrom(HashMap.class)) {
                result = toPlain(value);
            } else if (type == String.class) {
                result = (String) value;
            } else if (type == Boolean.class || type == boolean.class) {
                result = (Boolean) value;
            } else if (type == Long.class || type == long.class) {
                result = ((Number) value).longValue();
            } else if (type == Integer.class || type == int.class) {
                result = ((Number) value).intValue();
            } else if (type == Double.class || type == double.class) {
                result = ((Number) value).doubleValue();
            } else if (type == Float.class || type == float.class) {
                result = ((Number) value).floatValue();
            } else {
                result = toBean((Map<?, ?>) value, type);
            }
            return (T) result;
        } catch (ClassCastException e) {
            throw new DatabaseException("Failed to convert value of type "
                    + value.getClass().getName() + " to " + type.getName(), e);
        }
    }

    private static <T> T toBean(Map<?, ?> node, Class<T> type) {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T bean = constructor.newInstance();
            for (Map.Entry<?, ?> entry : node.entrySet()) {
                String property = (String) entry.getKey();
                Method setter = setter(type, property);
                Field field = setter == null ? field(type, property) : null;
                if (setter != null) {
                    setter.invoke(bean, toObject(entry.getValue(), setter.getParameterTypes()[0]));
                } else if (field != null) {
                    field.set(bean, toObject(entry.getValue(), field.getType()));
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Failed to convert a node to " + type.getName(), e);
        }
    }

    // getX() or isX() (boolean) as property x; getClass is no property.
    private static String getterProperty(Method method) {
        String name = method.getName();
        if (Modifier.isStatic(method.getModifiers()) || method.getParameterTypes().length != 0
                || method.getReturnType() == void.class || name.equals("getClass")) {
            return null;
        }
        if (name.startsWith("get") && name.length() > 3) {
            return decapitalize(name.substring(3));
        }
        boolean isBoolean = method.getReturnType() == boolean.class || method.getReturnType() == Boolean.class;
        if (isBoolean && name.startsWith("is") && name.length() > 2) {
            return decapitalize(name.substring(2));
        }
        return null;
    }

    private static Method setter(Class<?> type, String property) {
        for (Method method : type.getMethods()) {
            String name = method.getName();
            if (!Modifier.isStatic(method.getModifiers()) && method.getParameterTypes().length == 1
                    && name.startsWith("set") && name.length() > 3
                    && decapitalize(name.substring(3)).equals(property)) {
                return method;
            }
        }
        return null;
    }

    private static Field field(Class<?> type, String property) {
        for (Field field : type.getFields()) {
            int modifiers = field.getModifiers();
            if (field.getName().equals(property) && !Modifier.isStatic(modifiers)
                    && !Modifier.isFinal(modifiers)) {
                return field;
            }
        }
        return null;
    }

    private static String decapitalize(String name) {
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    private static void putChild(Map<String, Object> node, String key, Object value) {
        if (value != null) {
            node.put(key, value);
        }
    }

    private static Object get(Object node, List<String> path) {
        for (String key : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    private static Object setAt(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) {
            return value;
        }
        TreeMap<String, Object> children = node instanceof Map
                ? new TreeMap<>((SortedMap<String, Object>) node) : new TreeMap<String, Object>(KEY_ORDER);
        String key = path.get(i);
        Object child = setAt(children.get(key), path, i + 1, value);
        if (child == null) {
            children.remove(key);
        } else {
            children.put(key, child);
        }
        return children.isEmpty() ? null : children;
    }

    private static Integer asInt(String key) {
        if (!key.matches("-?[0-9]{1,10}")) {
            return null;
        }
        long n = Long.parseLong(key);
        boolean fits = n >= Integer.MIN_VALUE && n <= Integer.MAX_VALUE;
        return fits && String.valueOf(n).equals(key) ? (int) n : null;
    }

    private static int rank(Object value) {
        if (value == null) {
            return 0;
        } else if (value instanceof Boolean) {
            return (Boolean) value ? 2 : 1;
        } else if (value instanceof Number) {
            return 3;
        } else if (value instanceof String) {
            return 4;
        }
        return 5;
    }

    private static int compareValues(Object a, Object b) {
        int rankA = rank(a);
        int rankB = rank(b);
        if (rankA != rankB) {
            return Integer.compare(rankA, rankB);
        } else if (rankA == 3) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        } else if (rankA == 4) {
            return ((String) a).compareTo((String) b);
        }
        return 0;
    }

    // Posts what the listener has not heard yet about its location, now holding the value now.
    private static void deliver(final Registration r, Object now) {
        final List<Runnable> events = new ArrayList<>();
        if (r.valueListener != null) {
            final DataSnapshot snapshot = new DataSnapshot(r.query.getRef(), now, r.query.orderBy);
            events.add(new Runnable() {
                @Override
                public void run() {
                    r.valueListener.onDataChange(snapshot);
                }
            });
        } else {
            addChildEvents(r, r.shown, now, events);
        }
        r.shown = now;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (Runnable event : events) {
                    if (r.active) {
                        event.run();
                    }
                }
            }
        });
    }

    // The child events from before to after, in an order in which a listener that keeps the
    // children in a list (as FirebaseArray does, placing each after the previous child it is
    // told) ends with them in after's order: removals first, then the children of after in
    // order, each added, or moved and changed, or changed right after the child before it.
    private static void addChildEvents(Registration r, Object before, Object after, List<Runnable> events) {
        final ChildEventListener listener = r.childListener;
        Map<?, ?> old = before instanceof Map ? (Map<?, ?>) before : Collections.emptyMap();
        Map<?, ?> now = after instanceof Map ? (Map<?, ?>) after : Collections.emptyMap();
        // The keys as the listener holds them once the events so far are heard.
        List<String> shown = order(before, r.query.orderBy);
        for (String key : new ArrayList<>(shown)) {
            if (!now.containsKey(key)) {
                shown.remove(key);
                final DataSnapshot snapshot = new DataSnapshot(r.query.getRef().child(key), old.get(key), null);
                events.add(new Runnable() {
                    @Override
                    public void run() {
                        listener.onChildRemoved(snapshot);
                    }
                });
            }
        }
        String previous = null;
        for (String key : order(after, r.query.orderBy)) {
            final DataSnapshot snapshot = new DataSnapshot(r.query.getRef().child(key), now.get(key), null);
            final String previousKey = previous;
            int wanted = previous == null ? 0 : shown.indexOf(previous) + 1;
            if (!old.containsKey(key)) {
                shown.add(wanted, key);
                events.add(new Runnable() {
                    @Override
                    public void run() {
                        listener.onChildAdded(snapshot, previousKey);
                    }
                });
            } else if (!old.get(key).equals(now.get(key))) {
                if (shown.indexOf(key) != wanted) {
                    shown.remove(key);
                    shown.add(previous == null ? 0 : shown.indexOf(previous) + 1, key);
                    events.add(new Runnable() {
                        @Override
                        public void run() {
                            listener.onChildMoved(snapshot, previousKey);
                        }
                    });
                }
                events.add(new Runnable() {
                    @Override
                    public void run() {
                        listener.onChildChanged(snapshot, previousKey);
                    }
                });
            }
            previous = key;
        }
    }
}
