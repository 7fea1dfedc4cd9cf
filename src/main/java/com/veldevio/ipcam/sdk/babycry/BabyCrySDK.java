/*
 * Static entry point that creates detectors bound to a context and listener and reports a fixed
 * version string.
 */
package com.veldevio.ipcam.sdk.babycry;

import android.content.Context;

public class BabyCrySDK {
    private BabyCrySDK() {
    }

    public static BabyCryDetector createDetector(Context context, BabyCryListener listener) {
        return new BabyCryDetector(context, listener);
    }

    public static String getVersion() {
        return "1.0.0";
    }
}
