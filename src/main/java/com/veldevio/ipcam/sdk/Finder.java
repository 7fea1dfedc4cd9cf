/*
 * Static bridge that logs each event's String payload and passes it to one process-wide Listener
 * slot; setListener replaces whatever listener was there before.
 */
package com.veldevio.ipcam.sdk;

import android.util.Log;

public class Finder {
    private static final String TAG = "Finder";

    static Listener mListener;

    private static void postEventFromNative(int event, int val1, int val2, Object obj) {
        String hosts = (String) obj;
        Log.d(TAG, "ip = " + hosts);
        // Copied to a local so that a setListener(null) between the null check and the call cannot
        // cause a NullPointerException.
        Listener listen = mListener;
        if (listen != null) {
            listen.onEvent(event, val1, val2, hosts);
        }
    }

    public static void setListener(Listener l) {
        mListener = l;
    }

    public static native void probe();

    public static native void startClient();

    public static native void stopClient();

    public static native void startServer();

    public static native void stopServer();

    public interface Listener {
        void onEvent(int msg, int val1, int val2, String obj);
    }
}
