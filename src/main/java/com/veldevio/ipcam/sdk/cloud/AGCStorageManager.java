/*
 * Uploads local JPEG photos to AGConnect cloud storage and deletes stored files, all through one
 * shared instance. uploadPhoto starts an upload task and passes on its progress, failure and
 * cancel events. On success it makes a second asynchronous request for the file's download URL,
 * and only then reports success. Every callback goes through runOnMainThread, so callers receive
 * results on the Android main thread. deleteFile returns the storage task with no listeners, and
 * the caller observes it.
 */
package com.veldevio.ipcam.sdk.cloud;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.huawei.agconnect.cloud.storage.core.AGCStorageManagement;
import com.huawei.agconnect.cloud.storage.core.FileMetadata;
import com.huawei.agconnect.cloud.storage.core.StorageException;
import com.huawei.agconnect.cloud.storage.core.StorageReference;
import com.huawei.agconnect.cloud.storage.core.UploadTask;
import com.huawei.hmf.tasks.Task;

import java.io.File;

public class AGCStorageManager {
    private static final String TAG = "AGCStorageManager";

    /**
     * Created on the first getInstance call; the synchronized accessor stops two concurrent first
     * calls from building two managers.
     */
    private static AGCStorageManager instance;

    private AGCStorageManagement storageManagement;
    private Handler mainHandler;

    private AGCStorageManager() {
        storageManagement = AGCStorageManagement.getInstance();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public static synchronized AGCStorageManager getInstance() {
        if (instance == null) {
            instance = new AGCStorageManager();
        }
        return instance;
    }

    /**
     * Returns at once and results arrive later through callback, which may be null to run the
     * upload with no reporting. A missing local file, a setup exception, an upload failure, a
     * cancellation and a failed URL lookup all end in onUploadFailed.
     */
    public void uploadPhoto(String localPath, String remotePath, StorageUploadCallback callback) {
        try {
            File file = new File(localPath);
            if (!file.exists()) {
                Log.e(TAG, "本地文件不存在: " + localPath);
                if (callback != null) {
                    // If the caller is already on the main thread, this runs before uploadPhoto
                    // returns.
                    runOnMainThread(() -> callback.onUploadFailed("本地文件不存在"));
                }
                return;
            }

            StorageReference reference = storageManagement.getStorageReference(remotePath);
            FileMetadata metadata = new FileMetadata();
            // The content type is fixed to JPEG whatever the file's real format or extension.
            metadata.setContentType("image/jpeg");

            UploadTask uploadTask = reference.putFile(file, metadata);
            
            uploadTask.addOnProgressListener(snapshot -> {
                // Percent used for logging, e.g. 512 of 2048 bytes gives 25.0. The callback gets
                // it divided back to 0.25, matching the 0.0-1.0 range of onUploadProgress.
                double progress = 100.0 * snapshot.getBytesTransferred() / snapshot.getTotalByteCount();
                Log.d(TAG, "上传进度: " + progress + "%");
                if (callback != null) {
                    runOnMainThread(() -> callback.onUploadProgress(progress / 100.0));
                }
            });

            uploadTask.addOnSuccessListener(result -> {
                Log.d(TAG, "上传成功");
                // Finishing the upload is not reported by itself; success is signalled only once
                // the download URL resolves. A URL lookup failure is therefore reported as an
                // upload failure even though the file is already stored.
                reference.getDownloadUrl()
                        .addOnSuccessListener(uri -> {
                            String downloadUrl = uri.toString();
                            Log.d(TAG, "获取下载URL成功: " + downloadUrl);
                            if (callback != null) {
                                runOnMainThread(() -> callback.onUploadSuccess(downloadUrl));
                            }
                        })
                        .addOnFailureListener(e -> {
                            Log.e(TAG, "获取下载URL失败", e);
                            if (callback != null) {
                                runOnMainThread(() -> callback.onUploadFailed("获取下载URL失败: " + e.getMessage()));
                            }
                        });
            });

            uploadTask.addOnFailureListener(e -> {
                Log.e(TAG, "上传失败", e);

                String errorMessage = e.getMessage();
                // Storage errors get their code added to the message; other exceptions pass only
                // their message, which may be null.
                if (e instanceof StorageException) {
                    StorageException se = (StorageException) e;
                    errorMessage = "错误码: " + se.getCode() + ", 消息: " + se.getMessage();
                }

                if (callback != null) {
                    final String finalMessage = errorMessage;
                    runOnMainThread(() -> callback.onUploadFailed(finalMessage));
                }
            });

            uploadTask.addOnCanceledListener(() -> {
                Log.d(TAG, "上传已取消");
                if (callback != null) {
                    runOnMainThread(() -> callback.onUploadFailed("上传已取消"));
                }
            });

        } catch (Exception e) {
            // Catches errors thrown while building the reference or the task. Failures that happen
            // later arrive through the listeners above instead.
            Log.e(TAG, "上传照片时发生异常", e);
            if (callback != null) {
                runOnMainThread(() -> callback.onUploadFailed("上传初始化失败: " + e.getMessage()));
            }
        }
    }

    private void runOnMainThread(Runnable runnable) {
        // Runs the work directly when already on the main thread. Otherwise it queues the work on
        // the main looper through the handler created in the constructor.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    /**
     * Attaches no listeners; the caller watches the returned task for completion or failure.
     */
    public Task<Void> deleteFile(String remotePath) {
        StorageReference reference = storageManagement.getStorageReference(remotePath);
        return reference.delete();
    }
}
