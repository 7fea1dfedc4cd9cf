/*
 * Contract for renaming a camera: the presenter drives the view's loading, result and close calls,
 * and in CameraSetupPresenter a view must be attached before updateCameraName does anything.
 */
package com.veldevio.ipcam.main.setup;

import com.veldevio.ipcam.BasePresenter;
import com.veldevio.ipcam.BaseView;

/**
 * 摄像头设置与重命名功能的MVP协议定义
 */
public interface CameraSetupContract {
    
    /**
     * 视图接口
     */
    interface View extends BaseView<Presenter> {
        void showLoading();
        void hideLoading();
        void showUpdateSuccess();
        void showUpdateFailed(String errorMessage);
        void close();
    }
    
    /**
     * 展示者接口
     */
    interface Presenter extends BasePresenter {
        void attachView(View view);
        void detachView();
        void updateCameraName(String cameraId, String newName);
    }
}
