// Stand-in for Huawei AGC cloud storage: plain file metadata (the local store does not keep it).
package com.huawei.agconnect.cloud.storage.core;

public class FileMetadata {
    private String contentType;

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }
}
