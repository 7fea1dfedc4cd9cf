package com.veldevio.ipcam.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * 运行时权限工具：检查与申请相机、存储、录音、通知权限。
 * 申请结果回到Activity的onRequestPermissionsResult，请求码见下方常量。
 */
public class PermissionUtils {
    private static final String TAG = "PermissionUtils";

    public static final int REQUEST_CODE_CAMERA = 100;
    public static final int REQUEST_CODE_STORAGE = 101;
    public static final int REQUEST_CODE_AUDIO = 102;
    public static final int REQUEST_CODE_NOTIFICATION = 105;

    private static boolean isGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 已授予返回true，否则发起申请并返回false
     */
    private static boolean request(Activity activity, String permission, int requestCode) {
        if (isGranted(activity, permission)) {
            return true;
        }
        Log.d(TAG, "请求权限: " + permission + ", requestCode=" + requestCode);
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        return false;
    }

    public static boolean hasCameraPermission(Context context) {
        return isGranted(context, Manifest.permission.CAMERA);
    }

    public static boolean hasAudioPermission(Context context) {
        return isGranted(context, Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Android 10及以上写入应用目录和MediaStore不需要存储权限
     */
    public static boolean hasStoragePermission(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || isGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static boolean requestCameraPermission(Activity activity) {
        return request(activity, Manifest.permission.CAMERA, REQUEST_CODE_CAMERA);
    }

    public static boolean requestAudioPermission(Activity activity) {
        return request(activity, Manifest.permission.RECORD_AUDIO, REQUEST_CODE_AUDIO);
    }

    public static boolean requestStoragePermission(Activity activity) {
        if (hasStoragePermission(activity)) {
            return true;
        }
        return request(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_CODE_STORAGE);
    }

    /**
     * Android 13以下通知无需运行时权限
     */
    public static boolean hasNotificationPermission(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || isGranted(context, Manifest.permission.POST_NOTIFICATIONS);
    }

    public static void requestNotificationPermission(Activity activity) {
        if (!hasNotificationPermission(activity)) {
            request(activity, Manifest.permission.POST_NOTIFICATIONS, REQUEST_CODE_NOTIFICATION);
        }
    }

    /**
     * 全部授予返回true
     */
    public static boolean handlePermissionResult(int requestCode, int[] grantResults) {
        if (grantResults == null || grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "权限被拒绝, requestCode=" + requestCode);
                return false;
            }
        }
        return true;
    }
}
