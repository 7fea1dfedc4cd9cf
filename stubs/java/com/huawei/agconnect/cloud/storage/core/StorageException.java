// Stand-in for Huawei AGC cloud storage: plain storage error with a code.
package com.huawei.agconnect.cloud.storage.core;

public class StorageException extends Exception {
    static final int ERROR_UNKNOWN = 1;
    static final int ERROR_OBJECT_NOT_FOUND = 2;

    private final int code;

    StorageException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
