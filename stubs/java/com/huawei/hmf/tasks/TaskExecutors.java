// Stand-in for the Huawei hmf tasks library: plain executors for Task listeners.
package com.huawei.hmf.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public final class TaskExecutors {
    private TaskExecutors() {
    }

    /** Posts each command to the main looper. */
    public static Executor uiThread() {
        return new Handler(Looper.getMainLooper())::post;
    }
}
