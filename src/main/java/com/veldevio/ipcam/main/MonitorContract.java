/*
 * Pairs the view and presenter interfaces of the camera-list screen: the presenter fetches the
 * list and starts adding cameras, and the view renders the results. MonitorFragment's
 * implementation posts each result to the UI thread.
 */
package com.veldevio.ipcam.main;

import com.veldevio.ipcam.BasePresenter;
import com.veldevio.ipcam.BaseView;
import com.veldevio.ipcam.sdk.model.DeviceInfo;

import java.util.List;

public class MonitorContract {


    interface View extends BaseView<Presenter> {

        //展示摄像头列表
        void showCameraList(List<DeviceInfo> list);

        /**
         * Opens the login screen; the presenter calls it when adding a camera is attempted while
         * signed out.
         */
        void showLogin();

        void showMsg(String msg);

        /**
         * bSuccess tells whether adding a camera worked; MonitorFragment also refetches the list
         * when it is true.
         */
        void showAddCameraResult(boolean bSuccess);

        void showScan();
    }

    interface Presenter extends BasePresenter{
        //从服务器更新摄像头列表，获取成功后显示给用户
        void updateCameraList();

        void destroy();

        /**
         * Checks for a signed-in user, then opens the scanning screen or the login screen.
         */
        void requestAddCamera();
    }
}
