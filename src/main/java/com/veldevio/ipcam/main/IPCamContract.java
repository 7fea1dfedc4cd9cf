/*
 * Sets out the two-way contract between the camera screen and its presenter. The view calls
 * Presenter methods for connection, camera, sleep and recording actions, and the presenter updates
 * the screen back through View callbacks for status, QR code, screen on/off and recording state.
 */
package com.veldevio.ipcam.main;

import android.view.Surface;

import com.veldevio.ipcam.BasePresenter;
import com.veldevio.ipcam.BaseView;

public interface IPCamContract {
    /**
     * IPCamActivity calls isRecording to decide whether the record button starts or stops
     * recording, and to stop any active recording in onPause.
     */
    interface Presenter extends BasePresenter {
        // 登录连接
        void login();

        // 退出连接
        void logout();

        // 切换摄像头
        void switchCamera();

        // 设置预览Surface
        void setCameraSurface(Surface previewSurface);

        // 开启休眠
        void enterSleep();

        // 关闭休眠
        void exitSleep();

        // 是否开启哭声检测
        boolean isBabyCryMonitorEnabled();

        // 设置是否开启哭声检测
        void setBabyCryMonitorEnabled(boolean enabled);
        
        /**
         * 测试API功能
         */
        void testAPI();
        
        /**
         * 开始录像
         */
        void startRecording();
        
        /**
         * 停止录像
         */
        void stopRecording();
        
        /**
         * 释放资源
         */
        void release();
        
        /**
         * 是否正在录像
         */
        boolean isRecording();
    }

    /**
     * IPCamActivity wraps its view updates in runOnUiThread, so the presenter may call these
     * methods from any thread; it shows session status 1 as online, 2 as reconnecting and any
     * other value as connecting.
     */
    interface View extends BaseView<Presenter> {
        // 显示局域网IP
        void showLocalIP(String localIP);

        // 显示摄像头信息
        void showCameraInfo(int videoIndex);

        // 显示连接信息
        void showInfo(String info, int type);

        // 显示文本消息
        void showMsg(String msg);

        // 设备登录状态
        void setSessionStatus(int status);

        // 显示二维码
        void showQrCode(String qrCodeContent);

        // 关屏
        void closeScreen();

        // 开屏
        void openScreen();
        
        // 更新录像状态
        void updateRecordingStatus(boolean isRecording);
    }
}
