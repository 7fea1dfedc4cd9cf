package com.veldevio.ipcam.sdk.cloud;

/**
 * AGCStorageManager calls these on the main thread; cancellation arrives as onUploadFailed.
 */
public interface StorageUploadCallback {
    /**
     * 上传成功
     *
     * @param downloadUrl 文件下载URL
     */
    void onUploadSuccess(String downloadUrl);

    /**
     * 上传失败
     *
     * @param error 错误信息
     */
    void onUploadFailed(String error);

    /**
     * 上传进度
     *
     * @param progress 进度（0.0-1.0）
     */
    void onUploadProgress(double progress);
}
