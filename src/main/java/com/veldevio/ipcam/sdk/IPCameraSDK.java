/*
 * Builds one ClientSDK and one DeviceSDK from the same server URL and keeps that URL the same
 * across all three objects.
 */
package com.veldevio.ipcam.sdk;

import android.util.Log;

import com.veldevio.ipcam.sdk.client.ClientSDK;
import com.veldevio.ipcam.sdk.device.DeviceSDK;

/**
 * 主SDK类，统一管理客户端和设备端功能
 */
public class IPCameraSDK {
    private static final String TAG = "IPCameraSDK";

    private ClientSDK clientSDK;
    private DeviceSDK deviceSDK;
    private String serverUrl;

    // 构造函数
    public IPCameraSDK(String serverUrl) {
        this.serverUrl = serverUrl;
        this.clientSDK = new ClientSDK(serverUrl);
        this.deviceSDK = new DeviceSDK(serverUrl);
    }

    // 获取客户端SDK
    public ClientSDK getClientSDK() {
        return clientSDK;
    }

    // 获取设备端SDK
    public DeviceSDK getDeviceSDK() {
        return deviceSDK;
    }

    // 获取服务器地址
    public String getServerUrl() {
        return serverUrl;
    }

    // 更新服务器地址
    public void setServerUrl(String serverUrl) {
        // Pushes the new URL into both existing sub-SDKs rather than rebuilding them, so
        // references taken from the getters stay valid.
        this.serverUrl = serverUrl;
        this.clientSDK.setServerUrl(serverUrl);
        this.deviceSDK.setServerUrl(serverUrl);
        Log.d(TAG, "更新服务器地址: " + serverUrl);
    }
}
