/*
 * Runs a live camera preview for one device: it asks the session's client SDK to start a stream,
 * feeds the returned URL into a Player, and turns stream, player and session events into view
 * updates. The flags isStop, isStarted, isOnline and isTalking are shared by the callbacks and the
 * user actions, and most actions only show the camera as offline while isStop is set. Camera,
 * resolution and torch changes go through reviseStream or control commands, and each successful
 * revision restarts the player with the new URL and reapplies rotation. Rotation is stored per
 * device in shared preferences. destroy must be called last to detach listeners and release the
 * player and talk resources.
 */
package com.veldevio.ipcam.preview;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import com.veldevio.ipcam.XkApplication;
import com.veldevio.ipcam.main.ClientSessionMgr;
import com.veldevio.ipcam.main.user.VIPActivity;
import com.veldevio.ipcam.sdk.IPCam;
import com.veldevio.ipcam.sdk.Player;
import com.veldevio.ipcam.sdk.Protocol;
import com.veldevio.ipcam.sdk.client.ClientSDK;
import com.veldevio.ipcam.sdk.model.DeviceInfo;
import com.veldevio.ipcam.sdk.model.MembershipInfo;
import com.veldevio.ipcam.sdk.model.StreamCommand;
import com.veldevio.ipcam.sdk.model.StreamInfo;
import com.veldevio.ipcam.util.VideoUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the screen's presenter and also as a ClientSessionMgr response listener; it registers
 * itself in the constructor and unregisters in destroy, so onResult can arrive at any time in
 * between.
 */
public class PreviewPresenter implements PreviewContract.Presenter, ClientSessionMgr.OnResponseCallback {
    private static final String TAG = "PreviewPresenter";
    ClientSDK sdk;
    Context mContext;
    XkApplication app;
    String targetId;
    Player player; 
    String remark;
    /**
     * Current stream parameters. The stream callbacks overwrite url, videoIndex, width and height,
     * and restartPlayer, updateVideoRotation and showTorchStatus read them.
     */
    StreamInfo info = new StreamInfo();
    IPCam mIPCam;
    ClientSessionMgr monitorMgr;
    PreviewContract.View mView;
    /**
     * Only meaningful while the back camera is active; switchCamera clears it.
     */
    boolean isTorchOn = false; 
    /**
     * The user's mute choice, which the delayed volume restore in stopSpeaking also checks.
     */
    boolean isMute = false;
    /**
     * Zoom percentage that zoomin and zoomout keep between 0 and 100 in steps of 20; switchCamera
     * resets it to 0.
     */
    int zoomper = 0;
    /**
     * Set by doStop and by stream failure, cleared by continueStart and the reconnect paths in
     * onResult; while true, most controls show the camera as offline instead of acting.
     */
    boolean isStop = false;
    private boolean isTalking = false;
    private boolean isStarted = false;  // Track if preview is started to prevent duplicate calls
    /**
     * True while push-to-talk is held, so the delayed volume restore in stopSpeaking does not
     * unmute the player if the user pressed again within the delay.
     */
    private boolean isPressed = false;
    /**
     * Starts true, so an online report for the device in onResult only restarts the preview after
     * an offline report has cleared it.
     */
    private boolean isOnline = true; // Track if device is online
    private boolean hasRedirectedToVip = false; // Track if we've already redirected to VIP to prevent duplicates
    private String currentResolution = "sd"; // Track current resolution
    /**
     * User-chosen rotation (0, 90 or 270 via rotateVideo), saved per device; updateVideoRotation
     * adds a camera-dependent offset before passing it to the player.
     */
    private int currentRotation = 0; // Track video rotation in degrees
    private boolean isRecording = false; // Track recording state
    private long recordingStartTime = 0; // Recording start time in milliseconds
    private String currentRecordingPath = null; // Current recording file path
    private Timer recordingTimer = null; // Timer for recording duration
    private SharedPreferences settings; // Settings for saving rotation angle
    private static final String PREFS_NAME = "CameraSettings";
    /**
     * Joined with targetId so each device keeps its own saved rotation, e.g. "rotation_" + "cam1".
     */
    private static final String KEY_ROTATION_PREFIX = "rotation_";

    /**
     * Settings are loaded before the player is created, so the first updateVideoRotation after a
     * stream starts already uses the saved angle for this device.
     */
    public PreviewPresenter(Context context, PreviewContract.View view, String targetId, String remark) {
        mContext = context;
        // The SDK comes from the same session singleton as monitorMgr, so the revision callback
        // set below replaces any callback the SDK already held; destroy sets it back to null.
        this.sdk = ClientSessionMgr.getInstance(context).getClientSDK();
        this.app = (XkApplication) context.getApplicationContext();
        monitorMgr = ClientSessionMgr.getInstance(mContext);
        monitorMgr.addListener(this);
        this.mView = view;
        this.targetId = targetId;
        this.remark = remark;

        // Initialize settings and load saved rotation angle
        this.settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        loadRotationSetting();

        player = new Player();
        // Player events only drive the loading indicator and the online badge; the disconnect
        // event is logged and changes no state.
        player.setListener(new Player.Listener() {
            @Override
            public void onEvent(int playerEvent, int event, int arg) {
                if (playerEvent == Protocol.RC_PLAYER_MSG_PREPARE_SUCCESS) { // prepare success
                    Log.d(TAG, "player prepare success");
                } else if (playerEvent == Protocol.RC_PLAYER_MSG_PREPARE_FAILED) { // prepare failed
                    Log.e(TAG, "player prepare failed");
                    mView.hideLoading();
                } else if (playerEvent == Protocol.RC_PLAYER_MSG_RENDERING_START) { // rendering start
                    Log.d(TAG, "player rendering start");
                    mView.hideLoading();
                    mView.showCameraOnline();
                } else if (playerEvent == Protocol.RC_PLAYER_MSG_DISCONNECT) { // disconnect
                    Log.d(TAG, "Protocol.RC_PLAYER_MSG_DISCONNECT event = " + playerEvent);
                } else if (playerEvent == Protocol.RC_PLAYER_MSG_RECONNECTING) { // buffering state
                    // While reconnecting, event 0 shows the loading indicator and any other value
                    // hides it.
                    if (event == 0) {
                        mView.showLoading();
                    } else {
                        mView.hideLoading();
                    }
                }

                Log.d(TAG, "player event = " + playerEvent);
            }
        });

        // Set up stream revision callback to handle resolution changes initiated by client
        sdk.setStreamRevisionCallback(new ClientSDK.StreamRevisionCallback() {
            @Override
            public void onStreamSettingsChanged(String deviceId, int videoIndex, String resolution, String url, String videoUrl) {
                // Only handle notifications for our target device
                if (!targetId.equals(deviceId)) {
                    return;
                }
                
                // A late notification after a stop must not restart the player that doStop has
                // reset.
                if (isStop) {
                    // If stopped, ignore notification
                    return;
                }
                
                Log.d(TAG, "Received stream settings change: video=" + videoIndex + ", resolution=" + resolution + ", from client=" + videoUrl);
                
                // Update current state holders
                currentResolution = resolution;
                info.videoIndex = videoIndex;
                info.url = url;
                // Update width/height based on resolution string
                updateResolutionDimensions(resolution);
                
                // Restart player with the new stream info
                restartPlayer();
                
                // Displayed in upper case, e.g. "hd" is shown as "HD".
                mView.showResolution(resolution.toUpperCase());
                // Update torch status based on camera that client switched to
                showTorchStatus();
            }
        });
    }

    /**
     * Load saved rotation angle for current device from settings
     */
    private void loadRotationSetting() {
        // Reads the per-device key; a device with no saved value starts at rotation 0.
        String key = KEY_ROTATION_PREFIX + targetId;
        currentRotation = settings.getInt(key, 0);
        Log.d(TAG, "Loaded rotation setting for device " + targetId + ": " + currentRotation);
    }

    /**
     * Save current rotation angle for current device to settings
     */
    private void saveRotationSetting() {
        String key = KEY_ROTATION_PREFIX + targetId;
        // apply() writes the preference in the background, so the calling thread is not blocked.
        settings.edit().putInt(key, currentRotation).apply();
        Log.d(TAG, "Saved rotation setting for device " + targetId + ": " + currentRotation);
    }

    /**
     * Update resolution dimensions based on resolution string
     * @param resolution The resolution string (sd, hd, fhd)
     */
    private void updateResolutionDimensions(String resolution) {
        // Lower-cased first, so "HD" and "hd" match the same case; only width and height change,
        // and fps and bitrate keep their values.
        switch (resolution.toLowerCase()) {
            case "sd":
                info.width = 720;
                info.height = 480;
                break;
            case "hd":
                info.width = 1280;
                info.height = 720;
                break;
            case "fhd":
                info.width = 1920;
                info.height = 1080;
                break;
            // Any unrecognised string falls back to 720x480, the same as "sd".
            default:
                // Default to SD if unknown resolution
                info.width = 720;
                info.height = 480;
                break;
        }
    }

    /**
     * Restart player with new stream configuration
     */
    private void restartPlayer() {
        // The player is reset before the new data source is set, so the same instance can be
        // reused for every revision instead of being recreated.
        if (player != null) {
            player.reset();
            player.setDataSource(info.url);
            int ret = player.prepare();
            Log.d(TAG, "prepare ret = " + ret);
            // A prepare result of -1 counts as failure: loading is hidden, doStop(false) also asks
            // the SDK to stop the stream, and a network error message is shown. Any other value is
            // treated as success.
            if (ret == -1) {
                Log.e(TAG, "Player prepare failed with error code -1");
                mView.hideLoading();
                doStop(false);
                mView.showCenterError("当前网络异常，请稍后再试");
            } else {
                // Rotation is applied only after start, once the player has been prepared with the
                // new source.
                player.start();
                // Apply rotation after player starts
                updateVideoRotation();
            }
        }
    }

    /**
     * Update video rotation based on current rotation angle
     */
    private void updateVideoRotation() {
        // The player angle is the user angle plus a camera offset: 270 for the front camera, 90
        // for any other index, mod 360. For example, user 90 gives (90+270)%360 = 0 on the front
        // camera and (90+90)%360 = 180 on the back.
        int videoRotation = 0;
        if (info.videoIndex == Protocol.RC_VIDEO_INDEX_CAM_FRONT) {  // Front camera
            videoRotation = (currentRotation + 270) % 360;
        }
        else{
            videoRotation = (currentRotation + 90) % 360;
        } 
        player.setVideoRotation(videoRotation);
        
        // Notify view to update rotation status
        if (mView != null) {
            // The view receives the user angle, not the offset angle sent to the player.
            mView.updateRotationStatus(currentRotation);
        }
    }

    @Override
    public void rotateVideo() {
        // Rotation cannot be changed while stopped, so no preference is written then.
        if (isStop) {
            mView.showCameraOffline();
            return;
        }
        
        // Increment rotation by 90 degrees
        currentRotation = (currentRotation + 90) % 360;

        if(currentRotation == 180){
            currentRotation = 270;
        }
        
        // Update video rotation immediately
        updateVideoRotation();
        
        // Save rotation setting for current device
        saveRotationSetting();
        
        // Reset TextureView scale mode after rotation
        mView.resetTextureViewScale();
    }

    @Override
    public int getCurrentRotation() {
        return currentRotation;
    }

    @Override
    public void setVideoRotation(int rotationAngle) {
        // Stores the angle exactly as given, with no 180 skip and no save to preferences; only the
        // player value is reduced mod 360, e.g. 450 on the back camera gives (450+90)%360 = 180.
        currentRotation = rotationAngle;
        updateVideoRotation();
    }

    @Override
    public boolean isOnline() {
        return isOnline;
    }

    @Override
    public void start() {
        Log.d(TAG, "start isReadyBack false");
        
        // Check if already started to prevent duplicate calls
        if (isStarted && !isStop) {
            Log.d(TAG, "Preview already started, skipping duplicate start");
            return;
        }
        
        // Check membership status before starting preview
        MembershipInfo membershipInfo = monitorMgr.getMembershipInfo();
        // A null membership is allowed through; only a non-null membership that is not valid
        // blocks the preview.
        if (membershipInfo != null && !membershipInfo.isValid()) {
            Log.d(TAG, "Membership expired, stopping preview");
            mView.hideLoading();
            mView.showCenterError("会员已过期，请续费后继续使用");
            // Redirect to VIP activity only if we haven't already redirected
            if (!hasRedirectedToVip) {
                hasRedirectedToVip = true;
                openVIPActivity();
            }
            return;
        }
        
        continueStart();
    }
    
    /**
     * Opens VIP activity for membership renewal
     */
    private void openVIPActivity() {
        if (mContext == null) {
            return;
        }
        Intent intent = new Intent(mContext, VIPActivity.class);
        // NEW_TASK is needed because mContext may not be an Activity, and Android requires this
        // flag to start an activity from a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }
    
    private void continueStart() {
        // Each start resets the request to fixed defaults: front camera, 720x480, 30 fps, audio
        // and video, and 5*1024*1024 = 5,242,880 bit/s. Earlier camera or resolution switches are
        // not carried over.
        info.url = "xx";
        info.fps = 30;
        info.width = 720;
        info.height = 480;
        info.mediaType = Protocol.MEDIA_TYPE_VIDEO_AUDIO;
        info.bitrate = 5 * 1024 * 1024;
        info.videoIndex = Protocol.RC_VIDEO_INDEX_CAM_FRONT;

        mView.showLoading();

        StreamCommand command = new StreamCommand();
        command.setFps(info.fps);
        command.setWidth(info.width);
        command.setHeight(info.height);
        command.setBitrate(info.bitrate);
        command.setVideoIndex(info.videoIndex);
        command.setMediaType(info.mediaType);
        
        // The flags are set before the asynchronous request, so a second start() while waiting for
        // the reply is skipped by the duplicate check.
        isStop = false;
        isStarted = true;

        // The reply may carry a different camera index and resolution than requested; these
        // replace the defaults in info before the player is prepared.
        sdk.startStream(targetId, command, new ClientSDK.StreamCallback() {
            @Override
            public void onStreamStarted(String url, boolean isNewStream, int videoIndex, String resolution) {
                info.url = url;
                info.videoIndex = videoIndex;
                currentResolution = resolution;
                // Update width/height based on resolution
                updateResolutionDimensions(resolution);
                Log.d(TAG, "videoIndex = " + videoIndex + ", resolution = " + resolution);
                
                player.setDataSource(info.url);
                int ret = player.prepare();
                Log.d(TAG, "prepare ret = " + ret);
                // Same -1 rule as restartPlayer. doStop(false) then sends stopStream so the device
                // does not keep streaming to a player that failed.
                if (ret == -1) {
                    Log.e(TAG, "Player prepare failed with error code -1");
                    if (mView != null) {
                        mView.hideLoading();
                        mView.showCenterError("当前网络异常，请稍后再试");
                    }
                    doStop(false); // stop preview if player prepare failed
                } else {
                    player.start();
                    // Apply rotation after player starts
                    updateVideoRotation();
                }
            }

            @Override
            public void onStreamFailed(String errorMessage) {
                Log.e(TAG, "Stream failed ");
                if (mView != null) {
                    // Check network connectivity to determine appropriate error message
                    if (!sdk.isConnected()) {
                        mView.showCenterError("当前网络异常，请稍后再试");
                    } else {
                        mView.showCameraOffline();
                    }
                    mView.hideLoading();
                }
                // Clearing isStarted lets the next start() retry instead of being treated as a
                // duplicate.
                isStop = true;
                isStarted = false;
            }

            @Override
            public void onStreamRevised(String url, int videoIndex, String resolution, String message) {
                // Handle stream revision
                if (url != null) {
                    info.url = url;
                    info.videoIndex = videoIndex;
                    currentResolution = resolution;
                    // Update width/height based on resolution
                    updateResolutionDimensions(resolution);
                    restartPlayer();
                    mView.showResolution(resolution.toUpperCase());
                    // Update torch status based on current camera
                    showTorchStatus();
                    if (message != null) {
                        Log.d(TAG, "Stream revised: " + message);
                    }
                }
            }

            @Override
            public void onStreamStopped() {
                // Stream stopped successfully - no additional action needed
            }
        });
        // Runs right after the request is sent, so the torch controls first reflect the default
        // front camera (unsupported) until a reply changes videoIndex.
        showTorchStatus();
        // Initialize mute status display
        mView.showMuteStatus(isMute);
    }

 
    private void showTorchStatus() {
        // Show torch status based on current camera
        if (info.videoIndex == Protocol.RC_VIDEO_INDEX_CAM_FRONT) { // Front camera
            mView.showTorchStatus(false, false); // Torch not supported for front camera
        } else if (info.videoIndex == Protocol.RC_VIDEO_INDEX_CAM_BACK) { // Rear camera
            mView.showTorchStatus(true, isTorchOn); // Torch supported for rear camera
        }
    }

    public void doStop(boolean isDeviceOffline) {
        Log.d(TAG,"stop isDeviceOffline="+isDeviceOffline);
        // Repeated calls are no-ops, so doStop can be reached from several paths (prepare failure,
        // offline, network error, destroy) without sending stopStream twice.
        if(isStop)
        {
            Log.d(TAG,"already stoped!");
            return;
        }

        isStop = true;
        isStarted = false;
        mView.hideLoading();
        // When the device is reported offline, no stop request is sent to the SDK; only local
        // state, recording and the player are cleared.
        if(isDeviceOffline == false) {
            sdk.stopStream(targetId, new ClientSDK.StreamCallback() {
                @Override
                public void onStreamStarted(String url, boolean isNewStream, int videoIndex, String resolution) {
                    // Not used for stop operation
                }

                @Override
                public void onStreamFailed(String errorMessage) {
                    Log.e(TAG, "Failed to stop stream: " + errorMessage);
                    
                }

                @Override
                public void onStreamRevised(String url, int videoIndex, String resolution, String message) {
                    // Not used for stop operation
                }

                @Override
                public void onStreamStopped() {
                    Log.d(TAG, "Stream stopped successfully");
                }
            });
        }
        // Stop recording if active
        stopRecording();
        // The player is reset, not released, so a later start can reuse it; only destroy releases
        // it.
        player.reset();

    }
    

    @Override
    public void stop() {
        doStop(false);
    }

    @Override
    public void switchCamera() {
        if (isStop) {
            mView.showCameraOffline();
            return;
        }
        // Zoom and rotation go back to 0, and the reset rotation is saved, so the new camera
        // starts unrotated and unzoomed.
        zoomper = 0;
        currentRotation = 0; // Reset rotation when switching camera
        
        // Save reset rotation setting for current device
        saveRotationSetting();

        mView.showLoading();

        // Calculate the next camera index
        int newVideoIndex = info.videoIndex == Protocol.RC_VIDEO_INDEX_CAM_FRONT ? Protocol.RC_VIDEO_INDEX_CAM_BACK : Protocol.RC_VIDEO_INDEX_CAM_FRONT;

        // Send reviseStream command to switch camera
        sdk.reviseStream(targetId, newVideoIndex, currentResolution, new ClientSDK.StreamCallback() {
            @Override
            public void onStreamStarted(String url, boolean isNewStream, int videoIndex, String resolution) {
                // Not used for revise operation
            }

            @Override
            public void onStreamFailed(String errorMessage) {
                Log.e(TAG, "Camera switch failed: " + errorMessage);
                mView.hideLoading();
            }

            @Override
            public void onStreamRevised(String url, int videoIndex, String resolution, String message) {
                // Handle the revised stream
                if (url != null) {
                    info.url = url;
                    // videoIndex is updated before restartPlayer, so the rotation offset for the
                    // new camera is applied.
                    info.videoIndex = videoIndex;
 
                    // Update player with new stream
                    restartPlayer();

                    // The torch is turned off in the UI after every switch; showTorchStatus then
                    // hides it for the front camera or shows it off for the back.
                    isTorchOn = false;
                    showTorchStatus();
                    
                    mView.resetTextureViewScale();
                    mView.hideLoading();
                    Log.d(TAG, "Camera switched successfully via reviseStream");
                }
            }

            @Override
            public void onStreamStopped() {
                // Not used for revise operation
            }
        });
    }

    @Override
    public void switchResolution(String newResolution) {
        if (isStop) {
            mView.showCameraOffline();
            return;
        }

        // Don't do anything if already at the desired resolution
        if (currentResolution.equalsIgnoreCase(newResolution)) {
            Log.d(TAG, "Already at resolution " + newResolution + ", no need to switch");
            return;
        }

        mView.showLoading();

        // Send reviseStream command with the new resolution
        sdk.reviseStream(targetId, info.videoIndex, newResolution.toLowerCase(), new ClientSDK.StreamCallback() {
            @Override
            public void onStreamStarted(String url, boolean isNewStream, int videoIndex, String resolution) {
                // Not used for revise operation
            }

            @Override
            public void onStreamFailed(String errorMessage) {
                Log.e(TAG, "Resolution switch failed: " + errorMessage);
                mView.hideLoading();
            }

            @Override
            public void onStreamRevised(String url, int videoIndex, String resolution, String message) {
                // Handle the revised stream
                if (url != null) {
                    // The videoIndex from the reply is not stored here, so the camera offset used
                    // for rotation is unchanged.
                    info.url = url;
                    currentResolution = resolution;
                    // Update width/height based on new resolution
                    updateResolutionDimensions(resolution);
                    
                    // Update player with new stream
                    restartPlayer();
                    
                    mView.showResolution(resolution.toUpperCase());
                    mView.hideLoading();
                    Log.d(TAG, "Resolution switched to " + resolution + " successfully");
                }
            }

            @Override
            public void onStreamStopped() {
                // Not used for revise operation
            }
        });
    }

    @Override
    public void mute() {
        if (isStop) {
            mView.showCameraOffline();
            return;
        }
        // Toggles between volume 0 and 100; there is no other volume level.
        isMute = !isMute;
        if (isMute) {
            player.setVolume(0);
        } else {
            player.setVolume(100);

        }
        mView.showMuteStatus(isMute);
    }

    @Override
    public void setDisplay(Surface surface) {
        // The player exists from construction, so the surface can be attached before or after the
        // stream starts.
        if (player != null) {
            player.setDisplay(surface);
        }
    }

    @Override
    public void switchTorch() {
        if (isStop) {
            mView.showCameraOffline();
            return;
        }
        
        // Don't allow torch control when front camera is active (no torch support)
        if (info.videoIndex == Protocol.RC_VIDEO_INDEX_CAM_FRONT) {
            return;
        }
        
        // Toggle torch state for UI feedback
        isTorchOn = !isTorchOn;
        showTorchStatus();
        
        // Send flash control command
        try {
            JSONObject flashCommand = new JSONObject();
            // Command shape: {"cmd":"flash","subcmd":"on" or "off","payload":""}.
            flashCommand.put("cmd", "flash");
            flashCommand.put("subcmd", isTorchOn ? "on" : "off");
            flashCommand.put("payload", "");
            
            sdk.sendControlCommand(targetId, flashCommand, new ClientSDK.ControlCallback() {
                @Override
                public void onControlSuccess() {
                    Log.d(TAG, "Torch control success");
                }

                @Override
                public void onControlFailed(String errorMessage) {
                    Log.e(TAG, "Torch control failed: " + errorMessage);
                }
            });
            
        } catch (JSONException e) {
            Log.e(TAG, "Error creating torch command JSON", e);
        }
    }

    /**
     * Sets the zoom ratio for the camera
     * @param zoomRatio The zoom level in percent, sent to the camera as a fraction
     */
    @Override
    public void setZoomRatio(int zoomRatio) {
        // There is no isStop check here; zoomin and zoomout perform it before calling this method.
        try {
            JSONObject zoomCommand = new JSONObject();
            zoomCommand.put("cmd", "zoom");
            zoomCommand.put("subcmd", "set");
            // The percentage is sent as a fraction, e.g. 60 becomes 0.6f and 100 becomes 1.0f.
            zoomCommand.put("payload", zoomRatio /100.0f ); // percent as fraction
            
            sdk.sendControlCommand(targetId, zoomCommand, new ClientSDK.ControlCallback() {
                @Override
                public void onControlSuccess() {
                    Log.d(TAG, "Zoom control success");
                }

                @Override
                public void onControlFailed(String errorMessage) {
                    Log.e(TAG, "Zoom control failed: " + errorMessage);
                }
            });
            
        } catch (JSONException e) {
            Log.e(TAG, "Error creating zoom command JSON", e);
        }
    }
    
    @Override
    public void zoomin() {

        if (isStop) {
            mView.showCameraOffline();
            return;
        }
        // Steps up by 20 and stops at 100, so repeated presses send 0.2, 0.4, … 1.0, then 1.0
        // again.
        zoomper+=20;
        if(zoomper>100)
            zoomper = 100;
        setZoomRatio(zoomper);
    }

    @Override
    public void zoomout() {
        if (isStop) {
            mView.showCameraOffline();
            return;
        }
        // Steps down by 20 and stops at 0, so the command is sent even when the value is already
        // 0.
        zoomper-=20;
        if(zoomper<0)
            zoomper = 0;
        setZoomRatio(zoomper);
    }

    @Override
    public void onResult(int event, int code, int requestId, Object payload) {
        if (event == ClientSessionMgr.EVENT_CAMERA_LIST && code == ClientSessionMgr.RESPONSE_STATUS_SUCCESS) { // device list changed
            if (payload instanceof List) {
                // The payload is an untyped list; each element is cast to DeviceInfo.
                Iterator iterator = ((List) payload).iterator();
                while (iterator.hasNext()) {
                    DeviceInfo device = (DeviceInfo) iterator.next();
                    // Check if this is the device we're currently monitoring
                    if (device.getDeviceId().equals(targetId)) {
                        // If device is offline, stop the preview
                        if (!device.isOnline()) {
                            // Going offline stops talk without an SDK request (isAppBack true) and
                            // calls doStop(true), which also skips stopStream, since the device is
                            // reported unreachable.
                            isOnline = false;
                            Log.d(TAG, "device offline");
                            if (isTalking) {
                                doStopTalk(true);
                            }
                            mView.showCameraOffline();
                            doStop(true);
                            break;
                        }
                        Log.d(TAG, "device online isStop:"+isStop );

                        // Online reports in the background are ignored before isOnline is set, so
                        // a later report in the foreground still sees the offline→online change
                        // and restarts.
                        if(!mView.isActivityInForeground()) {
                            Log.d(TAG,"app is backgraound ignore online");
                            return;
                        }

                        // Check if device was already online to prevent duplicate auto-play
                        if (isOnline) {
                            Log.d(TAG, "device online already");
                            break;
                        }
                        isOnline = true;
                        // After doStop, isStarted is false, so start() passes its duplicate check
                        // and runs the membership check and a new stream request.
                        if(isStop) {
                            isStop = false;
                            start();
                        }
                        break;
                    }
                }
            }
        } else if (event == ClientSessionMgr.EVENT_NETWORK_CONNECT) { // network connect
            Log.d(TAG,"ClientSessionMgr.EVENT_NETWORK_CONNECT");
            
            if(!mView.isActivityInForeground()) {
                Log.d(TAG,"app is backgraound ignore online");
                return;
            }
            // Clearing isStop here means start() still skips when isStarted is true, so a
            // reconnect only restarts a preview that has been stopped.
            isStop = false;
            start();
        } else if (event == ClientSessionMgr.EVENT_NETWORK_DISCONNECT) { // network disconnect
            // A disconnect is only logged; stopping is left to the error event or the device list.
            Log.d(TAG,"ClientSessionMgr.EVENT_NETWORK_DISCONNECT");
        } else if (event == ClientSessionMgr.EVENT_NETWORK_ERROR) { // network error
            Log.d(TAG,"ClientSessionMgr.EVENT_NETWORK_ERROR");
            // On a network error, talk is stopped with an SDK request (stopTalk passes false),
            // then the preview is stopped through stop(), which also sends stopStream.
            if (isTalking) {
                stopTalk();
            }
            mView.showCameraOffline();
            stop();
        }
    }
    
    /**
     * Releases resources and removes listeners
     */
    @Override
    public void destroy() {
        Log.d(TAG,"presenter destroy");
        
        // Stop recording if active
        if (isRecording) {
            stopRecording();
        }
        
        // Only stop if it was not already stopped
        if (!isStop) {
            saveRotationSetting();
            stop(); // This will stop both stream and recording
        }

        // Remove current presenter as response callback
        monitorMgr.removeListener(this);
        // The session's SDK outlives this screen; its revision callback would keep this presenter.
        sdk.setStreamRevisionCallback(null);

        // Release the current presenter's IPCam instance
        if (mIPCam != null) {
            // Releases the talk instance created lazily by doStartTalk.
            mIPCam.release();
            mIPCam = null;
        }
        
        // Clear references that might hold memory
        mView = null;
        // Released last, after stop has reset it; the presenter must not be used after this.
        player.release();
    }

    @Override
    public void startTalk() {
        // isTalking becomes true only in onTalkStarted, so this check stops repeats after talk has
        // actually begun.
        if (isTalking) {
            return;
        }
        
        mView.showLoading();
        sdk.startTalk(targetId, new ClientSDK.TalkCallback() {
            @Override
            public void onTalkStarted(String talkUrl) {
                mView.hideLoading();
                // On success the UI is updated first, then doStartTalk opens the outgoing audio
                // stream on the returned URL.
                isTalking = true;
                mView.updateTalkStatus(true);
                // Start native library for talk
                doStartTalk(talkUrl);
                Log.d(TAG, "Talk started with URL");
            }
            
            @Override
            public void onTalkStopped() {
                mView.hideLoading();
                isTalking = false;
                mView.updateTalkStatus(false);
            }
            
            @Override
            public void onTalkFailed(String errorMessage) {
                mView.hideLoading();
                mView.showError("对讲失败: " + errorMessage);
            }
        });
    }

    void doStartTalk(String talkUrl) {
        try {
            // Created once and reused for later talk sessions; doStopTalk only stops its stream,
            // and destroy releases it.
            if (mIPCam == null) {
                mIPCam = new IPCam();
            }
            int result = mIPCam.startStream(talkUrl,0,0,0,2,false,1);
            if (result == 0) {
                Log.d(TAG, "Started speaking to camera successfully");
                // Outgoing audio starts muted; startSpeaking unmutes it while the button is held,
                // and stopSpeaking mutes it again.
                mIPCam.muteAudio();
            } else {
                Log.e(TAG, "Failed to start speaking: error code " + result);
                mView.showError("无法开始对讲: 错误码 " + result);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to start speaking: " + e.getMessage(), e);
            mView.showError("无法开始对讲: " + e.getMessage());
        }
    }

    /**
     * isAppBack true skips the SDK stopTalk request; onResult uses this when the device is
     * offline.
     */
    public void doStopTalk(boolean isAppBack) {
        if (!isTalking) {
            return;
        }
        
        // Stop speaking first if currently speaking
        stopSpeaking();
        mView.showLoading();
        if(!isAppBack) {
            // All callbacks are empty, so local state below is cleared at once without waiting for
            // the SDK reply.
            sdk.stopTalk(targetId, new ClientSDK.TalkCallback() {
                @Override
                public void onTalkStarted(String talkUrl) {
                }

                @Override
                public void onTalkStopped() {
                }

                @Override
                public void onTalkFailed(String errorMessage) {
                }
            });
        }
        mView.hideLoading();
        isTalking = false;
        mView.updateTalkStatus(false);

        try {
            // Reset the state when stopping talk
            if (mIPCam != null) {
                // Stops the outgoing stream but keeps the instance for the next talk.
                mIPCam.stopStream();
                Log.d(TAG, "Stopped speaking to camera");
            }
            
        } catch (Exception e) {
            Log.e(TAG, "Failed to stop speaking: " + e.getMessage(), e);
        }
    }

    @Override
    public void stopTalk() {
         doStopTalk(false);
    }

    @Override
    public void startSpeaking() {
        if (!isTalking) {
            return;
        }
        
        try {
            // While speaking, the outgoing audio is unmuted and the player is silenced so the
            // device's own audio is not heard; nothing changes if no talk instance exists.
            if (mIPCam != null) {
                mIPCam.unmuteAudio();
                player.setVolume(0);
                Log.d(TAG, "Started speaking (unmuted IPCam, muted Player)");
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to unmute for speaking: " + e.getMessage(), e);
            mView.showError("无法开始说话: " + e.getMessage());
        }
        // Set even if unmuting failed, so the delayed restore in stopSpeaking stays blocked until
        // the button is released.
        isPressed = true;
        
    }

    @Override
    public void stopSpeaking() {
        if (!isTalking) {
            return;
        }

        isPressed = false;
         if (mIPCam != null) {
            // The outgoing audio is muted at once, while the player volume comes back only after
            // the delay below.
            mIPCam.muteAudio();
        }
        //delay 1500ms
        try {
            
            if (mIPCam != null) {
                // Use a handler to post delayed action to unmute player volume
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if(isMute==false &&isPressed == false)
                                player.setVolume(100);
                            Log.d(TAG, "Stopped speaking (muted IPCam, restored Player volume)");
                        } catch (Exception e) {
                            Log.e(TAG, "Failed to mute after speaking: " + e.getMessage(), e);
                        }
                    }
                }, 1500);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to setup delayed mute after speaking: " + e.getMessage(), e);
        }


    }

    @Override
    public String getCurrentResolution() {
        return currentResolution;
    }

    @Override
    public boolean captureScreenshot(String filePath) {
        // When stopped, the camera is shown offline and no capture is attempted.
        if (isStop || player == null) {
            mView.showCameraOffline();
            return false;
        }
        
        try {
            int result = player.captureScreenshot(filePath);
            // A result of 0 means success; any other code or an exception returns false.
            if (result == 0) {
                Log.d(TAG, "Screenshot saved successfully to: " + filePath);
                return true;
            } else {
                Log.e(TAG, "Failed to capture screenshot: error code " + result);
                return false;
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception when capturing screenshot: " + e.getMessage(), e);
            return false;
        }
    }

    @Override
    public void toggleRecording() {
        // Recording can only start or stop while the preview is running; doStop stops it
        // separately.
        if (isStop) {
            mView.showCameraOffline();
            return;
        }
        
        if (isRecording) {
            stopRecording();
        } else {
            startRecording();
        }
    }

    /**
     * Start video recording to file
     */
    private void startRecording() {
        if (isRecording || player == null) {
            return;
        }
        
        // Create file path for recording
        currentRecordingPath = VideoUtil.createVideoFilePath(mContext,remark);
        if (currentRecordingPath == null) {
            Log.e(TAG, "Failed to create video file path");
            mView.showError("无法创建录像文件");
            return;
        }
        
        // Start recording using player
        int result = player.startRecord(currentRecordingPath);
        // State and timer change only when startRecord returns 0; on failure the path is cleared
        // so stopRecording has nothing to scan.
        if (result == 0) {
            isRecording = true;
            recordingStartTime = System.currentTimeMillis();
            mView.updateRecordingStatus(true);
            
            // Start timer to update recording duration
            startRecordingTimer();
            
            Log.d(TAG, "Recording started: " + currentRecordingPath);
        } else {
            Log.e(TAG, "Failed to start recording: error code " + result);
            mView.showError("录像启动失败: 错误码 " + result);
            currentRecordingPath = null;
        }
    }

    /**
     * Stop video recording
     */
    private void stopRecording() {
        if (!isRecording || player == null) {
            return;
        }
        
        // Stop recording
        player.stopRecord();
        isRecording = false;
        
        // Stop timer
        stopRecordingTimer();
        
        // Notify view
        mView.updateRecordingStatus(false);
        
        if (currentRecordingPath != null) {
            // Scan the recorded file so it appears in gallery
            VideoUtil.scanVideoFile(mContext, currentRecordingPath);
            mView.showRecordingComplete(currentRecordingPath);
            Log.d(TAG, "Recording stopped: " + currentRecordingPath);
        }
        
        // Clearing the start time makes getRecordingDuration return 0 until the next recording.
        currentRecordingPath = null;
        recordingStartTime = 0;
    }

    /**
     * Start timer to update recording duration
     */
    private void startRecordingTimer() {
        // Any earlier timer is cancelled so only one timer updates the duration.
        if (recordingTimer != null) {
            recordingTimer.cancel();
        }
        
        recordingTimer = new Timer();
        // java.util.Timer runs the task on its own background thread; the first tick is 1 s after
        // start, then one tick per second.
        recordingTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Checked on each tick because stopRecording or destroy may run between ticks.
                if (isRecording && mView != null) {
                    long duration = getRecordingDuration();
                    mView.updateRecordingDuration(duration);
                }
            }
        }, 1000, 1000); // Update every second
    }

    /**
     * Stop recording timer
     */
    private void stopRecordingTimer() {
        if (recordingTimer != null) {
            recordingTimer.cancel();
            recordingTimer = null;
        }
    }

    @Override
    public boolean isRecording() {
        return isRecording;
    }

    @Override
    public long getRecordingDuration() {
        // Returns 0 when not recording or before a start time is set.
        if (!isRecording || recordingStartTime == 0) {
            return 0;
        }
        // Whole seconds, truncated: 2,999 ms elapsed gives 2.
        return (System.currentTimeMillis() - recordingStartTime) / 1000; // Return seconds
    }
}
