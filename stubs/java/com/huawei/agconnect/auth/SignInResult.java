// Stand-in for Huawei AGConnect Auth: plain result of a local sign-in.
package com.huawei.agconnect.auth;

public class SignInResult {
    private final AGConnectUser user;

    SignInResult(AGConnectUser user) {
        this.user = user;
    }

    public AGConnectUser getUser() {
        return user;
    }
}
