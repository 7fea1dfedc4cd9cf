// Stand-in for Huawei AGC cloud storage: a plain local store, files are kept in an "agc-storage" folder.
package com.huawei.agconnect.cloud.storage.core;

import java.io.File;

/** The folder is "agc-storage" under java.io.tmpdir (the app's cache dir on a device). */
public class AGCStorageManagement {
    private static final AGCStorageManagement INSTANCE = new AGCStorageManagement();

    private final File root = new File(System.getProperty("java.io.tmpdir"), "agc-storage");

    public static AGCStorageManagement getInstance() {
        return INSTANCE;
    }

    public StorageReference getStorageReference(String path) {
        return new StorageReference(new File(root, path.replaceFirst("^/+", "")));
    }
}
