/*
 * Performs one-tap login as a chain: sign out of AGConnect auth, sign in anonymously, fetch the
 * anonymous user's token, then register this client through ClientSessionMgr. A failure at the
 * sign-in or token stage is reported through view.showErrorMsg. Registration ends in
 * view.showLoginSuccess whether it succeeds or fails, after the quick-login flag is saved on the
 * application object. The context passed in must have an XkApplication as its application context.
 */
package com.veldevio.ipcam.main.user;

import android.content.Context;
import android.util.Log;

import com.huawei.agconnect.auth.AGConnectAuth;
import com.huawei.agconnect.auth.SignInResult;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.TaskExecutors;
import com.veldevio.ipcam.XkApplication;
import com.veldevio.ipcam.main.ClientSessionMgr;
import com.veldevio.ipcam.sdk.client.ClientSDK;
import com.veldevio.ipcam.util.DeviceIdUtils;

/**
 * 一键登录Presenter - 使用华为匿名登录 + 设备注册
 */
public class QuickLoginPresenter implements QuickLoginContract.Presenter {
    private static final String TAG = "QuickLoginPresenter";

    Context context;
    XkApplication app;
    QuickLoginContract.View view;

    public QuickLoginPresenter(Context context, QuickLoginContract.View view) {
        this.context = context;
        // Throws ClassCastException at construction if the application object is not an
        // XkApplication.
        this.app = (XkApplication) context.getApplicationContext();
        this.view = view;
    }

    @Override
    public void start() {
    }

    /**
     * Signs out first so that each attempt begins from a signed-out state. The steps nest inside
     * success listeners, so each one starts only after the previous one succeeds.
     */
    @Override
    public void quickLogin() {
        // 先登出
        AGConnectAuth.getInstance().signOut();
        
        // 使用华为匿名登录
        AGConnectAuth.getInstance().signInAnonymously()
                .addOnSuccessListener(TaskExecutors.uiThread(), new OnSuccessListener<SignInResult>() {
                    // Both listeners on the sign-in task run on the UI thread, so they can call
                    // the view directly.
                    @Override
                    public void onSuccess(SignInResult signInResult) {
                        Log.d(TAG, "匿名登录成功");
                        
                        // 获取用户token
                        signInResult.getUser().getToken(false)
                                .addOnSuccessListener(tokenResult -> {
                                    // If fetching the token fails, the failure listener below ends
                                    // the attempt with the generic error message.
                                    String unionId = tokenResult.getToken();
                                    Log.d(TAG, "获取匿名token成功");
                                    
                                    registerWithDeviceId(unionId);
                                })
                                .addOnFailureListener(e -> {
                                    Log.e(TAG, "获取匿名token失败: " + e.getMessage());
                                    view.showErrorMsg("登录失败，请重试");
                                });
                    }
                })
                .addOnFailureListener(TaskExecutors.uiThread(), new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.e(TAG, "匿名登录失败: " + e.getMessage());
                        // 检查是否是网络错误
                        if (e instanceof com.huawei.agconnect.exception.AGCNetworkException) {
                            com.huawei.agconnect.exception.AGCNetworkException networkException = 
                                    (com.huawei.agconnect.exception.AGCNetworkException) e;
                            // Only a network exception whose code is 0 gets the network message.
                            // Other codes and all other exception types fall through to the
                            // generic message.
                            if (networkException.getCode() == 0) {
                                view.showErrorMsg("网络异常，请检查网络后重试");
                                return;
                            }
                        }
                        view.showErrorMsg("登录失败，请重试");
                    }
                });
    }

    /**
     * 注册当前设备客户端，完成登录
     */
    private void registerWithDeviceId(String unionId) {
        String deviceId = DeviceIdUtils.getUniqueDeviceId(context);
        
        // Both registration callbacks post their view update through TaskExecutors.uiThread(), so
        // showLoginSuccess runs on the UI thread whichever thread delivers the callback.
        ClientSessionMgr.getInstance(context).registerClient(new ClientSDK.ClientRegisterCallback() {
            @Override
            public void onRegisterSuccess(boolean isNewUser, String accountName, com.veldevio.ipcam.sdk.model.MembershipInfo membershipInfo) {
                Log.d(TAG, "设备注册成功. 新客户端: " + isNewUser);
                // 标记为快捷登录用户
                app.saveQuickLoginFlag(true);
                // The flag is saved before the UI update is posted, so it is already set when the
                // activity finishes.
                TaskExecutors.uiThread().execute(new Runnable() {
                    @Override
                    public void run() {
                        view.showLoginSuccess();
                    }
                });
            }

            @Override
            public void onRegisterFailed(String error) {
                // The error string goes only to the log; the view is never shown it.
                Log.e(TAG, "设备注册失败: " + error);
                // 即使失败也视为登录成功
                app.saveQuickLoginFlag(true);
                TaskExecutors.uiThread().execute(new Runnable() {
                    @Override
                    public void run() {
                        view.showLoginSuccess();
                    }
                });
            }
        });
    }
}
