// Stand-in for the legacy Firebase client com.firebase.client.DataSnapshot: an immutable view of one tree location.
package com.firebase.client;

public class DataSnapshot {
    private final Firebase ref;
    private final Node node;

    DataSnapshot(Firebase ref, Node node) {
        this.ref = ref;
        this.node = node;
    }

    public String getKey() {
        return ref.getKey();
    }

    public Firebase getRef() {
        return ref;
    }

    public boolean exists() {
        return node != null;
    }

    public Object getValue() {
        return node == null ? null : node.toPlain();
    }

    public <T> T getValue(Class<T> type) {
        return Node.JSON.convertValue(getValue(), type);
    }

    public Object getPriority() {
        return node == null ? null : node.priority;
    }
}
