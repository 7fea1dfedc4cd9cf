/*
 * Forwards a device info request to a CameraInfoModel and passes its success or error straight to
 * the view, keeping no state beyond those two references.
 */
package com.veldevio.ipcam.main.setting;

import android.content.Context;

import com.veldevio.ipcam.sdk.model.DeviceInfo;

/**
 * Presenter 实现类
 * 协调 Model 和 View
 */
public class CameraInfoPresenter implements CameraInfoContract.Presenter {
    private final CameraInfoContract.View view;
    private final CameraInfoContract.Model model;

    public CameraInfoPresenter(Context context, CameraInfoContract.View view) {
        this.view = view;
        this.model = new CameraInfoModel(context);
    }

    @Override
    public void loadDeviceInfo(String deviceId) {
        model.getDeviceInfo(deviceId, new CameraInfoContract.Model.OnDeviceInfoLoaded() {
            @Override
            public void onSuccess(DeviceInfo info) {
                // Runs on whichever thread the model calls back on: the caller's thread for a
                // cached hit, or the main thread after an SDK query.
                view.showDeviceInfo(info);
            }

            @Override
            public void onError(String error) {
                view.showError(error);
            }
        });
    }

    @Override
    public void onDestroy() {
    }
}
