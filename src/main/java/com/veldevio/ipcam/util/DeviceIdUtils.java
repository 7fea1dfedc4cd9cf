package com.veldevio.ipcam.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

/**
 * 设备唯一ID：首次取ANDROID_ID（取不到时生成UUID），保存后每次启动都返回同一个值
 */
public class DeviceIdUtils {
    private static final String PREF_NAME = "DeviceIdPreferences";
    private static final String KEY_DEVICE_ID = "device_id";

    public static synchronized String getUniqueDeviceId(Context context) {
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_DEVICE_ID, null);
        if (id == null) {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (id == null || id.isEmpty()) {
                id = UUID.randomUUID().toString().replace("-", "");
            }
            prefs.edit().putString(KEY_DEVICE_ID, id).apply();
        }
        return id;
    }
}
