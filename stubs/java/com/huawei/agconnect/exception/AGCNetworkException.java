// Stand-in for Huawei AGConnect: plain network error with a code (the local sign-in never raises it).
package com.huawei.agconnect.exception;

public class AGCNetworkException extends Exception {
    private final int code;

    public AGCNetworkException(String message, int code) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
