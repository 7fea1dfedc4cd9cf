// Stand-in for Huawei AGC cloud storage: a plain upload that copies a file into the local store.
package com.huawei.agconnect.cloud.storage.core;

import android.os.Handler;
import android.os.Looper;

import com.huawei.hmf.tasks.Task;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The copy runs on the main looper, in 8 KB steps, reporting progress after each; it cannot be
 * cancelled, so canceled listeners are never called.
 */
public class UploadTask extends Task<UploadTask.UploadResult> {
    private final List<OnProgressListener> progressListeners = new CopyOnWriteArrayList<>();

    UploadTask(File source, File target) {
        new Handler(Looper.getMainLooper()).post(() -> copy(source, target));
    }

    public UploadTask addOnProgressListener(OnProgressListener listener) {
        progressListeners.add(listener);
        return this;
    }

    /**
     * The listener is dropped without being stored, unlike the AGC library, whose upload tasks can
     * be cancelled and then call their canceled listeners.
     */
    public UploadTask addOnCanceledListener(OnCanceledListener listener) {
        return this;
    }

    private void copy(File source, File target) {
        UploadResult progress = new UploadResult(source.length());
        target.getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                progress.transferred += n;
                for (OnProgressListener l : progressListeners) l.onProgress(progress);
            }
        } catch (IOException e) {
            complete(null, new StorageException(StorageException.ERROR_UNKNOWN, "复制失败: " + e.getMessage()));
            return;
        }
        complete(progress, null);
    }

    public static class UploadResult {
        private final long total;
        private long transferred;

        UploadResult(long total) {
            this.total = total;
        }

        public long getBytesTransferred() {
            return transferred;
        }

        public long getTotalByteCount() {
            return total;
        }
    }

    public interface OnProgressListener {
        void onProgress(UploadResult snapshot);
    }

    public interface OnCanceledListener {
        void onCanceled();
    }
}
