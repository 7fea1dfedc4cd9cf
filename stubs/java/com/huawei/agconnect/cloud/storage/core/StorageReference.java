// Stand-in for Huawei AGC cloud storage: a plain reference to one file in the local store.
package com.huawei.agconnect.cloud.storage.core;

import android.net.Uri;

import com.huawei.hmf.tasks.Task;

import java.io.File;

public class StorageReference {
    private final File file;

    StorageReference(File file) {
        this.file = file;
    }

    /** Copies the file into the store; the metadata is not kept. */
    public UploadTask putFile(File source, FileMetadata metadata) {
        return new UploadTask(source, file);
    }

    /** A file:// URL of the stored copy. */
    public Task<Uri> getDownloadUrl() {
        if (!file.isFile()) {
            return Task.forException(new StorageException(StorageException.ERROR_OBJECT_NOT_FOUND, "文件不存在: " + file));
        }
        return Task.forResult(Uri.fromFile(file));
    }

    public Task<Void> delete() {
        if (!file.delete()) {
            return Task.forException(new StorageException(StorageException.ERROR_OBJECT_NOT_FOUND, "文件不存在: " + file));
        }
        return Task.forResult(null);
    }
}
