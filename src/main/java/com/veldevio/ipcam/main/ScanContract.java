package com.veldevio.ipcam.main;

import com.veldevio.ipcam.BasePresenter;
import com.veldevio.ipcam.BaseView;

/**
 * 扫描页面的MVP Contract接口
 */
public interface ScanContract {
    
    /**
     * Implemented by ScanActivity, where showError and navigateToCameraSetup both finish the
     * activity.
     */
    interface View extends BaseView<Presenter> {
        /**
         * 显示扫描结果
         * @param result 扫描结果内容
         */
        void showScanResult(String result);
        
        /**
         * 显示错误信息
         * @param message 错误消息
         */
        void showError(String message);
        
        /**
         * 导航到CameraSetupActivity
         * @param cameraId 摄像头ID
         */
        void navigateToCameraSetup(String cameraId);
    }
    
    /**
     * handleScanResult receives text from both the camera scan and a gallery image. The activity
     * calls destroy() in onDestroy.
     */
    interface Presenter extends BasePresenter {
        /**
         * 处理扫描结果
         * @param content 扫描内容
         */
        void handleScanResult(String content);
        
        /**
         * 销毁资源
         */
        void destroy();
    }
}
