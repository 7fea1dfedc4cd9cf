/*
 * Looks up one device's info, first in the session's cached device list and, when it is not there,
 * by asking ClientSDK for the device's live status.
 */
package com.veldevio.ipcam.main.setting;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.veldevio.ipcam.main.ClientSessionMgr;
import com.veldevio.ipcam.sdk.client.ClientSDK;
import com.veldevio.ipcam.sdk.model.DeviceInfo;

import java.util.List;

/**
 * Model 实现类
 * 负责数据获取和业务逻辑处理
 */
public class CameraInfoModel implements CameraInfoContract.Model {
    private static final String TAG = "CameraInfoModel";

    private final ClientSessionMgr clientSessionMgr;
    private final ClientSDK clientSDK;

    public CameraInfoModel(Context context) {
        this.clientSessionMgr = ClientSessionMgr.getInstance(context);
        this.clientSDK = clientSessionMgr.getClientSDK();
    }

    @Override
    public void getDeviceInfo(String deviceId, final OnDeviceInfoLoaded callback) {

        // A cached hit calls onSuccess synchronously on the caller's thread before getDeviceInfo
        // returns.
        List<DeviceInfo> deviceInfos = clientSessionMgr.getDeviceInfoList();
        for (DeviceInfo info:deviceInfos){
            // Devices are matched by exact string equality of their ids, and the first match wins.
            if (info.getDeviceId().equals(deviceId)){
                callback.onSuccess(info);
                return;
            }
        }

        //本地列表中没有deviceId对应的deviceInfo，通过ClientSDK查询设备状态
        clientSDK.getDeviceStatus(deviceId, new ClientSDK.GetDeviceStatusCallback() {
            @Override
            public void onDeviceStatusRecv(String newDeviceId, boolean isOnline, String ipAddress, int batLeft, String modelName) {
                DeviceInfo newDeviceInfo = new DeviceInfo(newDeviceId,
                        "",
                        isOnline,
                        ipAddress,
                        batLeft,
                        modelName);
                // The SDK answers on a worker thread; the view is updated on the main thread.
                new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(newDeviceInfo));
            }
        });
    }
}
