/*
 * Sends a camera rename through the client SDK held by the shared ClientSessionMgr and reports the
 * outcome to an attached view. The constructor registers this object as a response listener, and
 * detachView is the only place it is removed. The SDK callbacks may arrive off the main thread, so
 * every view call is posted to the main looper. Each posted block re-checks the view, because
 * detachView can run between posting and running.
 */
package com.veldevio.ipcam.main.setup;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.veldevio.ipcam.main.ClientSessionMgr;
import com.veldevio.ipcam.sdk.client.ClientSDK;

/**
 * 摄像头重命名功能的展示者实现
 */
public class CameraSetupPresenter implements CameraSetupContract.Presenter, ClientSessionMgr.OnResponseCallback {
    
    // 日志标签
    private static final String TAG = "CameraSetupPresenter";
    
    // 视图接口
    private CameraSetupContract.View view;
    
    // 客户端会话管理器
    private ClientSessionMgr monitorMgr;
    
    // 主线程Handler
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    
    // 上下文
    private final Context context;
    
    /**
     * Registration happens here rather than in attachView, so each instance must be paired with a
     * detachView call to be unregistered.
     */
    public CameraSetupPresenter(Context context) {
        this.context = context;
        // 获取ClientSessionMgr实例
        this.monitorMgr = ClientSessionMgr.getInstance(context);
        // 注册响应监听
        this.monitorMgr.addListener(this);
    }
    
    @Override
    public void attachView(CameraSetupContract.View view) {
        this.view = view;
    }
    
    @Override
    public void detachView() {
        // 移除响应监听
        if (monitorMgr != null) {
            monitorMgr.removeListener(this);
        }
        this.view = null;
    }
    
    @Override
    public void updateCameraName(String cameraId, String newName) {
        // Without an attached view the request is dropped, not queued.
        if (view == null) {
            return;
        }
        
        // 显示加载中
        mainHandler.post(() -> view.showLoading());
        
        // 使用ClientSDK更新设备名称
        monitorMgr.getClientSDK().updateDeviceRemark(cameraId, newName, new ClientSDK.UpdateRemarkCallback() {
            @Override
            public void onUpdateRemarkSuccess() {
                // 更新本地设备列表
                monitorMgr.updateCameraList();
                
                if (view != null) {
                    mainHandler.post(() -> {
                        // The view can be cleared by detachView after the post but before this
                        // runs on the main thread.
                        if (view == null) return;
                        view.hideLoading();
                        view.showUpdateSuccess();
                        view.close();
                    });
                }
            }
            
            @Override
            public void onUpdateRemarkFailed(String errorMessage) {
                Log.e(TAG, "Update camera name failed: " + errorMessage);
                
                if (view != null) {
                    mainHandler.post(() -> {
                        if (view == null) return;
                        view.hideLoading();
                        view.showUpdateFailed(errorMessage);
                    });
                }
            }
        });
    }
    
    // 实现接口，这些方法在我们的实现中不需要使用
    @Override
    public void start() {}
    
    @Override
    public void onResult(int msgid, int responseCode, int responseData, Object content) {
        // 处理SDK响应回调，对于本例不需要处理
    }
}
