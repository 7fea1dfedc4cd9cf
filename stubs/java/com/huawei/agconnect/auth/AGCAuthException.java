// Stand-in for Huawei AGConnect Auth: plain sign-in error with a code.
package com.huawei.agconnect.auth;

public class AGCAuthException extends Exception {
    private final int code;

    public AGCAuthException(String message, int code) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
