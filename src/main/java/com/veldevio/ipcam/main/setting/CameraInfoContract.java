/*
 * Declares the device info screen's view, presenter and model roles. The model reports each lookup
 * through OnDeviceInfoLoaded, and the presenter forwards the result to the view.
 */
package com.veldevio.ipcam.main.setting;

import com.veldevio.ipcam.sdk.model.DeviceInfo;

public interface CameraInfoContract {
    /**
     * View interface
     */
    interface View {
        void showDeviceInfo(DeviceInfo info);
        void showError(String message);
    }

    /**
     * Presenter interface
     */
    interface Presenter {
        void loadDeviceInfo(String deviceId);
        void onDestroy();
    }

    /**
     * Model interface
     */
    interface Model {
        void getDeviceInfo(String deviceId, OnDeviceInfoLoaded callback);

        interface OnDeviceInfoLoaded {
            void onSuccess(DeviceInfo info);
            void onError(String error);
        }
    }
}
