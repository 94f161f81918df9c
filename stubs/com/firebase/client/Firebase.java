// Stand-in for the legacy Firebase client com.firebase.client.Firebase: a location in a data tree kept in this process (one tree per host).
package com.firebase.client;

import android.content.Context;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Firebase extends Query {
    private static boolean online = true;
    private static final List<Runnable> PENDING = new ArrayList<>();

    public interface CompletionListener {
        void onComplete(FirebaseError error, Firebase ref);
    }

    public interface AuthResultHandler {
        void onAuthenticated(AuthData authData);

        void onAuthenticationError(FirebaseError error);
    }

    public Firebase(String url) {
        this(URI.create(url).getHost(), segments(URI.create(url).getPath()));
    }

    Firebase(String host, List<String> path) {
        super(host, path, false, false, null, false, null);
    }

    private static List<String> segments(String path) {
        List<String> result = new ArrayList<>();
        for (String s : (path == null ? "" : path).split("/")) if (!s.isEmpty()) result.add(s);
        return result;
    }

    /**
     * The context is ignored.
     */
    public static void setAndroidContext(Context context) {
    }

    public static void goOnline() {
        synchronized (LOCK) {
            online = true;
            for (Runnable r : PENDING) post(r);
            PENDING.clear();
        }
    }

    public static void goOffline() {
        synchronized (LOCK) {
            online = false;
        }
    }

    /**
     * Key characters are not checked here, whereas the client rejects paths that contain '.', '#',
     * '$', '[' or ']'.
     */
    public Firebase child(String pathString) {
        List<String> p = new ArrayList<>(path);
        p.addAll(segments(pathString));
        return new Firebase(host, p);
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public String getPath() {
        return "/" + String.join("/", path);
    }

    public void setValue(Object value, Object priority, CompletionListener listener) {
        write(Collections.singletonMap(Collections.<String>emptyList(), Node.of(value, priority)));
        complete(listener);
    }

    public void removeValue(CompletionListener listener) {
        write(Collections.singletonMap(Collections.<String>emptyList(), (Node) null));
        complete(listener);
    }

    public void updateChildren(Map<String, Object> children) {
        Map<List<String>, Node> changes = new HashMap<>();
        for (Map.Entry<String, Object> e : children.entrySet()) changes.put(segments(e.getKey()), Node.of(e.getValue(), null));
        write(changes);
    }

    public void setPriority(Object priority) {
        synchronized (LOCK) {
            Node node = node();
            if (node != null) {
                write(Collections.singletonMap(Collections.<String>emptyList(), new Node(node.value, node.children, Node.priority(priority))));
            }
        }
    }

    private void complete(final CompletionListener listener) {
        Runnable r = () -> listener.onComplete(null, this);
        synchronized (LOCK) {
            if (online) post(r);
            else PENDING.add(r);
        }
    }

    /** Signs in as the user the provider knows for the token (uid "<provider>:<user id>"); an unknown token fails. */
    public void authWithOAuthToken(String provider, String token, final AuthResultHandler handler) {
        Map<String, Object> profile = standin.FacebookUsers.profile(token);
        if (profile == null) {
            post(() -> handler.onAuthenticationError(new FirebaseError()));
            return;
        }
        Map<String, Object> providerData = new HashMap<>();
        providerData.put("id", profile.get("id"));
        providerData.put("accessToken", token);
        providerData.put("cachedUserProfile", profile);
        final AuthData authData = new AuthData(provider + ":" + profile.get("id"), provider, providerData);
        post(() -> handler.onAuthenticated(authData));
    }

    // the in-process tree runs no security rules, so there is no sign-in state to drop
    public void unauth() {
    }
}
