// Part of the stand-in for the legacy Firebase client (com.firebase.client): an immutable node of the in-process data tree.
package com.firebase.client;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

final class Node {
    static final ObjectMapper JSON = new ObjectMapper();
    final Object value;
    final TreeMap<String, Node> children;
    final Object priority;

    Node(Object value, TreeMap<String, Node> children, Object priority) {
        this.value = value;
        this.children = children;
        this.priority = priority;
    }

    static Object priority(Object p) {
        return p instanceof Number ? (Object) ((Number) p).doubleValue() : p;
    }

    static Node of(Object v, Object priority) {
        if (v == null) return null;
        if (v instanceof List) {
            Map<String, Object> m = new HashMap<>();
            for (int i = 0; i < ((List<?>) v).size(); i++) m.put(String.valueOf(i), ((List<?>) v).get(i));
            v = m;
        }
        if (v instanceof Map) {
            TreeMap<String, Node> children = new TreeMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                Node child = of(e.getValue(), null);
                if (child != null) children.put(String.valueOf(e.getKey()), child);
            }
            return children.isEmpty() ? null : new Node(null, children, priority(priority));
        }
        if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            boolean whole = !(v instanceof Double || v instanceof Float) || (d == Math.rint(d) && Math.abs(d) < 9.2e18);
            v = whole ? (Object) ((Number) v).longValue() : (Object) d;
        } else if (!(v instanceof String || v instanceof Boolean)) {
            return of(JSON.convertValue(v, Map.class), priority);
        }
        return new Node(v, null, priority(priority));
    }

    Node child(String key) {
        return children == null ? null : children.get(key);
    }

    static Node put(Node node, List<String> path, int i, Node newNode) {
        if (i == path.size()) return newNode;
        TreeMap<String, Node> children = node != null && node.children != null ? new TreeMap<>(node.children) : new TreeMap<String, Node>();
        Node child = put(children.get(path.get(i)), path, i + 1, newNode);
        if (child == null) children.remove(path.get(i));
        else children.put(path.get(i), child);
        return children.isEmpty() ? null : new Node(null, children, node == null ? null : node.priority);
    }

    Object toPlain() {
        if (children == null) return value;
        Map<String, Object> map = new HashMap<>();
        boolean array = true;
        int max = -1;
        for (Map.Entry<String, Node> e : children.entrySet()) {
            map.put(e.getKey(), e.getValue().toPlain());
            if (array && e.getKey().matches("0|[1-9][0-9]{0,8}")) max = Math.max(max, Integer.parseInt(e.getKey()));
            else array = false;
        }
        if (!array || max >= 2 * children.size()) return map;
        List<Object> list = new ArrayList<>(Collections.nCopies(max + 1, null));
        for (Map.Entry<String, Object> e : map.entrySet()) list.set(Integer.parseInt(e.getKey()), e.getValue());
        return list;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Node)) return false;
        Node n = (Node) o;
        return Objects.equals(value, n.value) && Objects.equals(children, n.children) && Objects.equals(priority, n.priority);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, children, priority);
    }
}
