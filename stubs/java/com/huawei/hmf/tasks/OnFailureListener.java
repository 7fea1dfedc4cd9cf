// Stand-in for the Huawei hmf tasks library: plain failure callback of a Task.
package com.huawei.hmf.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
