package com.veldevio.ipcam.main.setting;

import com.veldevio.ipcam.BasePresenter;
import com.veldevio.ipcam.BaseView;

/**
 * Contract between the camera settings screen and its presenter. The activity implements View and
 * sends every user action through Presenter.
 */
public interface CameraSettingContract {

    /**
     * The isSupported checks are synchronous. The activity calls them inside the switch listeners
     * to refuse enabling before any set call is made.
     */
    interface Presenter extends BasePresenter {
        
        /**
         * 加载摄像头最新信息
         * @param deviceId 设备ID
         */
        void loadCameraInfo(String deviceId);

        /**
         * 加载摄像头配置
         */
        void loadCameraConfig();
        
        /**
         * 解绑摄像头
         * @param deviceId 设备ID
         */
        void unbindCamera(String deviceId);
        
        /**
         * 关闭屏幕
         */
        void closeScreen();
        
        /**
         * 打开屏幕
         */
        void openScreen();
        
        /**
         * 设置哭声检测功能
         * @param enabled 是否启用
         */
        void setCryDetection(boolean enabled);
        
        /**
         * 设置哭声安抚功能
         * @param enabled 是否启用
         */
        void setCrySoothing(boolean enabled);
        
        /**
         * 检查哭声检测功能是否支持
         * @return true表示支持，false表示不支持
         */
        boolean isCryDetectionSupported();
        
        /**
         * 检查哭声安抚功能是否支持
         * @return true表示支持，false表示不支持
         */
        boolean isCrySoothingSupported();

        /**
         * Called from the activity's onDestroy before super; afterwards the presenter must not
         * call back into the View.
         */
        void detachView();

        /**
         * Called in onCreate right after construction, before the first loadCameraInfo.
         */
        void attachView(View view);
    }

    /**
     * Methods that change menu rows or switches post themselves to the UI thread in the activity.
     * The toast methods do not.
     */
    interface View extends BaseView<Presenter> {
        
        /**
         * 显示解绑成功
         */
        void showUnbindSuccess();
        
        /**
         * 显示解绑失败
         * @param errorMsg 错误信息
         */
        void showUnbindFailed(String errorMsg);
        
        /**
         * 显示加载中
         */
        void showLoading();
        
        /**
         * 隐藏加载中
         */
        void hideLoading();
        
        /**
         * 更新摄像头名称
         * @param deviceName 摄像头名称
         */
        void updateCameraName(String deviceName);
        
        /**
         * 更新摄像头电量
         * @param batteryLevel 电量百分比
         */
        void updateBatteryLevel(int batteryLevel);
        
        /**
         * 显示屏幕状态
         * @param status 屏幕状态描述
         */
        void showScreenStatus(String status);
        
        /**
         * 显示会员过期信息
         */
        void showMembershipExpired(String type);
        
        /**
         * 更新哭声检测开关状态
         * @param enabled 是否启用
         */
        void updateCryDetectionStatus(boolean enabled);
        
        /**
         * 更新哭声安抚开关状态
         * @param enabled 是否启用
         */
        void updateCrySoothingStatus(boolean enabled);
        
        /**
         * 显示配置更新成功
         */
        void showConfigUpdateSuccess();
        
        /**
         * 显示配置更新失败
         * @param errorMsg 错误信息
         */
        void showConfigUpdateFailed(String errorMsg);
        
        /**
         * 显示APP升级提示
         * @param message 提示信息
         */
        void showUpgradeRequired(String message);
    }
}
