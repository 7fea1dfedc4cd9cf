// Stand-in for Huawei AGConnect Auth: plain holder of a local user's token.
package com.huawei.agconnect.auth;

public class TokenResult {
    private final String token;

    TokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
