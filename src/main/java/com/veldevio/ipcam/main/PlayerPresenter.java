/*
 * Drives a native Player, an IPCam connection and the static Finder discovery for the player
 * screen. start() creates a new player and camera connection, starts the finder server and client,
 * and probes; release() stops and drops them all, so the playback methods need start() first.
 * Player events reach onEvent, are reposted through a Handler, and reach the view on that
 * Handler's thread, while finder results go straight to the view's addCamera.
 */
package com.veldevio.ipcam.main;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import com.veldevio.ipcam.sdk.Finder;
import com.veldevio.ipcam.sdk.IPCam;
import com.veldevio.ipcam.sdk.Player;

public class PlayerPresenter implements PlayerContract.Presenter, Player.Listener {
    private static final String TAG = "PlayerPresenter";
    /**
     * Always 0 or 1; switchCamera flips it, and it is the first argument to setMediaSource.
     */
    int mVideoIndex = 0;
    int mWidth = 1280, mHeight = 720;
    Context mCtx;
    Player mPlayer;
    PlayerContract.View mView;
    int mMediaType = 3;

    static {
        // Loaded once when the class is first used, before any instance exists, so the native
        // method below can bind.
        System.loadLibrary("ipcamera");
    }

    /**
     * Every finder event, whatever its code, is treated as one found address carried in data.
     */
    Finder.Listener mFinderListener = new Finder.Listener() {
        @Override
        public void onEvent(int event, int arg1, int arg2, String data) {
            bStopProbe = true;
            mView.addCamera(data);
        }
    };
    IPCam mIPCam;
    boolean bStopProbe = false;
    /**
     * Built without a Looper, so it uses the looper of the thread that creates the presenter, here
     * the activity's main thread, and onEvent can be called from any thread.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            int event = message.what;
            int arg1 = message.arg1;
            int arg2 = message.arg2;
            // An event queued before release() finds no player to reset.
            if (event < 0 && mPlayer != null) {
                mPlayer.reset();
            }
            mView.onEvent(event, arg1, arg2);
            return true;
        }
    });

    public PlayerPresenter(Context context, PlayerContract.View view) {
        mCtx = context;
        mView = view;
        Finder.setListener(mFinderListener);
    }


    @Override
    public void start() {
        // Every call replaces mPlayer and mIPCam with new instances, and listens to discovery
        // again after a release().
        Finder.setListener(mFinderListener);
        mPlayer = new Player();
        mPlayer.setListener(this);
        mIPCam = new IPCam();
        mIPCam.connect("xx");

        Finder.startServer();
        Finder.startClient();

        probeCamera();
    }

    @Override
    public void setDisplay(Surface surface) {
        if (mPlayer != null) {
            mPlayer.setDisplay(surface);
        }
    }

    @Override
    public void setDataSource(String url) {
        mPlayer.setDataSource(url);
    }

    @Override
    public void setVideoResolution(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    @Override
    public void startPlayer() {
        mPlayer.prepare();
        // The size is read only here and in switchCamera, so setVideoResolution has no effect on a
        // stream that is already running.
        mPlayer.setMediaSource(mVideoIndex, mMediaType, mWidth, mHeight);
        mPlayer.start();
    }

    @Override
    public void stopPlayer() {
        mPlayer.stop();
        mPlayer.reset();
    }

    @Override
    public void release() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        // Discovery and the camera connection stop until start() runs again, and the static
        // finder no longer holds this presenter.
        Finder.setListener(null);
        Finder.stopClient();
        Finder.stopServer();
        if (mIPCam != null) {
            mIPCam.disconnect();
            mIPCam = null;
        }
    }

    @Override
    public void switchCamera() {
        mPlayer.stop();
        // For example 0 becomes 1 and 1 becomes 0; the stream restarts with the new index without
        // a new prepare.
        mVideoIndex = 0 == mVideoIndex ? 1 : 0;
        mPlayer.setMediaSource(mVideoIndex, mMediaType, mWidth, mHeight);
        mPlayer.start();
    }

    @Override
    public void probeCamera() {
        bStopProbe = true;
        Finder.probe();
        mView.clearCameraList();
    }

    @Override
    public void setZoom(int step) {
        mPlayer.ctrlCmd(1, step, 0);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }


    @Override
    public void onEvent(int event, int arg1, int arg2) {
        Log.d(TAG, "what = " + event + ",arg1=" + arg1 + ",arg2=" + arg2);
        // The event code travels as what and its arguments as arg1 and arg2, so the handler
        // rebuilds the same triple.
        Message msg = mHandler.obtainMessage(event, arg1, arg2);
        mHandler.sendMessage(msg);
    }

    native void setDebugPath(String path, Surface surface);
}
