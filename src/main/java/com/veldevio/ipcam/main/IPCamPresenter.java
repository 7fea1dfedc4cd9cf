/*
 * Acts as the presenter behind an IP camera screen, tying a native camera/encoder (IPCam), a
 * remote device channel (DeviceSDK), persisted settings (ConfigManager), baby-cry detection, a
 * gravity sensor and local recording storage into one object that receives all of their callbacks.
 * The constructor builds and wires everything, opens a local preview and logs the device in;
 * remote commands then drive talk audio, torch, zoom, screen state and network streams. The flags
 * isStreaming and isRecording decide which IPCam stream type is restarted on each transition:
 * preview when both are false, network, network plus record, or record only. IPCam allows one
 * active stream, so every transition stops the current stream before starting the next. release()
 * tears the pieces down in an order where later steps still use the view and camera, and only then
 * clears the view and context.
 */
package com.veldevio.ipcam.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import com.google.gson.Gson;
import com.huawei.agconnect.auth.AGConnectAuth;
import com.huawei.agconnect.auth.AGConnectUser;
import com.veldevio.ipcam.R;
import com.veldevio.ipcam.XkApplication;
import com.veldevio.ipcam.camera2.CameraZoomUtil;
import com.veldevio.ipcam.sdk.IPCam;
import com.veldevio.ipcam.sdk.IPCameraSDK;
import com.veldevio.ipcam.sdk.Player;
import com.veldevio.ipcam.sdk.babycry.BabyCryDetector;
import com.veldevio.ipcam.sdk.babycry.BabyCryListener;
import com.veldevio.ipcam.sdk.babycry.BabyCrySDK;
import com.veldevio.ipcam.sdk.cloud.AGCStorageManager;
import com.veldevio.ipcam.sdk.cloud.StorageUploadCallback;
import com.veldevio.ipcam.sdk.device.ConfigManager;
import com.veldevio.ipcam.sdk.device.DeviceSDK;
import com.veldevio.ipcam.sdk.model.DeviceConfig;
import com.veldevio.ipcam.sdk.model.DeviceInfo;
import com.veldevio.ipcam.sdk.model.StreamInfo;
import com.veldevio.ipcam.sdk.model.ZoomInfo;
import com.veldevio.ipcam.util.CodecUtils;
import com.veldevio.ipcam.util.DeviceIdUtils;
import com.veldevio.ipcam.util.MediaStoreUtils;
import com.veldevio.ipcam.util.PermissionUtils;
import com.veldevio.ipcam.util.RecordingManager;
import com.veldevio.ipcam.util.Util;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One presenter instance is registered as the IPCam listener, the device SDK talk and stream
 * handler, the gravity sensor listener and the cry detector listener, so every one of those
 * callbacks reads and writes the same state fields declared below.
 */
public class IPCamPresenter implements IPCamContract.Presenter, IPCam.Listener, DeviceSDK.TalkCommandHandler,
        DeviceSDK.StreamCommandHandler, SensorEventListener, BabyCryListener {
    private static final String TAG = "IPCamPresenter";
    private static final String PREF_NAME = "IPCamPreferences";
    private static final String KEY_BINDING_URL = "binding_url";
    private static final String KEY_BINDING_CODE = "binding_code";
    private static final String KEY_BINDING_TIMESTAMP = "binding_timestamp";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which still fits in an int before being widened to
     * long, so a cached binding link stays valid for one day.
     */
    private static final long BINDING_URL_CACHE_DURATION = 24 * 60 * 60 * 1000;

    /**
     * Cleared to null by release(); asynchronous callbacks test it before touching the UI because
     * SDK and native threads can still call back afterwards.
     */
    IPCamContract.View mView;
    /**
     * Also cleared by release(); it is read for string resources, preferences, permission checks
     * and gallery work.
     */
    Context mCtx;

    IPCam mIPCam;

    private RecordingManager recordingManager;

    XkApplication app;

    private IPCameraSDK sdk;
    private DeviceSDK deviceSDK;
    private ConfigManager configManager;
    
    private SensorManager sensorManager;
    private Sensor gravitySensor;


    /**
     * Comes from DeviceIdUtils and is reused as the SDK identity, the folder segment of cloud
     * photo paths and zoomInfo.cameraID.
     */
    String deviceID;

    /**
     * mWidth and mHeight size the photos taken in takePhotoAndUpload; the preview and record
     * streams pass their own fixed 720x480 instead.
     */
    int mWidth = 720;
    int mHeight = 480;
    int mFps = 25;

    /**
     * Together with isRecording this selects the stream type: neither set means preview, streaming
     * only means STREAM_TYPE_NETWORK, both mean STREAM_TYPE_NETWORK_AND_RECORD, and recording only
     * means STREAM_TYPE_RECORD.
     */
    boolean isStreaming = false;
    boolean isRecording = false;
    
    /**
     * Set by onStartStream and edited by onReviseStream; it is not cleared when the stream stops,
     * and startRecording/stopRecording use it to restart the network stream with the same url,
     * size, camera and media type.
     */
    StreamInfo currentStreamInfo;

    String currentRecordingFilePath = null;

    /**
     * The ranges are filled in the constructor, and handleZoomCommand reads element [1] of each
     * range as that camera's maximum zoom ratio.
     */
    ZoomInfo zoomInfo = new ZoomInfo();

    // 时间戳水印配置
    IPCam.TimestampWatermarkConfig config = new IPCam.TimestampWatermarkConfig();

    /**
     * Created once in initTalkPlayer and reused across sessions; stopTalk resets it instead of
     * releasing it, so the next onStartTalk can set a new data source.
     */
    private Player mTalkPlayer;
    private boolean isTalking = false;
    private String currentTalkUrl = null;
    private String currentTalkFromUser = null;

    /**
     * Set to true before the login request completes so that a second login() call returns early;
     * it is cleared again on login failure and in doLogout.
     */
    private boolean isOnline = false;

    /**
     * True only after startDetection() reported success, so it can differ from the persisted
     * setting when starting failed.
     */
    private boolean isBabyCryDetectorRunning = false;

    private BabyCryDetector babyCryDetector;
    /**
     * Scores at or above this trigger a photo: 0.31 uploads when online, while 0.25 is only
     * ignored.
     */
    private static final float BABY_CRY_THRESHOLD = 0.3f;

    private boolean isLandscape = false;

    /**
     * These four values are the cases in onSensorChanged, updateTimestampWatermark and
     * getOrientationName; other values fall through the switches unchanged.
     */
    private static final int ORIENTATION_PORTRAIT_UP = 0;
    private static final int ORIENTATION_LANDSCAPE_RIGHT = 1;
    private static final int ORIENTATION_PORTRAIT_DOWN = 2;
    private static final int ORIENTATION_LANDSCAPE_LEFT = 3;
    
    private int currentOrientation = ORIENTATION_PORTRAIT_UP;
    
    /**
     * Evaluated once when the presenter is built and then passed to the color-format choice and to
     * every startStream call.
     */
    boolean isSupportH265 = Util.isH265EncodingSupported();

    /**
     * Separates an explicit logout from a dropped connection: onConnect logs in again only while
     * it is false, and doLogout shows SESSION_OFFLINE instead of SESSION_RECONNECTING when it is
     * true.
     */
    boolean isUserLogouted = false;

    /**
     * Changed in steps of 0.2 by MSG_SET_ZOOM events, independently of the ratio set by remote
     * zoom commands.
     */
    float mZoom = 1.0f;

    // 处理 IPCam 事件：4 切换摄像头，5 调整缩放
    Handler mHandler = new Handler(new Handler.Callback() {
        // Runs on the looper of the thread that created the presenter, so the view can be updated
        // here even though onEvent is invoked from other threads.
        @Override
        public boolean handleMessage(Message msg) {
            // 释放后native线程仍可能送来事件（如停止流的MSG_STOP），此时mView已清空
            if (mView == null) {
                return true;
            }
            int what = msg.what;
            int arg1 = msg.arg1;
            Log.d(TAG, "what = " + what + ",arg1=" + arg1 + ",arg2=" + msg.arg2);
            // A camera switch request is refused while a network stream runs, matching the guard
            // inside switchCamera itself.
            if (what == IPCam.MSG_SWITCH_CAMERA) {
                if (!isStreaming) {
                    switchCamera();
                } else {
                    mView.showMsg(mCtx.getString(R.string.streaming_switch_camera_tip));
                }
            } else if (what == IPCam.MSG_SET_ZOOM) {
                // arg1 == 1 zooms in and any other value zooms out; for example 1.0 becomes 1.2
                // after one zoom-in and 0.8 after one zoom-out.
                if (arg1 == 1) {
                    mZoom += 0.2f;
                } else {
                    mZoom -= 0.2f;
                }
                // Only the lower bound is clamped here; the upper end is passed to IPCam
                // unchanged.
                if (mZoom < 0.0f) {
                    mZoom = 0.0f;
                }
                Log.d(TAG, "zoom:" + mZoom);
                mIPCam.setZoomRatio(mZoom);
            }
            // Every event that reaches this point, including switch and zoom ones, is also
            // forwarded to the view with its code.
            mView.showInfo(null, what);
            return true;
        }
    });

    public final static int SESSION_OFFLINE = 0;
    public final static int SESSION_ONLINE = 1;
    public final static int SESSION_RECONNECTING = 2;

    static{
        // Runs once when the class is loaded, so the native library is in place before the
        // constructor creates IPCam.
        System.loadLibrary("ipcamera");
    }

    /**
     * Order matters: IPCam is configured before openPreview starts a stream, configManager must
     * exist before initBabyCryDetection, openPreview and showCameraInfo read it, and login() runs
     * last once every handler is registered.
     */
    public IPCamPresenter(Context context, IPCamContract.View view) {
        mCtx = context;
        mView = view;

        CrashReport.setUserId(DeviceIdUtils.getUniqueDeviceId(mCtx));

        app = (XkApplication)context.getApplicationContext();

        mIPCam = new IPCam();
        mIPCam.setListener(this);
        mIPCam.setContext(mCtx);
        // The YUV input format fed to the encoder depends on whether H.265 encoding is available.
        mIPCam.setColorFormat(CodecUtils.getPreferredYUVFormat(isSupportH265));

        // A null directory means external storage was not available; recordings then fall back to
        // cache/record, and the RecordingManager below is given the same directory so space checks
        // and cleanup apply to the files IPCam writes.
        File recordDir = getRecordDirectory(context);
        if(recordDir != null && !recordDir.exists()){
            recordDir.mkdirs();
        }
        if(recordDir != null){
            mIPCam.setRecordPath(recordDir.getAbsolutePath());
            Log.d(TAG, "录像保存路径: " + recordDir.getAbsolutePath());
        }else{
            // 无法获取外部存储时使用缓存目录
            File cacheRecordDir = new File(mCtx.getCacheDir(), "record");
            if(!cacheRecordDir.exists()){
                cacheRecordDir.mkdirs();
            }
            mIPCam.setRecordPath(cacheRecordDir.getAbsolutePath());
            Log.w(TAG, "使用缓存目录作为录像路径: " + cacheRecordDir.getAbsolutePath());
        }
        recordingManager = new RecordingManager(context,
                recordDir == null ? new File(mCtx.getCacheDir(), "record") : recordDir);
        recordingManager.setSpaceCallback(new RecordingManager.RecordingSpaceCallback() {
            @Override
            public void onInsufficientSpace() {
                Log.e(TAG, "存储空间不足，无法继续录像");
                // Running out of space stops only an active recording; otherwise the warning is
                // just logged.
                if(isRecording){
                    stopRecording();
                    if(mView != null){
                        mView.showMsg("存储空间不足，录像已自动停止");
                    }
                }
            }

            @Override
            public void onFileDeleted(File deletedFile) {
                Log.d(TAG, "已删除旧录像文件: " + deletedFile.getName());
            }

            @Override
            public void onAutoCheckSpaceInsufficient(long availableSpace, long requiredSpace) {
                // Only logs and notifies the user; the message shown says old recordings were
                // cleaned up.
                Log.w(TAG, "自动检测发现空间不足 - 可用: " +
                        RecordingManager.formatSize(availableSpace) +
                        ", 需要: " + RecordingManager.formatSize(requiredSpace));
                if(mView != null){
                    mView.showMsg("存储空间不足，已自动清理旧录像");
                }
            }
        });
        // Space monitoring starts at construction and is stopped when release() releases the
        // recording manager.
        recordingManager.startAutoCheck();
        // Each recording file that IPCam finishes is registered with the media store on a
        // background thread via addSingleFileToGallery.
        mIPCam.setRecordFileCallback(new IPCam.RecordFileCallback() {
            @Override
            public void onRecordFileCompleted(String filePath) {
                Log.d(TAG, "录像文件完成: " + filePath);
                addSingleFileToGallery(filePath);
            }
        });

        // 初始化设备ID
        deviceID = DeviceIdUtils.getUniqueDeviceId(context);
        
        String baseURL = ((XkApplication) context.getApplicationContext()).getServerUrl();
        // An anonymous sign-in is made only when no user is signed in yet, before the SDK is
        // created.
        agcAuthIfNeeded();
        sdk = new IPCameraSDK(baseURL);
        deviceSDK = sdk.getDeviceSDK();
        // Generic remote commands are routed to handleCommand; talk and stream commands use the
        // dedicated handlers set on the next lines.
        deviceSDK.initialize(deviceID, this::handleCommand);
        deviceSDK.setDeviceInfoProvider(new DeviceInfoProvider());
        deviceSDK.setTalkCommandHandler(this);
        deviceSDK.setStreamCommandHandler(this);
        
        deviceSDK.setNetWorkStatusCallback(new DeviceSDK.NetWorkStatusCallback() {
            @Override
            public void onConnect() {
                Log.d(TAG, "onConnect");
                // After reconnecting, the device logs in again only if the user did not log out
                // explicitly.
                if(!isUserLogouted){
                    login();
                }
            }

            @Override
            public void onDisconnect() {
                Log.d(TAG, "onDisconnect");
            }

            @Override
            public void onNetworkError() {
                Log.d(TAG, "onNetworkError");
                // A network error goes through doLogout without setting isUserLogouted, so the
                // view shows reconnecting and the next onConnect logs in again.
                doLogout();
            }
        });
        
        // Configuration changes, local or remote, reach handleConfigChanged, which only acts on
        // remote baby-cry changes.
        configManager = new ConfigManager(context, deviceSDK, deviceID, new ConfigManager.ConfigChangeListener() {
            @Override
            public void onConfigChanged(DeviceConfig config, boolean isRemoteUpdate) {
                Log.d(TAG, "配置已更改，来自: " + (isRemoteUpdate ? "远程" : "本地"));
                handleConfigChanged(config, isRemoteUpdate);
            }
        });
        
        initTalkPlayer();
        
        sensorManager = (SensorManager) mCtx.getSystemService(Context.SENSOR_SERVICE);
        gravitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);

        // 默认启用时间戳水印
        enableDefaultTimestampWatermark();

        initBabyCryDetection();

        openPreview();

        mView.showCameraInfo(configManager.getVideoIndex());

        mView.showInfo(null, 3);

        mView.showLocalIP(Util.getLocalIpAddress(mCtx));

        // Passing true asks for the front camera range, which handleZoomCommand uses for video
        // index 1; false gives the back range used for index 0.
        zoomInfo.frontRatioRange = CameraZoomUtil.getCameraZoomRange(context, true);

        zoomInfo.backRatioRange = CameraZoomUtil.getCameraZoomRange(context, false);
        zoomInfo.cameraID = deviceID;
        // The presenter goes online at the end of construction; later reconnects come from the
        // onConnect callback.
        login();
    }

    private void agcAuthIfNeeded() {
        if (AGConnectAuth.getInstance().getCurrentUser() == null) {
            AGConnectAuth.getInstance().signInAnonymously();
        }
    }

    /**
     * Registered when a network stream starts and unregistered when it stops, so orientation
     * drives encoder rotation and the watermark only while streaming.
     */
    void openSensor(){
        sensorManager.registerListener(this, gravitySensor, SensorManager.SENSOR_DELAY_NORMAL);
    }
    void closeSensor(){
        sensorManager.unregisterListener(this);
    }

    /**
     * A detector is created only when detection is enabled in the saved configuration; otherwise
     * it is created later by setBabyCryMonitorEnabled(true).
     */
    private void initBabyCryDetection(){

        if(!configManager.isBabyCryDetectionEnabled()){
            return;
        }

        babyCryDetector = BabyCrySDK.createDetector(mCtx, this);
        startBabyCryDetection();
    }

    /**
     * The running flag is set only on success, so after a failed start the next call tries again.
     */
    private void startBabyCryDetection(){
        if(babyCryDetector != null && !isBabyCryDetectorRunning){
            boolean success = babyCryDetector.startDetection();
            if(success){
                isBabyCryDetectorRunning = true;
                Log.d(TAG, "婴儿哭声检测开始");
            }else{
                Log.e(TAG, "婴儿哭声检测启动失败");
            }
        }
    }

    private void stopBabyCryDetection(){
        if(babyCryDetector != null && isBabyCryDetectorRunning){
            babyCryDetector.stopDetection();
            isBabyCryDetectorRunning = false;
            Log.d(TAG, "婴儿哭声检测停止");
        }
    }

    /**
     * The request is compared with the running flag rather than with the saved setting; for
     * example, after a failed start the flag is false, so enabling again rewrites the setting and
     * retries the start.
     */
    @Override
    public void setBabyCryMonitorEnabled(boolean enabled){

        if(isBabyCryDetectorRunning != enabled){

            if(configManager != null){
                configManager.setBabyCryDetection(enabled);
            }

            if(enabled){
                if(babyCryDetector == null){
                    babyCryDetector = BabyCrySDK.createDetector(mCtx, this);
                }
                startBabyCryDetection();
            }else{
                stopBabyCryDetection();
            }

            Log.d(TAG, "婴儿哭声检测已" + (enabled ? "启用" : "禁用"));
        }
    }

    @Override
    public boolean isBabyCryMonitorEnabled(){
        // Reports the saved setting, which can be true while the detector is not actually running.
        return configManager.isBabyCryDetectionEnabled();
    }

    @Override
    public void testAPI(){
        // Runs the whole photo, upload and alarm chain once with a confidence of 1.
        takePhotoAndUpload(1f);
    }

    @Override
    public void onDetectionResult(float confidence){

        // Below the threshold nothing happens; above it a photo is taken only while deviceSDK
        // exists and the device is online.
        if(confidence >= BABY_CRY_THRESHOLD){

            Log.d(TAG, "检测到婴儿哭声，置信度: " + confidence);

            if(deviceSDK != null && isOnline){
                takePhotoAndUpload(confidence);
            }
        }
    }

    // 拍照并上传到云端
    private void takePhotoAndUpload(float confidence) {

        // 生成时间戳和文件名
        String timestamp = String.valueOf(System.currentTimeMillis());
        // One millisecond timestamp names the file and is also sent in the alarm payload, so the
        // event and the photo can be matched.
        String picName = "baby_cry_" + timestamp + ".jpg";

        // 生成存储路径：device/年_月/设备id/图片名
        String dateFolder = new SimpleDateFormat("yyyy_MM").format(new Date());
        // The cloud path has the form device/<year>_<month>/<deviceID>/baby_cry_<millis>.jpg,
        // grouping photos per month and per device.
        String cloudPath = "device/" + dateFolder + "/" + deviceID + "/" + picName;

        // 设置照片回调并拍照
        if (mIPCam != null) {
            // Steps run strictly in sequence: take the photo, upload it on success, report the
            // babycry alarm with the returned URL, then delete the local file; if the photo or
            // upload fails, the chain stops and the local file is kept.
            mIPCam.takePhoto(picName, configManager.getVideoIndex(), mWidth, mHeight, new IPCam.PhotoCallback() {
                @Override
                public void onPhotoTaken(String filePath, boolean success) {
                    if (success && filePath != null) {
                        Log.d(TAG, "拍照成功: " + filePath);
                        try {
                            AGCStorageManager.getInstance().uploadPhoto(filePath, cloudPath, new StorageUploadCallback() {
                                @Override
                                public void onUploadSuccess(String uploadedUrl) {
                                    Log.d(TAG, "照片上传成功，云端URL: " + uploadedUrl);

                                    // 创建 babycry 事件数据并上报到云端
                                    try {
                                        JSONObject eventParam = new JSONObject();
                                        eventParam.put("photoUrl", uploadedUrl);
                                        eventParam.put("confidence", confidence);
                                        eventParam.put("timestamp", timestamp);
                                        // The alarm result is only logged; local deletion below
                                        // follows right after the request is made, not after it is
                                        // confirmed.
                                        deviceSDK.reportAlarmEvent("babycry", eventParam, new DeviceSDK.AlarmCallback() {
                                            @Override
                                            public void onAlarmReportSuccess() {
                                                Log.d(TAG, "reportAlarmEvent success");
                                            }
                                            @Override
                                            public void onAlarmReportFailed(String reason) {
                                                Log.d(TAG, "reportAlarmEvent failed");
                                            }
                                        });

                                        // 上传成功后删除本地照片文件
                                        try {
                                            File photoFile = new File(filePath);
                                            if (photoFile.exists()) {
                                                boolean deleted = photoFile.delete();
                                                if (deleted) {
                                                    Log.d(TAG, "本地照片文件删除成功: " + filePath);
                                                } else {
                                                    Log.w(TAG, "无法删除本地照片文件: " + filePath);
                                                }
                                            }
                                        } catch (Exception deleteEx) {
                                            Log.e(TAG, "删除本地照片文件失败", deleteEx);
                                        }

                                    } catch (JSONException e) {
                                        Log.e(TAG, "创建照片事件数据失败", e);
                                    }
                                }

                                @Override
                                public void onUploadFailed(String error) {
                                    Log.e(TAG, "照片上传失败: " + error);
                                }

                                @Override
                                public void onUploadProgress(double progress) {
                                    Log.d(TAG, "照片上传进度: " + progress);
                                }
                            });
                        } catch (Exception e) {
                            Log.e(TAG, "上传照片时发生错误", e);
                        }
                    } else {
                        Log.e(TAG, "拍照失败");
                    }
                }
            });
        } else {
            Log.e(TAG, "IPCam实例为null，无法拍照");
        }
    }

    @Override
    public void onError(String msg){
        Log.e(TAG, "婴儿哭声检测错误: " + msg);
    }

    /**
     * The player listener only logs; talk state is tracked by isTalking in onStartTalk and
     * stopTalk, not by these events.
     */
    private void initTalkPlayer() {
        mTalkPlayer = new Player();
        mTalkPlayer.setListener(new Player.Listener() {
            @Override
            public void onEvent(int event, int arg1, int arg2) {
                Log.d(TAG, "Talk player event: " + event);
                if (event == Player.RC_PLAYER_MSG_PREPARE_SUCCESS) {
                    Log.d(TAG, "Talk player prepare success");
                } else if (event == Player.RC_PLAYER_MSG_PREPARE_FAILED) {
                    Log.e(TAG, "Talk player prepare failed");
                } else if (event == Player.RC_PLAYER_MSG_RENDERING_START) {
                    Log.d(TAG, "Talk player rendering start");
                } else if (event == Player.RC_PLAYER_MSG_DISCONNECT) {
                    Log.d(TAG, "Talk player disconnected");
                }
            }
        });
    }

    /**
     * Only screen, zoom and flash are handled here; params is forwarded to the zoom handler, which
     * reads the payload from rawData instead.
     */
    private void handleCommand(String command, String subCommand, Object params, String taskId, Object rawData) {
        Log.d(TAG, "收到命令: " + command + ", 子命令: " + subCommand + ", 来自: " + taskId);
        switch (command) {
            case "screen":
                handleScreenCommand(subCommand);
                break;
            case "zoom":
                handleZoomCommand(subCommand, params, rawData);
                break;
            case "flash":
                handleFlashCommand(subCommand);
                break;
            default:
                Log.w(TAG, "未知命令: " + command);
        }
    }

    private void handleScreenCommand(String subCommand) {
        // Sub-commands other than close and open are ignored.
        if (subCommand.equals("close")) {
            mView.closeScreen();
        } else if (subCommand.equals("open")) {
            mView.openScreen();
        }
    }

    private void handleFlashCommand(String subCommand) {
        // Any sub-command except "on", including null, turns the torch off.
        boolean isOpen = "on".equals(subCommand);
        Log.d(TAG, "处理闪光灯命令: " + (isOpen ? "打开" : "关闭"));
        mIPCam.ctrlTorch(isOpen);
    }

    private void handleZoomCommand(String subCommand, Object params, Object rawData) {
        // Only the "set" sub-command changes zoom.
        if ("set".equals(subCommand)) {
            double zoomRatio = 0;

            // The payload is read from the raw JSON as a number and mapped linearly from 1.0 to
            // the camera's maximum: with a payload of 0.5 and a maximum of 5.0, 1 + 0.5 * 4 gives
            // 3.0; a payload of 0 gives 1.0.
            JSONObject json = (JSONObject) rawData;

            try {
                zoomRatio = (float) (json.getDouble("payload"));
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }

            Log.d(TAG, "处理变焦命令: " + zoomRatio);
            // 实现变焦逻辑
            float value = 1.0f;
            // The streaming camera, or before any stream the configured one.
            int videoIndex = currentStreamInfo != null ? currentStreamInfo.videoIndex : configManager.getVideoIndex();
            // Index 1 uses the front range and index 0 the back range; any other index leaves the
            // value at 1.0.
            if(videoIndex == 1){
                float maxZoom = zoomInfo.frontRatioRange[1];
                value = (float)(1 + zoomRatio * (maxZoom - 1));
            }else if(videoIndex == 0){
                float maxZoom = zoomInfo.backRatioRange[1];
                value = (float)(1 + zoomRatio * (maxZoom - 1));
            }

            mIPCam.setZoomRatio(value);
        }
    }
    
    @Override
    public void start() {
        Log.d(TAG, "IPCamPresenter start");
    }

    /**
     * These defaults equal the front-camera portrait-up case in updateTimestampWatermark (position
     * 5,5 and rotation 270), so the watermark is correct before any sensor event arrives.
     */
    private void enableDefaultTimestampWatermark() {
        if (mIPCam != null) {
            config = new IPCam.TimestampWatermarkConfig()
                    .setEnable(true)                    // 启用时间戳
                    .setPosition(5, 5)                  // 位置 5%, 5%
                    .setRotation(270)                   // 旋转角度
                    .setFontSize(24)                    // 字体大小
                    .setTextColor(0xFFFFFFFF)           // 文字颜色
                    .setShadow(true, 0x80000000, 1, 1); // 阴影效果
            mIPCam.setTimestampWatermarkConfig(config);
            Log.d(TAG, "Timestamp watermark enabled with default settings");
        }
    }

    /**
     * Callers must set currentStreamInfo first, because its videoIndex is read here. Only position
     * and rotation change on the shared config, so the enable flag, font, color and shadow set by
     * enableDefaultTimestampWatermark carry over.
     */
    private void updateTimestampWatermark() {

        // For every orientation the back camera's rotation is the front camera's plus 180 degrees,
        // for example 270 against 90 in portrait-up; positions change along with it so the text
        // stays in the same visible corner.
        if(currentStreamInfo.videoIndex == 1){
            switch (currentOrientation){
                case ORIENTATION_PORTRAIT_UP: // 竖屏-正
                    config.setPosition(5, 5).setRotation(270);
                    break;
                case ORIENTATION_LANDSCAPE_RIGHT: // 横屏-右
                    config.setPosition(5, 90).setRotation(180);
                    break;
                case ORIENTATION_PORTRAIT_DOWN: // 竖屏-倒
                    config.setPosition(95, 5).setRotation(90);
                    break;
                case ORIENTATION_LANDSCAPE_LEFT: // 横屏-左
                    config.setPosition(5, 5).setRotation(0);
                    break;
            }
        }else{
            switch (currentOrientation){
                case ORIENTATION_PORTRAIT_UP: // 竖屏-正
                    config.setPosition(95, 5).setRotation(90);
                    break;
                case ORIENTATION_LANDSCAPE_RIGHT: // 横屏-右
                    config.setPosition(5, 5).setRotation(0);
                    break;
                case ORIENTATION_PORTRAIT_DOWN: // 竖屏-倒
                    config.setPosition(5, 5).setRotation(270);
                    break;
                case ORIENTATION_LANDSCAPE_LEFT: // 横屏-左
                    config.setPosition(5, 90).setRotation(180);
                    break;
            }
        }

        if (mIPCam != null) {
            mIPCam.setTimestampWatermarkConfig(config);
            Log.d(TAG, "更新时间戳水印: 摄像头=" + (currentStreamInfo.videoIndex == 1 ? "前置" : "后置")
                    + ", 屏幕方向=" + getOrientationName(currentOrientation));
        }
    }

    /**
     * Used only to make the log lines readable.
     */
    private String getOrientationName(int orientation) {
        switch (orientation) {
            case ORIENTATION_PORTRAIT_UP: return "竖屏-正";
            case ORIENTATION_LANDSCAPE_RIGHT: return "横屏-右";
            case ORIENTATION_PORTRAIT_DOWN: return "竖屏-倒";
            case ORIENTATION_LANDSCAPE_LEFT: return "横屏-左";
            default: return "未知";
        }
    }

    /**
     * The preview always uses 720x480 and the camera stored in the configuration, which is why
     * flows that change cameras write the index to configManager first.
     */
    void openPreview(){
        mIPCam.startStream("local_preview", 720, 480, configManager.getVideoIndex(), 1, false, IPCam.STREAM_TYPE_PREVIEW);
    }

    /**
     * Stops whichever stream is active, not only the preview.
     */
    void closePreview(){
        mIPCam.stopStream();
    }

    @Override
    public void setCameraSurface(Surface surface) {
        if(mIPCam != null){
            mIPCam.setView(surface);
        }
    }

    /**
     * Toggles between camera 0 and 1, treating any index other than 0 as 1, saves the new index
     * and restarts the preview so it takes effect.
     */
    @Override
    public void switchCamera(){
        Log.d(TAG, "switchCamera");
        // 如果正在推流，不允许切换摄像头
        if(isStreaming){
            mView.showMsg(mCtx.getString(R.string.streaming_switch_camera_tip));
            return;
        }
        
        int videoIndex = 0;
        if(configManager.getVideoIndex() == 0){
            videoIndex = 1;
        }else{
            videoIndex = 0;
        }
        
        if (configManager != null) {
            configManager.setVideoIndex(videoIndex);
        }
        
        mView.showCameraInfo(videoIndex);
        
        // The preview is stopped before it is reopened because IPCam runs one stream at a time.
        closePreview();
        openPreview();
    }

    @Override
    public void enterSleep(){

        // Sleeping is skipped while streaming or recording so that an active capture keeps
        // running.
        if(isStreaming || isRecording){
            return;
        }

        closePreview();
    }

    @Override
    public void exitSleep(){

        // Likewise, waking does not start a preview on top of an active stream or recording.
        if(isStreaming || isRecording){
            return;
        }

        openPreview();
    }

    /**
     * Teardown order matters: streaming stops first so that logout() does not reopen a preview,
     * logout() still needs mIPCam and mView, native objects are released after that, and the view
     * and context are cleared last.
     */
    @Override
    public void release() {
        Log.d(TAG, "IPCamPresenter release");

        // 如果正在推流，先停止推流
        if(isStreaming){
            mIPCam.stopStream();
            // Clearing the flag here makes the logout below skip its stream-restart branch.
            isStreaming = false;
        }

        // 如果正在录制，先停止录制
        if(isRecording){
            isRecording = false;
        }

        // 停止对讲
        stopTalk();

        stopBabyCryDetection();

        if(babyCryDetector != null){
            babyCryDetector.release();
            babyCryDetector = null;
        }

        if(recordingManager != null){
            recordingManager.release();
            recordingManager = null;
        }

        // Sets isUserLogouted, so the view shows offline and a later onConnect does not log in
        // again.
        logout();

        deviceSDK.disconnect();

        if (mIPCam != null) {
            mIPCam.release();
            mIPCam = null;
        }

        if (mTalkPlayer != null) {
            mTalkPlayer.release();
            mTalkPlayer = null;
        }

        // Pending IPCam messages are dropped; events the native thread delivers later are ignored in handleMessage.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        
        sensorManager.unregisterListener(this);

        // 退出账号登录（仅限匿名用户且非一键登录）
        AGConnectUser currentUser = AGConnectAuth.getInstance().getCurrentUser();
        // Only anonymous users who did not sign in through quick login are signed out; other
        // accounts stay signed in.
        if (currentUser != null && currentUser.isAnonymous() && app != null) {
            if (!app.isQuickLogin()) {
                // 匿名用户且非一键登录，执行退出登录
                AGConnectAuth.getInstance().signOut();
                Log.d(TAG, "非一键登录的匿名用户，已退出登录");
            } else {
                Log.d(TAG, "一键登录的匿名用户，保持登录状态");
            }
        }

        mView = null;
        mCtx = null;
    }

    /**
     * Clears isUserLogouted so that reconnects resume, and returns at once if already online;
     * isOnline is set before the request so that overlapping calls from the constructor and
     * onConnect send one login.
     */
    @Override
    public void login(){

        Log.d(TAG, "IPCamPresenter login");

        isUserLogouted = false;

        if(isOnline){
            return;
        }

        agcAuthIfNeeded();

        isOnline = true;
        // 使用DeviceSDK进行设备登录
        deviceSDK.login(new DeviceSDK.LoginCallback() {
            @Override
            public void onLoginSuccess() {
                Log.d(TAG, "设备登录成功");
                if(mView != null) {
                    // Config sync and the binding link request run only after a successful login
                    // and while the view still exists.
                    mView.setSessionStatus(SESSION_ONLINE);
                    if (configManager != null) {
                        configManager.syncConfigToServer();
                    }
                    getBindingUrl();
                }
            }
            
            @Override
            public void onLoginFailed(String error) {
                Log.e(TAG, "设备登录失败: " + error);
                // A failed login marks the user as logged out, so onConnect stops retrying until
                // login() is called again.
                isUserLogouted = true;
                isOnline = false;
                if(mView != null) {
                    mView.showMsg("网络不太稳定，稍后再试哦~");
                    mView.setSessionStatus(SESSION_OFFLINE);
                }
            }
        });
    }

    /**
     * Shared by explicit logout and network errors; isUserLogouted, set or left by the caller,
     * chooses between offline and reconnecting.
     */
    void doLogout(){

        Log.d(TAG, "IPCamPresenter logout");

        // 更新UI状态
        if(mView != null) {
            if(isUserLogouted){
                mView.setSessionStatus(SESSION_OFFLINE);
            }else{
                mView.showMsg("网络异常，重连中");
                mView.setSessionStatus(SESSION_RECONNECTING);
            }
        }

        // 停止对讲
        stopTalk();

        // 如果正在推流，停止推流
        if(isStreaming && mIPCam != null){
            // When recording, only the network part is dropped: the stream is restarted as
            // record-only with the configured camera, so the local file continues.
            if(isRecording){
                // 录像模式：只停止网络流，保持录像继续
                Log.d(TAG, "退出登录时正在录像，停止网络流并切换到纯录像模式");

                // 先停止推流
                mIPCam.stopStream();
                isStreaming = false;

                // 然后启动纯录像模式
                mIPCam.startStream("record", 720, 480,
                        configManager.getVideoIndex(), 3, isSupportH265, IPCam.STREAM_TYPE_RECORD);

                Log.d(TAG, "网络流已停止，录像继续");
            } else {
                // 完全停止
                mIPCam.stopStream();
                isStreaming = false;
                isRecording = false;

                // 重新打开预览
                openPreview();
            }
            closeSensor();
        } else if (isRecording && mIPCam != null) {
            Log.d(TAG, "退出登录时只有录像，保持录像继续");
        }

        // isOnline is cleared before the call, so repeated logouts send only one logout request.
        if(deviceSDK != null && isOnline){
            isOnline = false;
            deviceSDK.logout(new DeviceSDK.LogoutCallback() {
                @Override
                public void onLogoutSuccess() {
                    Log.d(TAG, "设备登出成功");
                    // 更新UI状态
                    if(mView != null) {
                        mView.setSessionStatus(SESSION_OFFLINE);
                    }
                }
                
                @Override
                public void onLogoutFailed(String error) {
                    Log.e(TAG, "设备登出失败: " + error);
                }
            });
        }
    }

    @Override
    public void logout(){
        // The flag must be set before doLogout so it reports offline rather than reconnecting.
        isUserLogouted = true;
        doLogout();
    }

    // IPCam.Listener 接口实现
    @Override
    public void onEvent(int event, int arg1, int arg2) {
        Log.d(TAG, "what = " + event + ",arg1=" + arg1 + ",arg2=" + arg2);
        // IPCam events are reposted to mHandler, whose looper belongs to the thread that built this
        // presenter, so handleMessage can update the view.
        Message message = mHandler.obtainMessage(event, arg1, arg2);
        mHandler.sendMessage(message);
    }

    // TalkCommandHandler 接口实现
    @Override
    public void onStartTalk(String url, String fromUser) {
        Log.d(TAG, "收到开始对讲命令: url=" + url + ", from=" + fromUser);
        // A new talk request replaces the current session instead of being rejected.
        if(isTalking) {
            stopTalk();
        }
        currentTalkUrl = url;
        currentTalkFromUser = fromUser;
        
        try {
            mTalkPlayer.setDataSource(url);
            
            // 准备播放器
            int ret = mTalkPlayer.prepare();
            // isTalking becomes true only when prepare() returns 0; on any other code the url and
            // requester are still stored, but no session is marked active.
            if (ret == 0) { // PLAYER_OK
                mTalkPlayer.start();
                isTalking = true;
                mTalkPlayer.setVolume(100); // 设置音量
                Log.d(TAG, "对讲已开始: " + url);
                
                // 更新UI
                if(mView != null) {
                    mView.showMsg("对讲已开始");
                }
            } else {
                Log.e(TAG, "对讲准备失败: " + ret);
                if(mView != null) {
                    mView.showMsg("对讲准备失败");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "开始对讲失败", e);
            if(mView != null) {
                mView.showMsg("开始对讲失败");
            }
        }
    }

    @Override
    public void onStopTalk(String fromUser) {
        Log.d(TAG, "收到停止对讲命令: from=" + fromUser);
        // Only the user who started the talk can stop it; a null or different fromUser is ignored.
        if(currentTalkFromUser != null && currentTalkFromUser.equals(fromUser)) {
            stopTalk();
        } else {
            Log.w(TAG, "收到不匹配的停止对讲命令，忽略");
        }
    }

    /**
     * Does nothing unless a session is active; the finally block clears the session state even
     * when stop() or reset() throws.
     */
    private void stopTalk() {
        if(isTalking && mTalkPlayer != null) {
            try {
                mTalkPlayer.stop();
                mTalkPlayer.reset();
            } catch (Exception e) {
                Log.e(TAG, "停止对讲失败", e);
            } finally {
                isTalking = false;
                currentTalkUrl = null;
                currentTalkFromUser = null;
                
                // 更新UI
                if(mView != null) {
                    mView.showMsg("对讲已结束");
                }
                Log.d(TAG, "对讲已结束");
            }
        }
    }

    // StreamCommandHandler 接口实现
    @Override
    public void onStartStream(JSONObject streamObject, String fromUser) {
        Log.d(TAG, "处理启动流媒体命令: " + streamObject);
        // The JSON is converted to StreamInfo through Gson and saved before
        // updateTimestampWatermark reads it. closePreview stops any running stream, so a second
        // start command replaces the first one.
        if(streamObject != null) {

            String jsonString = streamObject.toString();
            Gson gson = new Gson();
            StreamInfo info = gson.fromJson(jsonString, StreamInfo.class);
            
            currentStreamInfo = info;
            
            // 如果当前正在录像，使用 STREAM_TYPE_NETWORK_AND_RECORD
            if(isRecording) {
                Log.d(TAG, "Recording active, using STREAM_TYPE_NETWORK_AND_RECORD");
                closePreview();
                updateTimestampWatermark();
                mIPCam.startStream(info.url, info.width, info.height,
                        info.videoIndex, info.mediaType, isSupportH265, IPCam.STREAM_TYPE_NETWORK_AND_RECORD);
                isStreaming = true;
            } else {
                closePreview();
                updateTimestampWatermark();
                mIPCam.startStream(info.url, info.width, info.height,
                        info.videoIndex, info.mediaType, isSupportH265, IPCam.STREAM_TYPE_NETWORK);
                isStreaming = true;
            }
            
            Log.d(TAG, "开始流媒体: url=" + info.url + ", 视频索引=" + info.videoIndex + ", 分辨率=" + info.width + "x" + info.height);
            
            // The stream's camera is saved so that a preview or record stream restarted after this
            // stream ends uses the same camera.
            configManager.setVideoIndex(info.videoIndex);

            mView.showCameraInfo(info.videoIndex);

            // Orientation tracking starts with the network stream.
            openSensor();
        } else {
            Log.e(TAG, "无效的流媒体配置");
        }
    }

    @Override
    public void onStopStream(String fromUser) {
        // A stop without an active stream is only logged.
        if(isStreaming) {
            Log.d(TAG, "停止流媒体，来自: " + fromUser);
            // 如果当前正在录像，切换回 STREAM_TYPE_RECORD
            if(isRecording) {
                Log.d(TAG, "Recording active, switching to STREAM_TYPE_RECORD");
                mIPCam.stopStream();
                isStreaming = false;
                // The record-only restart uses a fixed 720x480 and the saved camera, not the size
                // of the stream that just ended.
                mIPCam.startStream("record", 720, 480, 
                        configManager.getVideoIndex(), 3, isSupportH265, 
                        IPCam.STREAM_TYPE_RECORD);
                Log.d(TAG, "Network streaming stopped, recording continues");
            } else {
                mIPCam.stopStream();
                isStreaming = false;
                // 恢复预览
                openPreview();
            }
            closeSensor();
        } else {
            Log.d(TAG, "没有活动的流媒体，忽略停止命令");
        }
    }

    @Override
    public void onReviseStream(int videoIndex, String resolution, String url, int width, int height, String fromUser) {
        Log.d(TAG, "收到修改流设置命令: 摄像头=" + videoIndex + ", 分辨率=" + resolution + 
              " (" + width + "x" + height + "), URL=" + url + ", 来自=" + fromUser);
        
        // Settings can be revised only during a stream, which also ensures currentStreamInfo has
        // been set.
        if (!isStreaming) {
            Log.w(TAG, "当前没有活动的流媒体，无法修改设置");
            return;
        }
        
        try {
            // 保存新的配置到currentStreamInfo
            int oldVideoIndex = currentStreamInfo.videoIndex;
            // currentStreamInfo is updated before the restart so that the watermark and later
            // record toggles use the new camera, size and url; the media type is kept.
            currentStreamInfo.videoIndex = videoIndex;
            currentStreamInfo.width = width;
            currentStreamInfo.height = height;
            currentStreamInfo.url = url; // 更新URL
            
            // 更新时间戳水印配置
            updateTimestampWatermark();
            
            // 先停止当前流
            mIPCam.stopStream();
            
            // 重新启动新流，根据录像状态选择模式
            int streamType = isRecording ? IPCam.STREAM_TYPE_NETWORK_AND_RECORD : IPCam.STREAM_TYPE_NETWORK;
            
            mIPCam.startStream(url, width, height, videoIndex, currentStreamInfo.mediaType, 
                             isSupportH265, streamType);
            
            // 更新配置管理器
            if (oldVideoIndex != videoIndex) {
                configManager.setVideoIndex(videoIndex);
                mView.showCameraInfo(videoIndex);
            }
            
            // 更新视图显示
            mView.showMsg("已切换到" + (videoIndex == 1 ? "前置" : "后置") + "摄像头");
            
            Log.d(TAG, "成功修改流设置: 摄像头=" + videoIndex + ", 分辨率=" + width + "x" + height + ", streamType=" + streamType);
        } catch (Exception e) {
            Log.e(TAG, "修改流设置失败", e);
        }
    }

    /**
     * Both the cached url and code must be present and less than one day old; otherwise a fresh
     * link is requested and cached.
     */
    private void getBindingUrl() {
        String cachedUrl = getCachedBindingUrl();
        String cachedCode = getCachedBindingCode();
        if (cachedUrl != null && cachedCode != null) {
            Log.d(TAG, "使用缓存的绑定链接");
            mView.showQrCode(cachedUrl);
            return;
        }
        deviceSDK.getBindingUrl(new DeviceSDK.BindingUrlCallback() {
            @Override
            public void onGetBindingUrlSuccess(String bindingUrl, String bindingCode) {
                if (mView != null) {
                    mView.showQrCode(bindingUrl);
                }
                cacheBindingUrl(bindingUrl, bindingCode);
                Log.d(TAG, "成功获取并缓存绑定链接");
            }
            
            @Override
            public void onGetBindingUrlFailed(String error) {
                Log.e(TAG, "获取绑定链接失败: " + error);
                if (mView != null) {
                    mView.showMsg("获取绑定链接失败");
                }
            }
        });
    }

    /**
     * The callback can arrive after release() has cleared the context, in which case nothing is
     * saved.
     */
    private void cacheBindingUrl(String url, String code) {
        if (mCtx == null) return;
        SharedPreferences prefs = mCtx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_BINDING_URL, url);
        editor.putString(KEY_BINDING_CODE, code);
        editor.putLong(KEY_BINDING_TIMESTAMP, System.currentTimeMillis());
        editor.apply();
    }

    /**
     * A missing timestamp reads as 0, so a link never cached counts as expired and returns null.
     * Expiry also clears all three keys.
     */
    private String getCachedBindingUrl() {
        SharedPreferences prefs = mCtx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        long timestamp = prefs.getLong(KEY_BINDING_TIMESTAMP, 0);
        
        if (System.currentTimeMillis() - timestamp > BINDING_URL_CACHE_DURATION) {
            Log.d(TAG, "绑定链接缓存已过期");
            clearBindingUrlCache();
            return null;
        }
        return prefs.getString(KEY_BINDING_URL, null);
    }

    /**
     * No clearing here, since getCachedBindingUrl is called first and already removes expired
     * entries.
     */
    private String getCachedBindingCode() {
        SharedPreferences prefs = mCtx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        long timestamp = prefs.getLong(KEY_BINDING_TIMESTAMP, 0);
        
        if (System.currentTimeMillis() - timestamp > BINDING_URL_CACHE_DURATION) {
            return null;
        }
        return prefs.getString(KEY_BINDING_CODE, null);
    }

    private void clearBindingUrlCache() {
        SharedPreferences prefs = mCtx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(KEY_BINDING_URL);
        editor.remove(KEY_BINDING_CODE);
        editor.remove(KEY_BINDING_TIMESTAMP);
        editor.apply();
    }

    /**
     * The SDK asks this provider for device details when it needs them, so battery and IP are read
     * fresh on each call.
     */
    private class DeviceInfoProvider implements DeviceSDK.DeviceInfoProvider {

        @Override
        public DeviceInfo getCurrentDeviceInfo() {
            String modelName = android.os.Build.BRAND + "-" + android.os.Build.MODEL;
            int batteryLevel = getBatteryLevel();
            // Loopback is kept for devices that Util flags, and the real local address is read for
            // all others.
            String localIP = "127.0.0.1";
            if(!Util.isVivoDevice()){
                localIP = Util.getLocalIpAddress(mCtx);
            }
            return new DeviceInfo("",
                    "",
                    true,
                    modelName,
                    batteryLevel,
                    localIP);
        }
        
        /**
         * Converts the level to a percentage: level 3 with scale 5 gives 60, and level 45 with
         * scale 100 gives 45; missing or invalid extras give 0.
         */
        private int getBatteryLevel() {
            try {
                // Passing a null receiver returns the current sticky battery intent without
                // registering anything.
                Intent batteryIntent = mCtx.registerReceiver(null, 
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                
                if (batteryIntent != null) {
                    int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                    
                    if (level >= 0 && scale > 0) {
                        return (int) ((level / (float) scale) * 100);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "获取电池电量失败", e);
            }
            return 0;
        }

    }

    /**
     * From Android Q on, uses the app-specific Movies/IPCam folder, before that the public
     * DCIM/IPCam folder; the folder is not created here, and null means no external storage.
     */
    private File getRecordDirectory(Context context){
        File recordDir;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            File externalDir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
            if(externalDir != null){
                recordDir = new File(externalDir, "IPCam");
            } else {
                return null;
            }
        } else {
            File externalDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            if(externalDir != null){
                recordDir = new File(externalDir, "IPCam");
            } else {
                return null;
            }
        }

        return recordDir;
    }

    /**
     * After release() the camera and player are already null and isOnline is false, so these
     * guarded steps only act if release() was never called.
     */
    @Override
    protected void finalize() throws Throwable {
        // 清理资源，避免内存泄漏
        try {
            if (mIPCam != null) {
                mIPCam.release();
                mIPCam = null;
            }
            
            if (mTalkPlayer != null) {
                mTalkPlayer.release();
                mTalkPlayer = null;
            }
            
            if (deviceSDK != null && isOnline) {
                deviceSDK.logout(null);
                isOnline = false;
            }
        } finally {
            super.finalize();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if(event.sensor.getType() == Sensor.TYPE_GRAVITY) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            
            float absX = Math.abs(x);
            float absY = Math.abs(y);

            int rotation = 0;
            int previousOrientation = currentOrientation;
            
            // 更新方向状态，并设置编码器旋转角度与屏幕方向一致
            if (absY > absX) {
                isLandscape = false;
                if(y > 0){
                    // 竖屏-倒
                    currentOrientation = ORIENTATION_PORTRAIT_DOWN;
                }else{
                    // 竖屏-正
                    currentOrientation = ORIENTATION_PORTRAIT_UP;
                }
            } else {
                isLandscape = true;
                if(x > 0){
                    // 横屏-右
                    currentOrientation = ORIENTATION_LANDSCAPE_RIGHT;
                }else{
                    // 横屏-左
                    currentOrientation = ORIENTATION_LANDSCAPE_LEFT;
                }
            }

            switch (currentOrientation) {
                case ORIENTATION_PORTRAIT_UP:
                    rotation = 180;
                    break;
                case ORIENTATION_LANDSCAPE_RIGHT:
                    rotation = 90;
                    break;
                case ORIENTATION_PORTRAIT_DOWN:
                    rotation = 0;
                    break;
                case ORIENTATION_LANDSCAPE_LEFT:
                    rotation = 270;
                    break;
            }

            // The encoder rotation is set on every sensor event, even when the orientation has not
            // changed.
            mIPCam.setVideoRotateDegree(rotation);

            // The watermark is rewritten only when the orientation changes during a network stream
            // with known stream info.
            if(previousOrientation != currentOrientation && isStreaming){
                if(currentStreamInfo != null){
                    Log.d(TAG, "设备方向变化: 从" + getOrientationName(previousOrientation) + "变为" + getOrientationName(currentOrientation));

                    updateTimestampWatermark();
                }
            }
        }
    }
    
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Only remote updates that include the baby-cry field are acted on; local changes come from
     * setBabyCryMonitorEnabled itself.
     */
    private void handleConfigChanged(DeviceConfig config, boolean isRemoteUpdate) {
        // 处理婴儿哭声检测配置变更
        if (config.hasBabyCryDetection() && isRemoteUpdate) {
            // Any value above 0 means enabled.
            boolean shouldEnable = config.getBabyCryDetection() > 0;
            
            Log.d(TAG, "婴儿哭声检测配置已变更: " + (shouldEnable ? "启用" : "禁用") + ",isBabyCryDetectorRunning =" + isBabyCryDetectorRunning);
            
            // Compared with the running flag so the detector is started or stopped only when its
            // actual state differs.
            if (isBabyCryDetectorRunning != shouldEnable) {
                setBabyCryMonitorEnabled(shouldEnable);
                
                if (mView != null) {
                    mView.showMsg("哭声检测已" + (shouldEnable ? "开启" : "关闭"));
                }
            }
        }
    }

    /**
     * Checks run in order: already recording, storage permission, then free space; only then is
     * the stream restarted in a recording mode.
     */
    @Override
    public void startRecording() {
        Log.d(TAG, "startRecording called, isRecording=" + isRecording + ", isStreaming=" + isStreaming);
        
        if (isRecording) {
            Log.w(TAG, "Already recording");
            if (mView != null) {
                mView.showMsg("已在录像中");
            }
            return;
        }
        
        if (!PermissionUtils.hasStoragePermission(mCtx)) {
            Log.d(TAG, "No storage permission, requesting...");
            if (mView != null) {
                mView.showMsg("需要存储权限才能录像");
            }
            // 请求权限
            if (mCtx instanceof Activity) {
                PermissionUtils.requestStoragePermission((Activity) mCtx);
            }
            return;
        }

        if(recordingManager != null){
            if(!recordingManager.ensureAvailableSpace()){
                Log.e(TAG, "存储空间不足，无法开始录像");
                if(mView != null){
                    mView.showMsg("存储空间不足，无法开始录像");
                    mView.updateRecordingStatus(false);
                }
                return;
            }else{
                Log.d(TAG, "可用存储空间: " + RecordingManager.formatSize(recordingManager.getAvailableSpace()));
            }
        }

        // With a network stream, the same stream is restarted with recording added, so viewers
        // reconnect to the same url while the local file is written.
        if(isStreaming && currentStreamInfo != null) {
            // 如果有网络流，切换到网络流+录像模式
            Log.d(TAG, "Network streaming active, switching to STREAM_TYPE_NETWORK_AND_RECORD");
            // 停止当前流
            mIPCam.stopStream();
            // 使用保存的网络流信息启动 STREAM_TYPE_NETWORK_AND_RECORD
            mIPCam.startStream(currentStreamInfo.url, currentStreamInfo.width, currentStreamInfo.height,
                    currentStreamInfo.videoIndex, currentStreamInfo.mediaType, isSupportH265,
                    IPCam.STREAM_TYPE_NETWORK_AND_RECORD);
            isRecording = true;
            
            // 更新UI
            if (mView != null) {
                mView.updateRecordingStatus(true);
                mView.showMsg("录像已开始，保存到相册");
            }
            Log.d(TAG, "Recording started with network streaming");
        } else {
            // 如果没有网络流，使用 STREAM_TYPE_RECORD（从预览开始录制）
            Log.d(TAG, "No network streaming, starting STREAM_TYPE_RECORD");
            // Without a network stream the preview is replaced by a record-only stream using the
            // saved camera.
            closePreview();
            mIPCam.startStream("record", 720, 480,
                    configManager.getVideoIndex(), 3, isSupportH265,
                    IPCam.STREAM_TYPE_RECORD);
            isRecording = true;
            
            // 更新UI
            if (mView != null) {
                mView.updateRecordingStatus(true);
                mView.showMsg("录像已开始，保存到相册");
            }
            Log.d(TAG, "Recording started");
        }
    }

    /**
     * Reverses startRecording: a network stream is restarted without recording, otherwise the
     * preview comes back.
     */
    @Override
    public void stopRecording() {
        Log.d(TAG, "stopRecording called, isRecording=" + isRecording + ", isStreaming=" + isStreaming);
        
        if (!isRecording) {
            Log.w(TAG, "Not recording");
            if (mView != null) {
                mView.showMsg("当前未在录像");
            }
            return;
        }

        if(isStreaming && currentStreamInfo != null) {
            Log.d(TAG, "Network streaming active, switching back to STREAM_TYPE_NETWORK");
            mIPCam.stopStream();
            mIPCam.startStream(currentStreamInfo.url, currentStreamInfo.width, currentStreamInfo.height,
                    currentStreamInfo.videoIndex, currentStreamInfo.mediaType, isSupportH265,
                    IPCam.STREAM_TYPE_NETWORK);
            isRecording = false;
            
            // 更新UI
            if (mView != null) {
                mView.updateRecordingStatus(false);
                mView.showMsg("录像已停止并保存到相册");
            }
            Log.d(TAG, "Recording stopped, network streaming continues");
        } else {
            Log.d(TAG, "No network streaming, stopping recording and restoring preview");
            mIPCam.stopStream();
            isRecording = false;
            openPreview();
            
            // 更新UI
            if (mView != null) {
                mView.updateRecordingStatus(false);
                mView.showMsg("录像已停止并保存到相册");
            }
            
            Log.d(TAG, "Recording stopped, preview restored");
        }
        currentRecordingFilePath = null;
    }

    /**
     * Scans the whole record directory on a background thread and registers every video found with
     * the media store.
     */
    private void addRecordingToGallery(){
        if(mCtx == null) return;

        new Thread(() -> {
            try{
                File recordDir = getRecordDirectory(mCtx);
                if(recordDir != null && recordDir.exists()){
                    int count = MediaStoreUtils.scanAndAddVideosToGallery(mCtx, recordDir);
                    Log.d(TAG, "Added " + count + " videos to gallery");
                }
            }catch(Exception e){
                Log.e(TAG, "Failed to add recordings to gallery", e);
            }
        }).start();
    }

    /**
     * Called for each completed file through the record callback; file checks and media store work
     * run off the calling thread.
     */
    private void addSingleFileToGallery(String filePath){
        if(mCtx == null || filePath == null) return;

        new Thread(() -> {
            try{
                File file = new File(filePath);
                if(file.exists()){
                    boolean success = MediaStoreUtils.addVideoToGallery(mCtx, file);
                    if(success){
                        Log.d(TAG, "Successfully added video to gallery: " + filePath);
                    }else{
                        Log.w(TAG, "Failed to add video to gallery: " + filePath);
                    }
                }else{
                    Log.w(TAG, "File does not exist: " + filePath);
                }
            }catch(Exception e){
                Log.e(TAG, "Failed to add single file to gallery: " + filePath, e);
            }
        }).start();
    }

    @Override
    public boolean isRecording() {
        return isRecording;
    }

    @Override
    public void onDownloadStarted() {

    }

    @Override
    public void onDownloadProgress(int progress) {

    }

    /**
     * Null after release(); the wrappers below return 0 or false in that case.
     */
    public RecordingManager getRecordingManager(){
        return recordingManager;
    }

    public void startAutoSpaceCheck(){
        if(recordingManager != null){
            recordingManager.startAutoCheck();
            Log.d(TAG, "已启动自动空间检测");
        }
    }

    public void stopAutoSpaceCheck(){
        if(recordingManager != null){
            recordingManager.stopAutoCheck();
            Log.d(TAG, "已停止自动空间检测");
        }
    }

    public boolean isAutoSpaceCheckEnabled(){
        return recordingManager != null && recordingManager.isAutoCheckEnabled();
    }

    /**
     * Reports 0 when the recording manager has been released.
     */
    public long getAvailableSpace(){
        return recordingManager != null ? recordingManager.getAvailableSpace() : 0;
    }

    public int getRecordingFileCount(){
        return recordingManager != null ? recordingManager.getRecordingFileCount() : 0;
    }

    public long getRecordingFilesTotalSize(){
        return recordingManager != null ? recordingManager.getRecordingFilesTotalSize() : 0;
    }

    /**
     * Returns the number of deleted files as reported by the recording manager, or 0 after
     * release.
     */
    public int deleteAllRecordingFiles(){
        if(recordingManager != null){
            return recordingManager.deleteAllRecordingFiles();
        }
        return 0;
    }

    public int deleteRecordingFilesBefore(long timestamp){
        if(recordingManager != null){
            return recordingManager.deleteRecordingFilesBefore(timestamp);
        }
        return 0;
    }
}
