// Stand-in for Huawei AGConnect Auth: a plain token change (a new token was issued).
package com.huawei.agconnect.core.service.auth;

public class TokenSnapshot {
    public enum State {
        TOKEN_UPDATED
    }

    private final State state;
    private final String token;

    public TokenSnapshot(State state, String token) {
        this.state = state;
        this.token = token;
    }

    public State getState() {
        return state;
    }

    public String getToken() {
        return token;
    }
}
