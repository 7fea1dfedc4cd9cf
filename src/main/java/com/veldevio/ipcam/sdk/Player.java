/*
 * Wraps a native player bound at construction through a weak reference, whose static callback
 * forwards events to a Listener on the calling thread. A Java flag makes the synchronous prepare
 * run only once per data source, and both release and finalize call the native _release.
 */
package com.veldevio.ipcam.sdk;

import android.view.Surface;

import java.lang.ref.WeakReference;

public class Player {
    /**
     * These codes have the same values as the RC_PLAYER_MSG constants in Protocol, which adds
     * RECONNECTING as 5.
     */
    public static final int RC_PLAYER_MSG_SET_VIDEO_SIZE = 0; /* arg1 width arg2 height */
    public static final int RC_PLAYER_MSG_DISCONNECT = 1;   /* 连接丢失*/
    public static final int RC_PLAYER_MSG_PREPARE_SUCCESS = 2;
    public static final int RC_PLAYER_MSG_PREPARE_FAILED = 3;
    public static final int RC_PLAYER_MSG_RENDERING_START = 4;

    Listener mListener;

    static {
        System.loadLibrary("ipcamera");
        native_init();
    }

    @SuppressWarnings("unused")
    private long mNativeContext;

    /**
     * Set to true only when _prepare returns 0. setDataSource clears it, and prepareAsync leaves
     * it untouched.
     */
    private boolean bPrepared;

    public Player() {
        bPrepared = false;
        native_setup((new WeakReference<Player>(this)));
    }

    public void setDataSource(String path) {
        bPrepared = false;
        _setDataSource(path);
    }

    /**
     * For example, a first call whose _prepare returns 0 sets the flag, and a second call then
     * returns 0 without calling native. A nonzero result leaves the flag false, so the next call
     * tries again.
     */
    public int prepare() {
        if (bPrepared) {
            return 0;
        } else {
            int ret =_prepare();
            if (ret == 0) {
                bPrepared = true;
            }
            return ret;
        }
    }

    /**
     *@brief java层手动释放接口
     */
    public void release() {
        _release();
    }

    @Override
    protected void finalize() {
        _release();
    }

    public void setListener(Listener l) {
        mListener = l;
    }

    private void onEvent(int what, int arg1, int arg2) {
        Listener l = mListener;
        if (l != null) {
            l.onEvent(what, arg1, arg2);
        }
    }

    /**
     * Drops the event once the WeakReference from native_setup has been cleared, and ignores obj.
     */
    private static void postEventFromNative(Object player_ref, int what, int arg1, int arg2, Object obj) {
        Player player = (Player) ((WeakReference) player_ref).get();
        if (player == null) {
            return;
        }
        player.onEvent(what, arg1, arg2);
    }


    private static final native void native_init();

    private native void native_setup(Object player_this);
    /*
     * 上层手动调用接口
    */
     private native void _release();

    /*
     * Set the data source of the Player instance
     */
    private native void _setDataSource(String dataSource);

    public native void setVideoRotation(int rotation);

    private native int _prepare();


    public native void prepareAsync();

    public native int start();

    public native void stop();

    public native void reset();

    public native int startRecord(String path);

    public native void stopRecord();

    public native void ctrlCmd(int ctrlCmd, int value1, int value2);

    public native int captureScreenshot(String path, int quality);

    public native int captureScreenshot(String path);

    public native void setVolume(int Volume);

    public native void setDisplay(Surface surface);//set surface for render

    public native void setMediaSource(int mediaType, int videoIndex, int audioIndex, int cmdPort);

    public interface Listener {
        void onEvent(int msg, int val1, int val2);
    }
}
