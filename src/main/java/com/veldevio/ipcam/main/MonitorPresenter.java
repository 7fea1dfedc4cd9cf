/*
 * Links the camera-list view to the shared ClientSessionMgr singleton. The constructor registers
 * this presenter as a listener and requests the list; onResult later receives the
 * EVENT_CAMERA_LIST reply, caches it and forwards it to the view, or shows a network message if
 * the request failed. Refreshing the list and adding a camera both require a signed-in
 * AGConnectAuth user, and adding a camera opens ScanActivity. destroy tears down the session
 * manager and resets SmartEventManager.
 */
package com.veldevio.ipcam.main;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.huawei.agconnect.auth.AGConnectAuth;
import com.veldevio.ipcam.XkApplication;
import com.veldevio.ipcam.sdk.model.DeviceInfo;

import java.util.List;

public class MonitorPresenter implements MonitorContract.Presenter, ClientSessionMgr.OnResponseCallback {

    private static final String TAG = "MonitorPresenter";

    Context mContext;
    MonitorContract.View mView;

    ClientSessionMgr monitorMgr;

    /**
     * Starts as the manager's cached list in the constructor and is replaced by each successful
     * camera-list event.
     */
    List<DeviceInfo> cameraInfoList;

    XkApplication app;

    private String lastAddedDeviceId;
    public MonitorPresenter(Context context, MonitorContract.View view){

        mContext = context;
        mView = view;

        app = (XkApplication)mContext.getApplicationContext();

        monitorMgr = ClientSessionMgr.getInstance(context);
        cameraInfoList = monitorMgr.getDeviceInfoList();
        monitorMgr.addListener(this);
        Log.d(TAG, "MonitorPresenter");
        // First fetch; it does nothing while signed out.
        updateCameraList();

    }

    @Override
    public void start() {
    }

    /**
     * Only camera-list events are handled; any other event reaching this listener is ignored.
     */
    @Override
    public void onResult(int event, int responseCode, int responseData, Object content) {
        // 1: camera list event
        if(ClientSessionMgr.EVENT_CAMERA_LIST == event){

            if(responseCode == ClientSessionMgr.RESPONSE_STATUS_SUCCESS){
                Log.d(TAG, "EVENT_CAMERA_LIST");
                // A successful event whose content is not a List leaves both the cached list and
                // the view unchanged.
                if (content instanceof List){
                    cameraInfoList = (List<DeviceInfo>) content;
                    mView.showCameraList(cameraInfoList);
                }
            }
            else{
                mView.showMsg("网络不太稳定，稍后再试哦~");
            }
        }
    }



    @Override
    public void updateCameraList() {
        // When signed out it returns without a request, so the view keeps whatever it last showed.
        if(AGConnectAuth.getInstance().getCurrentUser() == null){
            return;
        }
        monitorMgr.updateCameraList();
    }

    @Override
    public void requestAddCamera() {

        if(AGConnectAuth.getInstance().getCurrentUser() == null){
            mView.showLogin();
            return;
        }

        // ScanActivity is started from mContext, the context passed in when the presenter was
        // created.
        Intent intent = new Intent(mContext, ScanActivity.class);
        mContext.startActivity(intent);
    }

    @Override
    public void destroy() {
        if (monitorMgr != null) {
            monitorMgr.destroy();
        }
        SmartEventManager.reset();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // The manager drops this listener here, when the presenter is garbage-collected, not in
        // destroy.
        monitorMgr.removeListener(this);
    }
}
