// Stand-in for the legacy Firebase client com.firebase.client.AuthData: the result of a sign-in.
package com.firebase.client;

import java.util.Map;

public class AuthData {
    private final String uid;
    private final String provider;
    private final Map<String, Object> providerData;

    AuthData(String uid, String provider, Map<String, Object> providerData) {
        this.uid = uid;
        this.provider = provider;
        this.providerData = providerData;
    }

    public String getUid() {
        return uid;
    }

    public String getProvider() {
        return provider;
    }

    public Map<String, Object> getProviderData() {
        return providerData;
    }
}
