package com.veldevio.ipcam.sdk.babycry;

/**
 * The detector posts every callback on the main thread.
 */
public interface BabyCryListener {
    /**
     * 当检测到婴儿哭声时调用
     * @param confidence 置信度
     */
    void onDetectionResult(float confidence);
    
    /**
     * 当发生错误时调用
     * @param errorMessage 错误信息
     */
    void onError(String errorMessage);
    
    /**
     * 当开始下载模型文件时调用
     */
    void onDownloadStarted();
    
    /**
     * 当下载进度更新时调用
     * @param progress 下载进度（0-100）
     */
    void onDownloadProgress(int progress);
}
