/*
 * Declares the two sides of the player screen: the view receives player events and camera list
 * changes, and the presenter drives playback, display, resolution, camera switching, zoom and
 * network probing.
 */
package com.veldevio.ipcam.main;

import android.view.Surface;

import com.veldevio.ipcam.BasePresenter;
import com.veldevio.ipcam.BaseView;

public class PlayerContract {

    interface View extends BaseView<Presenter> {
        void onEvent(int event, int arg1, int arg2);

        void addCamera(String ip);

        void clearCameraList();
    }

    interface Presenter extends BasePresenter {
        void setDataSource(String url);

        void setDisplay(Surface surface);

        void setVideoResolution(int width, int height);

        void startPlayer();

        void stopPlayer();

        void release();

        void switchCamera();

        void probeCamera();

        void setZoom(int step);
    }
}
