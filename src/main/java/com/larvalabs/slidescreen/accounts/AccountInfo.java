/*
 * Immutable value handed to AccountListener; service records which service the token was requested
 * for, since each service gets its own token.
 */
package com.larvalabs.slidescreen.accounts;

/**
 * A signed-in account: its name, the service a token was asked for, and that token.
 */
public class AccountInfo {

    private String name;
    private String service;
    private String token;

    public AccountInfo(String name, String service, String token) {
        this.name = name;
        this.service = service;
        this.token = token;
    }

    public String getName() {
        return name;
    }

    public String getService() {
        return service;
    }

    public String getToken() {
        return token;
    }
}
