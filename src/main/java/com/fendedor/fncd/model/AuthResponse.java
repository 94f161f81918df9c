/*
 * Read-only holder for an access token, a User and an expires_in value; it has only getters, and
 * nothing here sets them.
 */
package com.fendedor.fncd.model;

public class AuthResponse {
    private String access_token;
    private User user;
    private long expires_in;

    public String getAccess_token() {
        return access_token;
    }

    public User getUser() {
        return user;
    }

    public long getExpires_in() {
        return expires_in;
    }
}
