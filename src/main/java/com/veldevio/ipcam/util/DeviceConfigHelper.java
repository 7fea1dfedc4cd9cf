package com.veldevio.ipcam.util;

/**
 * 判断摄像端APP版本是否支持某项设备配置
 */
public class DeviceConfigHelper {

    /**
     * @param versionCode 摄像端上报的配置版本，0表示没有上报（不支持任何配置）
     * @param feature 1 哭声检测，2 哭声安抚；两者都从版本1开始支持
     */
    public static boolean isConfigSupport(int versionCode, int feature) {
        switch (feature) {
            case 1:
            case 2:
                return versionCode >= 1;
            default:
                return false;
        }
    }
}
