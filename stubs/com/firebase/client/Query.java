// Stand-in for the legacy Firebase client com.firebase.client.Query: priority-ordered views of the in-process tree with value and child listeners.
package com.firebase.client;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class Query {
    static final Object LOCK = new Object();
    static final Map<String, Node> ROOTS = new HashMap<>();
    private static final List<Registration> REGISTRATIONS = new ArrayList<>();

    final String host;
    final List<String> path;
    private final boolean byPriority;
    private final boolean hasStart, hasEnd;
    private final Object start, end;

    Query(String host, List<String> path, boolean byPriority, boolean hasStart, Object start, boolean hasEnd, Object end) {
        this.host = host;
        this.path = path;
        this.byPriority = byPriority;
        this.hasStart = hasStart;
        this.start = start;
        this.hasEnd = hasEnd;
        this.end = end;
    }

    public Query orderByPriority() {
        return new Query(host, path, true, hasStart, start, hasEnd, end);
    }

    public Query startAt() {
        return new Query(host, path, byPriority, true, null, hasEnd, end);
    }

    public Query startAt(double value) {
        return new Query(host, path, byPriority, true, value, hasEnd, end);
    }

    public Query endAt(double value) {
        return new Query(host, path, byPriority, hasStart, start, true, value);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        register(new Registration(this, listener, null));
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        register(new Registration(this, null, listener));
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        unregister(listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        unregister(listener);
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private String spec() {
        return host + "/" + path + byPriority + hasStart + start + hasEnd + end;
    }

    private void register(Registration reg) {
        synchronized (LOCK) {
            REGISTRATIONS.add(reg);
            reg.deliver(null, view(), true);
        }
    }

    private void unregister(Object listener) {
        synchronized (LOCK) {
            for (Registration reg : new ArrayList<>(REGISTRATIONS)) {
                if ((reg.value == listener || reg.child == listener) && reg.query.spec().equals(spec())) {
                    reg.active = false;
                    REGISTRATIONS.remove(reg);
                }
            }
        }
    }

    /** Replaces the nodes at the given paths (relative to this location) and tells the listeners of this host. */
    void write(Map<List<String>, Node> changes) {
        synchronized (LOCK) {
            Map<Registration, Node> before = new HashMap<>();
            for (Registration reg : REGISTRATIONS) before.put(reg, reg.query.view());
            Node root = ROOTS.get(host);
            for (Map.Entry<List<String>, Node> e : changes.entrySet()) {
                List<String> full = new ArrayList<>(path);
                full.addAll(e.getKey());
                root = Node.put(root, full, 0, e.getValue());
            }
            ROOTS.put(host, root);
            for (Registration reg : REGISTRATIONS) reg.deliver(before.get(reg), reg.query.view(), false);
        }
    }

    Node node() {
        synchronized (LOCK) {
            Node node = ROOTS.get(host);
            for (String key : path) node = node == null ? null : node.child(key);
            return node;
        }
    }

    private static int comparePriority(Object a, Object b) {
        int ra = a == null ? 0 : a instanceof Number ? 1 : 2, rb = b == null ? 0 : b instanceof Number ? 1 : 2;
        if (ra != rb) return ra - rb;
        if (ra == 1) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        return ra == 0 ? 0 : a.toString().compareTo(b.toString());
    }

    private Node view() {
        Node node = node();
        if (!hasStart && !hasEnd || node == null || node.children == null) return hasStart || hasEnd ? null : node;
        TreeMap<String, Node> children = new TreeMap<>();
        for (Map.Entry<String, Node> e : node.children.entrySet()) {
            Object p = e.getValue().priority;
            if ((!hasStart || comparePriority(p, start) >= 0) && (!hasEnd || comparePriority(p, end) <= 0)) {
                children.put(e.getKey(), e.getValue());
            }
        }
        return children.isEmpty() ? null : new Node(null, children, node.priority);
    }

    private List<String> ordered(Node node) {
        List<String> keys = new ArrayList<>();
        if (node == null || node.children == null) return keys;
        // Keys sort as plain strings here, so "10" comes before "2", whereas the client puts keys
        // that parse as 32-bit integers first, in numeric order.
        keys.addAll(node.children.keySet());
        if (byPriority) Collections.sort(keys, (a, b) -> {
            int c = comparePriority(node.children.get(a).priority, node.children.get(b).priority);
            return c != 0 ? c : a.compareTo(b);
        });
        return keys;
    }

    private Firebase ref(String childKey) {
        List<String> p = new ArrayList<>(path);
        if (childKey != null) p.add(childKey);
        return new Firebase(host, p);
    }

    private static class Registration {
        final Query query;
        final ValueEventListener value;
        final ChildEventListener child;
        volatile boolean active = true;

        Registration(Query query, ValueEventListener value, ChildEventListener child) {
            this.query = query;
            this.value = value;
            this.child = child;
        }

        void deliver(Node old, Node now, boolean initial) {
            if (value != null) {
                if (!initial && Objects.equals(old, now)) return;
                final DataSnapshot snapshot = new DataSnapshot(query.ref(null), now);
                post(() -> { if (active) value.onDataChange(snapshot); });
                return;
            }
            // onChildMoved is never called in this stub, whereas the client reports a move when a
            // child's place in the order changes.
            for (String key : query.ordered(old)) {
                if (now == null || now.child(key) == null) {
                    final DataSnapshot snapshot = new DataSnapshot(query.ref(key), old.child(key));
                    post(() -> { if (active) child.onChildRemoved(snapshot); });
                }
            }
            String previous = null;
            for (String key : query.ordered(now)) {
                final DataSnapshot snapshot = new DataSnapshot(query.ref(key), now.child(key));
                final String prev = previous;
                Node was = old == null ? null : old.child(key);
                if (was == null) post(() -> { if (active) child.onChildAdded(snapshot, prev); });
                else if (!was.equals(now.child(key))) post(() -> { if (active) child.onChildChanged(snapshot, prev); });
                previous = key;
            }
        }
    }
}
