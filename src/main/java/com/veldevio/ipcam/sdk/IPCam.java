/*
 * Binds each IPCam to a native context at construction, handing the native setup a weak reference
 * so that it does not keep the instance reachable. Two private static methods take that reference
 * back as an Object and drop the call once the instance has been collected. Generic events go to
 * the Listener on the calling thread, while a completed record file is posted to the main thread's
 * RecordFileCallback. The Java takePhoto overload builds a path under the cache directory, calls
 * the native capture and posts the outcome to the main thread. release frees the native side, and
 * finalize also calls it.
 */
package com.veldevio.ipcam.sdk;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.lang.ref.WeakReference;

public class IPCam {
    /**
     * The stream types behave as bit flags: NETWORK_AND_RECORD (0x0003) equals NETWORK (0x0001) OR
     * RECORD (0x0002), and PREVIEW (0x0000) sets neither bit.
     */
    public static final int STREAM_TYPE_PREVIEW = 0x0000;  /* 预览流 */
    public static final int STREAM_TYPE_NETWORK = 0x0001;
    public static final int STREAM_TYPE_RECORD = 0x0002;
    public static final int STREAM_TYPE_NETWORK_AND_RECORD = 0x0003;   /* 网络和录制 */

    public static final int MSG_START = 0x00;
    public static final int MSG_STOP = 0x01; /* 停止录制网络传输 */
    public static final int MSG_CONNECT = 0x02;
    public static final int MSG_DISCONNECT = 0x03;  /* 断开连接 */
    public static final int MSG_SWITCH_CAMERA = 0x04;
    public static final int MSG_SET_ZOOM = 0x05;
    private static final String TAG = "IPCam";
    /**
     * Accessed by native methods
     */
    @SuppressWarnings("unused")
    private long mNativeContext;
    /**
     * Package-private, like mRecordFileCallback, and stays null until setListener is called, which
     * means events are dropped.
     */
    Listener mListener;

    RecordFileCallback mRecordFileCallback;
    /**
     * Only the five-argument takePhoto reads this, and it stays null until setContext is called.
     */
    private Context mContext;
    private Camera mCamera;

    static {
        // The library must be loaded before native_init can bind to it. The static block runs once
        // per class load, before any constructor, so each instance sees an initialized native
        // layer.
        System.loadLibrary("ipcamera");
        native_init();
    }

    public IPCam() {
        // The native setup receives a WeakReference rather than this. Both static callbacks unwrap
        // it, and they return early once the reference has been cleared.
        native_setup(new WeakReference<IPCam>(this));
    }

    private static final native void native_init();

    private native void native_setup(Object camera_this);

    public final native void release();

    public native void setView(Surface surface);

    /**
     * @brief 设置旋转角度
     * @param degree 旋转角度
     */
    public native void setVideoRotateDegree(int degree);

    public native int startStream(String url, int width, int height, int bitrate, int frameRate, boolean enableAudio, int streamType);

    public native void setColorFormat(int format);

    public native int stopStream();

    public native void unmuteAudio();

    public native void muteAudio();

    public native boolean isAudioMuted();

    public native int takePhoto(String name, int videoIndex, int width, int height);

    public native void disconnect();

    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * Unpacks the config into the native overload by reading its private fields directly, which
     * the enclosing class is allowed to do. The values are copied at this call, so setter calls
     * made later on the same config have no effect until this method runs again. A null config
     * throws NullPointerException.
     */
    public void setTimestampWatermarkConfig(TimestampWatermarkConfig config) {
        setTimestampWatermarkConfig(
                config.enable,
                config.positionX,
                config.positionY,
                config.rotation,
                config.fontSize,
                config.textColor,
                config.enableShadow,
                config.shadowColor,
                config.shadowOffsetX,
                config.shadowOffsetY
        );
    }

    public native void setTimestampWatermarkConfig(
            boolean enable,
            int positionX,
            int positionY,
            int rotation,
            int fontSize,
            int textColor,
            boolean enableShadow,
            int shadowColor,
            int shadowOffsetX,
            int shadowOffsetY
    );

    /**
     * 控制闪光灯
     *
     * @param isOn 是否开启闪光灯
     */
    public native void ctrlTorch(boolean isOn);

    /**
     * 设置摄像头缩放倍率
     *
     * @param ratio 缩放倍率
     */
    public native int setZoomRatio(float ratio);

    public native void setRecordPath(String path);

    public void setListener(Listener l) {
        mListener = l;
    }

    public void setRecordFileCallback(RecordFileCallback callback) {
        mRecordFileCallback = callback;
    }

    public native int connect(String url);

    /**
     * Unlike record completion, events are delivered to the Listener on whatever thread calls this
     * method, with no hop to the main thread.
     */
    private static void postEventFromNative(Object camera_ref, int event, int val1, int val2, Object obj) {
        // A cleared reference yields null and the event is dropped. A camera_ref that is not a
        // WeakReference to an IPCam throws ClassCastException.
        IPCam camera = (IPCam) ((WeakReference) camera_ref).get();
        if (camera == null) {
            return;
        }
        camera.onEvent(event, val1, val2, obj);
    }

    /**
     * 从native层调用，处理录制完成回调
     */
    private static void onRecordFileCompletedFromNative(Object camera_ref, String filePath) {
        IPCam camera = (IPCam) ((WeakReference) camera_ref).get();
        if (camera == null) {
            return;
        }
        Log.d(TAG, "Record file completed from native: " + filePath);
        // 在主线程中调用回调
        if (camera.mRecordFileCallback != null) {
            // A Handler on the main Looper runs the callback on the UI thread, whichever thread
            // reports the file. The outer null check only decides whether anything gets posted.
            new Handler(Looper.getMainLooper()).post(() -> {
                // Read again here: the callback may have been cleared since the post.
                RecordFileCallback callback = camera.mRecordFileCallback;
                if (callback != null) {
                    callback.onRecordFileCompleted(filePath);
                }
            });
        }
    }

    /**
     * The obj payload stops here, because Listener receives only the three ints.
     */
    private void onEvent(int msg, int val1, int val2, Object obj) {
        // A single read into a local means that clearing mListener from another thread cannot turn
        // the call into a NullPointerException after the check.
        Listener l = mListener;
        if (l != null) {
            l.onEvent(msg, val1, val2);
        }
    }

    @Override
    protected void finalize() {
        // Runs release when the collector finalizes the instance, whether or not the caller has
        // already called release.
        release();
    }

    /**
     * setContext must be called first. A null context throws inside the try block and is reported
     * as a failure. videoIndex, width and height go to native takePhoto unchanged.
     * The capture runs on the caller's thread, and the result is posted to the main thread.
     */
    public void takePhoto(String filePath, int videoIndex, final int width, final int height, final PhotoCallback callback) {
        try {
            // 将文件路径指向应用程序的缓存目录
            File appCacheDir = mContext.getCacheDir();
            // Photos go to <cacheDir>/IPCam, and mkdirs creates that folder, with any missing
            // parents, on first use.
            File photoDir = new File(appCacheDir, "IPCam");
            if (!photoDir.exists()) {
                photoDir.mkdirs();
            }
            // filePath is resolved under that folder. For example, "snap.jpg" becomes
            // <cacheDir>/IPCam/snap.jpg, and that same string goes to native and, on success, to
            // the callback.
            String fullPath = new File(photoDir, filePath).getAbsolutePath();
            // 获取 native 拍照结果
            int result = takePhoto(fullPath, videoIndex, width, height);
            // Zero means success. Any other code is logged and reported as (null, false).
            if (result == 0) {
                Log.d(TAG, "拍照成功，保存到: " + fullPath);
                // 在主线程通知结果
                if (callback != null) {
                    new Handler(Looper.getMainLooper()).post(() -> callback.onPhotoTaken(fullPath, true));
                }
            } else {
                Log.e(TAG, "拍照失败，返回码: " + result);
                if (callback != null) {
                    new Handler(Looper.getMainLooper()).post(() -> callback.onPhotoTaken(null, false));
                }
            }
        } catch (Exception e) {
            // An exception reaches the callback as the same (null, false) pair as a nonzero result
            // code, so the caller cannot tell the two apart.
            Log.e(TAG, "拍照过程中发生异常", e);
            if (callback != null) {
                new Handler(Looper.getMainLooper()).post(() -> callback.onPhotoTaken(null, false));
            }
        }
    }

    public interface Listener {
        void onEvent(int msg, int val1, int val2);
    }

    /**
     * Called on the main thread with the path exactly as native reports it; IPCam builds none of
     * it.
     */
    public interface RecordFileCallback {
        void onRecordFileCompleted(String filePath);
    }

    public interface PhotoCallback {
        /**
         * 拍照完成回调
         *
         * @param filePath 照片文件路径，如果失败则为null
         * @param success  是否成功
         */
        void onPhotoTaken(String filePath, boolean success);
    }

    /**
     * Builder-style holder whose setters each return this for chaining. The defaults give a
     * disabled watermark at offset 5,5 with font size 24, rotation 0 and a shadow offset by 1,1.
     * Nothing reaches native until the config is passed to setTimestampWatermarkConfig.
     */
    public static class TimestampWatermarkConfig {
        private boolean enable = false;
        private int positionX = 5;
        private int positionY = 5;
        private int rotation = 0;
        private int fontSize = 24;
        private int textColor = 0xFFFFFFFF; // 白色
        private boolean enableShadow = true;
        private int shadowColor = 0x80000000; // 半透明黑色
        private int shadowOffsetX = 1;
        private int shadowOffsetY = 1;

        public TimestampWatermarkConfig setEnable(boolean enable) {
            this.enable = enable;
            return this;
        }

        public TimestampWatermarkConfig setPosition(int x, int y) {
            this.positionX = x;
            this.positionY = y;
            return this;
        }

        /**
         * Stored exactly as given, without normalizing, so 450 stays 450.
         */
        public TimestampWatermarkConfig setRotation(int degrees) {
            this.rotation = degrees;
            return this;
        }

        public TimestampWatermarkConfig setFontSize(int size) {
            this.fontSize = size;
            return this;
        }

        public TimestampWatermarkConfig setTextColor(int color) {
            this.textColor = color;
            return this;
        }

        /**
         * Sets all four shadow fields at once, so passing enable false still overwrites the color
         * and the offsets.
         */
        public TimestampWatermarkConfig setShadow(boolean enable, int color, int offsetX, int offsetY) {
            this.enableShadow = enable;
            this.shadowColor = color;
            this.shadowOffsetX = offsetX;
            this.shadowOffsetY = offsetY;
            return this;
        }

        /**
         * setTimestampWatermarkConfig reads the fields directly, so these getters serve other
         * callers only.
         */
        public boolean isEnabled() {
            return enable;
        }

        public int getPositionX() {
            return positionX;
        }

        public int getPositionY() {
            return positionY;
        }

        public int getRotation() {
            return rotation;
        }

        public int getFontSize() {
            return fontSize;
        }

        public int getTextColor() {
            return textColor;
        }

        public boolean isShadowEnabled() {
            return enableShadow;
        }

        public int getShadowColor() {
            return shadowColor;
        }

        public int getShadowOffsetX() {
            return shadowOffsetX;
        }

        public int getShadowOffsetY() {
            return shadowOffsetY;
        }
    }
}
