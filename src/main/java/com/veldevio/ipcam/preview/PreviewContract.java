/*
 * Pairs two package-private interfaces in model-view-presenter style. View lists what the preview
 * screen can be told: results of starting preview, recording, talk, torch, rotation, mute and
 * resolution state, errors, loading and online status. Presenter lists the commands the screen
 * sends: the display Surface, capture, recording, camera, torch, zoom, talk, mute, resolution and
 * rotation changes, plus queries for the current state.
 */
package com.veldevio.ipcam.preview;

import android.view.Surface;

import com.veldevio.ipcam.BasePresenter;
import com.veldevio.ipcam.BaseView;

public class PreviewContract {

    /**
     * Besides status updates, resetTextureViewScale lets the presenter reset zoom, and
     * isActivityInForeground lets it ask whether the activity is in the foreground.
     */
    interface View extends BaseView<Presenter> {
        void startPreviewResult(boolean success);

        void updateRecordingStatus(boolean isRecording);

        void showRecordingComplete(String path);

        void showTorchStatus(boolean isEnable, boolean torchOn);

        void updateRecordingDuration(long duration);

        void updateRotationStatus(int rotation);
        
        void updateTalkStatus(boolean isTalking);
         
        void showError(String message);
         
        void showCenterError(String error);
        
        void showLoading();
         
        void hideLoading();
         
        void showMuteStatus(boolean isMuted);
         
        void showResolution(String resolution);
         
        void showCameraOffline();
         
        void showCameraOnline();
         
        void resetTextureViewScale();
         
        boolean isActivityInForeground();
    }

    interface Presenter extends BasePresenter {
        /**
         * Hands over the Surface the preview is rendered onto.
         */
        void setDisplay(Surface surface);

        void stop();

        boolean captureScreenshot(String filePath);

        void toggleRecording();

        void switchCamera();

        void switchTorch();

        void zoomin();

        void zoomout();

        void setZoomRatio(int zoomRatio);

        void startTalk();
          
        void stopTalk();
          
        void mute();
          
        String getCurrentResolution();
          
        void switchResolution(String resolution);
          
        boolean isOnline();
          
        void rotateVideo();
          
        int getCurrentRotation();
          
        boolean isRecording();
          
        long getRecordingDuration();
          
        void setVideoRotation(int rotation);
           
        void startSpeaking();
         
        void stopSpeaking();
         
        void destroy();
    }
}
