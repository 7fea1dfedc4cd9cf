/*
 * Defines both sides of the one-tap login screen: the view takes error, success and device-id
 * callbacks, and the presenter exposes a single quickLogin action.
 */
package com.veldevio.ipcam.main.user;

import com.veldevio.ipcam.BasePresenter;
import com.veldevio.ipcam.BaseView;

/**
 * 一键登录契约类
 */
public class QuickLoginContract {
    
    interface View extends BaseView<Presenter> {
        void showErrorMsg(String msg);
        void showLoginSuccess();
        void showDeviceId(String deviceId);
    }
    
    interface Presenter extends BasePresenter {
        void quickLogin();
    }
}
