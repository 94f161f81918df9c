// Stand-in for Couchbase Lite 1.x com.couchbase.lite.UnsavedRevision: editable copy of a document's properties.
package com.couchbase.lite;

import java.util.HashMap;
import java.util.Map;

public class UnsavedRevision {
    Map<String, Object> properties;

    UnsavedRevision(Map<String, Object> properties) {
        this.properties = properties;
    }

    static Map<String, Object> user(Map<String, Object> props) {
        Map<String, Object> user = new HashMap<>();
        for (Map.Entry<String, Object> e : props.entrySet()) {
            if (!e.getKey().startsWith("_")) user.put(e.getKey(), e.getValue());
        }
        return user;
    }

    public Map<String, Object> getUserProperties() {
        return user(properties);
    }

    public void setUserProperties(Map<String, Object> userProperties) {
        Map<String, Object> props = new HashMap<>(userProperties);
        for (Map.Entry<String, Object> e : properties.entrySet()) {
            if (e.getKey().startsWith("_")) props.put(e.getKey(), e.getValue());
        }
        properties = props;
    }
}
