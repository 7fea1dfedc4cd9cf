/*
 * Runs the device side of the camera SDK over two channels to one server: HTTP requests sent with
 * the inherited post method, and a socket that delivers remote control commands. The caller first
 * calls initialize, which stores the device ID, registers the socket callbacks and connects. The
 * stored ID is then put into every request body from login, logout, heartbeat, binding, alarm and
 * config calls. A successful login starts a repeating heartbeat timer. Each tick refreshes the
 * device info fields, optionally from a provider, and posts them. Incoming control_command
 * messages go to the registered talk, stream or config handler first, then to the general command
 * handler; logout and disconnect stop the heartbeat.
 */
package com.veldevio.ipcam.sdk.device;

import android.util.Log;

import com.veldevio.ipcam.sdk.common.ApiClient;
import com.veldevio.ipcam.sdk.common.SocketManager;
import com.veldevio.ipcam.sdk.model.DeviceConfig;
import com.veldevio.ipcam.sdk.model.DeviceInfo;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备端SDK
 * 设备端使用：登录/注销、心跳、监听远程控制命令
 */
public class DeviceSDK extends ApiClient {
    private static final String TAG = "DeviceSDK";
    /**
     * Created once in the constructor and kept for the object's lifetime; setServerUrl retargets
     * this same instance instead of replacing it.
     */
    private final SocketManager socketManager;
    /**
     * Non-null only while a heartbeat schedule is active; startHeartbeat replaces it and
     * stopHeartbeat cancels it and sets it back to null.
     */
    private Timer heartbeatTimer;
    /**
     * Set only by initialize, so any request sent before initialize carries a null device ID.
     */
    private String deviceId;
    /**
     * Stored for reference; the socket listener uses the handler captured from the initialize
     * argument, which holds the same value.
     */
    private CommandHandler commandHandler;

    // 设备信息，用于心跳上报
    private String deviceModel = "unknown";
    /**
     * Together with deviceModel and ipAddress, this is the payload of each heartbeat;
     * setDeviceInfo or the provider overwrite them, and without either they stay "unknown", 0 and
     * "unknown".
     */
    private int batteryLevel = 0;
    private String ipAddress = "unknown";

    // 设备信息提供者接口
    public interface DeviceInfoProvider {
        /**
         * Called on the heartbeat timer thread before every heartbeat; it may return null, and any
         * exception it throws is caught and logged, leaving the previous values in place.
         */
        DeviceInfo getCurrentDeviceInfo();
    }

    /**
     * When null, heartbeats send whatever setDeviceInfo last stored.
     */
    private DeviceInfoProvider deviceInfoProvider;

    /**
     * 构造函数
     *
     * @param serverUrl 服务器地址
     */
    public DeviceSDK(String serverUrl) {
        // The same URL feeds both the HTTP base in the parent class and the socket manager, so
        // both channels target one server.
        super(serverUrl);
        this.socketManager = new SocketManager(serverUrl);
    }

    @Override
    public void setServerUrl(String serverUrl) {
        // This drops the socket and rebuilds it for the new server, without reconnecting.
        // initialize connects it again.
        super.setServerUrl(serverUrl);
        // serverUrl变更时断开当前连接
        socketManager.disconnect();
        socketManager.setServerUrl(serverUrl);
    }

    /**
     * 初始化Socket连接
     *
     * @param deviceId       设备ID
     * @param commandHandler 命令处理器
     */
    public void initialize(String deviceId, CommandHandler commandHandler) {
        // Inside the callbacks below, deviceId and commandHandler resolve to these parameters, not
        // the fields, so each registration uses the values passed to this call.
        this.deviceId = deviceId;
        this.commandHandler = commandHandler;

        // 设置连接回调，自动注册在线状态
        socketManager.setConnectCallback(new SocketManager.ConnectCallback() {
            @Override
            public void onConnect() {
                // 发送设备连接事件到服务器
                socketManager.emit("device_connect", deviceId);
                Log.d(TAG, "设备已连接并注册ID: " + deviceId);
                // The status callback is read when the event fires, so one set after initialize
                // still receives events; a null callback just skips the notification.
                if (netWorkStatusCallback != null) {
                    netWorkStatusCallback.onConnect();
                }
            }

            @Override
            public void onDisconnect() {
                if (netWorkStatusCallback != null) {
                    netWorkStatusCallback.onDisconnect();
                }
            }

            @Override
            public void onNetworkError() {
                if (netWorkStatusCallback != null) {
                    netWorkStatusCallback.onNetworkError();
                }
            }
        });

        // 监听控制命令
        socketManager.on("control_command", data -> {
            // cmd and from are required: if either is missing, getString throws, the catch below
            // logs it, and no handler runs for that message.
            try {
                String cmd = data.getString("cmd");
                // A null fallback lets subCmd be absent; the "start".equals(subCmd) style
                // comparisons then simply fail instead of throwing.
                String subCmd = data.optString("subcmd", null);
                Object payload = data.opt("payload");
                String from = data.getString("from");

                Log.d(TAG, "收到控制命令: " + cmd + ", 子命令: " + subCmd + ", 来自: " + from);

                // 处理对讲命令
                if ("talk".equals(cmd) && talkCommandHandler != null) {
                    if ("start".equals(subCmd)) {
                        // 开始对讲，payload中包含流地址
                        JSONObject talkData = (JSONObject) payload;
                        String url = talkData.getString("url");
                        talkCommandHandler.onStartTalk(url, from);
                    } else if ("stop".equals(subCmd)) {
                        // 停止对讲
                        talkCommandHandler.onStopTalk(from);
                    }
                }

                // 处理码流命令
                if ("stream".equals(cmd) && streamCommandHandler != null) {
                    if ("start".equals(subCmd)) {
                        // 开始推流
                        streamCommandHandler.onStartStream((JSONObject) payload, from);
                    } else if ("stop".equals(subCmd)) {
                        // 停止推流
                        streamCommandHandler.onStopStream(from);
                    } else if ("revise".equals(subCmd)) {
                        // 修改码流参数
                        JSONObject streamParams = (JSONObject) payload;
                        // Each missing field takes a default. For example, a payload of
                        // {"resolution":"hd"} yields videoIndex 1, resolution "hd", url "", width
                        // 720 and height 480.
                        int videoIndex = streamParams.optInt("videoIndex", 1);
                        String resolution = streamParams.optString("resolution", "sd");
                        String url = streamParams.optString("url", "");
                        int videoWidth = streamParams.optInt("width", 720);
                        int videoHeight = streamParams.optInt("height", 480);
                        streamCommandHandler.onReviseStream(videoIndex, resolution, url, videoWidth, videoHeight, from);
                    }
                }

                // 处理配置命令
                if ("config".equals(cmd) && configCommandHandler != null) {
                    JSONObject configData = (JSONObject) payload;
                    // A parse failure here is caught locally, so unlike a talk failure the general
                    // handler below still runs for the same message.
                    try {
                        DeviceConfig deviceConfig = DeviceConfig.fromJson(configData);
                        configCommandHandler.onConfigCommand(deviceConfig, from);
                    } catch (JSONException e) {
                        Log.e(TAG, "解析配置命令失败", e);
                    }
                }

                // 通知通用命令处理器
                if (commandHandler != null) {
                    // rawData is the whole message object, so the handler can read fields beyond
                    // cmd, subcmd, payload and from.
                    commandHandler.onCommand(cmd, subCmd, payload, from, data);
                }
            } catch (JSONException e) {
                Log.e(TAG, "解析控制命令失败", e);
            }
        });

        // 连接服务器
        socketManager.connect();
    }

    /**
     * 断开Socket连接
     */
    public void disconnect() {
        // Only stops local activity; no logout request is sent to the server.
        stopHeartbeat();
        socketManager.disconnect();
    }

    /**
     * 设备登录
     *
     * @param callback 登录回调
     */
    public void login(final LoginCallback callback) {
        try {
            JSONObject requestBody = new JSONObject();
            requestBody.put("deviceId", deviceId);

            // The request body holds only the device ID set by initialize.
            post("/device/login", requestBody, new ApiCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        // The heartbeat starts only when the server answers with success true, and
                        // only after the login callback has returned. A reply without a success
                        // key throws and is reported as a parse failure.
                        if (response.getBoolean("success")) {
                            // The callback is invoked without a null check on every path of login,
                            // so it must not be null.
                            callback.onLoginSuccess();
                            // 启动定时发送心跳
                            startHeartbeat();
                        } else {
                            callback.onLoginFailed("登录失败");
                        }
                    } catch (JSONException e) {
                        callback.onLoginFailed("解析响应失败: " + e.getMessage());
                    }
                }

                @Override
                public void onError(String error) {
                    callback.onLoginFailed(error);
                }
            });
        } catch (JSONException e) {
            callback.onLoginFailed("创建请求失败: " + e.getMessage());
        }
    }

    /**
     * 设备注销
     *
     * @param callback 注销回调
     */
    public void logout(final LogoutCallback callback) {
        try {
            JSONObject requestBody = new JSONObject();
            requestBody.put("deviceId", deviceId);

            post("/device/logout", requestBody, new ApiCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        // Unlike login, each callback invocation in logout is guarded, so a null
                        // callback is allowed.
                        if (response.getBoolean("success")) {
                            if (callback != null) {
                                callback.onLogoutSuccess();
                            }
                        } else {
                            if (callback != null) {
                                callback.onLogoutFailed("注销失败");
                            }
                        }
                    } catch (JSONException e) {
                        if (callback != null) {
                            callback.onLogoutFailed("解析响应失败: " + e.getMessage());
                        }
                    } finally {
                        // 停止心跳
                        stopHeartbeat();
                    }
                }

                @Override
                public void onError(String error) {
                    if (callback != null) {
                        callback.onLogoutFailed(error);
                    }
                    // 停止心跳
                    stopHeartbeat();
                }
            });
        } catch (JSONException e) {
            if (callback != null) {
                callback.onLogoutFailed("创建请求失败: " + e.getMessage());
            }
        }
    }

    /**
     * 设置设备信息，用于心跳上报
     *
     * @param model        设备型号
     * @param batteryLevel 电量（0-100）
     * @param ipAddress    IP地址
     */
    public void setDeviceInfo(String model, int batteryLevel, String ipAddress) {
        // Null strings become "unknown"; the battery level is stored as given, with no clamp to
        // 0–100.
        this.deviceModel = model != null ? model : "unknown";
        this.batteryLevel = batteryLevel;
        this.ipAddress = ipAddress != null ? ipAddress : "unknown";

        Log.d(TAG, "设备信息已更新: 型号=" + deviceModel + ", 电量=" + this.batteryLevel + "%, IP=" + this.ipAddress);
    }

    /**
     * 设置设备信息提供者
     * 心跳发送前会调用此提供者刷新设备信息
     *
     * @param provider 设备信息提供者
     */
    public void setDeviceInfoProvider(DeviceInfoProvider provider) {
        // Passing null turns off the per-heartbeat refresh.
        this.deviceInfoProvider = provider;
    }

    /**
     * 发送心跳
     */
    private void sendHeartbeat() {
        try {
            // 在发送心跳前刷新设备信息
            updateDeviceInfoBeforeHeartbeat();

            JSONObject requestBody = new JSONObject();
            requestBody.put("deviceId", deviceId);
            requestBody.put("model", deviceModel);
            requestBody.put("batteryLevel", batteryLevel);
            requestBody.put("ipAddress", ipAddress);

            // Replies are only logged: a failed or rejected heartbeat is not retried and does not
            // stop the timer, so the next tick still sends.
            post("/device/heartbeat", requestBody, new ApiCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        if (response.getBoolean("success")) {
                            Log.d(TAG, "心跳发送成功");
                        } else {
                            Log.w(TAG, "心跳发送失败");
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "解析心跳响应失败", e);
                    }
                }

                @Override
                public void onError(String error) {
                    Log.e(TAG, "心跳发送错误: " + error);
                }
            });
        } catch (JSONException e) {
            Log.e(TAG, "创建心跳请求失败", e);
        }
    }

    /**
     * 心跳发送前刷新设备信息
     */
    private void updateDeviceInfoBeforeHeartbeat() {
        // Model and IP are replaced only when the provider returns non-null values, but the
        // battery level is always overwritten with what the provider reports.
        if (deviceInfoProvider != null) {
            try {
                DeviceInfo currentInfo = deviceInfoProvider.getCurrentDeviceInfo();
                if (currentInfo != null) {
                    // 更新设备信息
                    if (currentInfo.getModel() != null) {
                        this.deviceModel = currentInfo.getModel();
                    }
                    this.batteryLevel = currentInfo.getBatteryLevel();
                    if (currentInfo.getIpAddress() != null) {
                        this.ipAddress = currentInfo.getIpAddress();
                    }

                    Log.d(TAG, "心跳前刷新设备信息: 型号=" + deviceModel + ", 电量=" + batteryLevel + "%, IP=" + ipAddress);
                }
            } catch (Exception e) {
                Log.e(TAG, "获取设备信息失败", e);
                // 获取设备信息失败时，使用上一次的值，不影响心跳发送
            }
        }
    }

    /**
     * 启动心跳定时器
     */
    private void startHeartbeat() {
        // 先停止已有的心跳定时器
        stopHeartbeat();

        // 每15秒发送一次心跳
        heartbeatTimer = new Timer();
        // A new Timer runs tasks on its own background thread. With fixed-rate scheduling, ticks
        // delayed by a slow run are caught up afterwards rather than skipped. The delay is 0 and
        // the period 15 * 1000 = 15000 ms.
        heartbeatTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Executes on the Timer thread, so provider calls and field updates in
                // sendHeartbeat happen off the caller's thread.
                sendHeartbeat();
            }
        }, 0, 15 * 1000); // 立即开始，每15秒一次

        Log.d(TAG, "心跳定时器已启动");
    }

    /**
     * 停止心跳定时器
     */
    private void stopHeartbeat() {
        // A cancelled Timer cannot schedule again, so the field is cleared to make startHeartbeat
        // build a fresh one; calling this with no timer does nothing.
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
            heartbeatTimer = null;
            Log.d(TAG, "心跳定时器已停止");
        }
    }

    /**
     * 命令处理器接口
     */
    public interface CommandHandler {
        /**
         * subCmd may be null when the message has no subcmd; payload is whatever value the payload
         * key held, or null if absent.
         */
        void onCommand(String cmd, String subCmd, Object payload, String from, Object rawData);
    }

    /**
     * 登录回调接口
     */
    public interface LoginCallback {
        /**
         * Called before the heartbeat timer is started.
         */
        void onLoginSuccess();

        void onLoginFailed(String message);
    }

    /**
     * 注销回调接口
     */
    public interface LogoutCallback {
        void onLogoutSuccess();

        void onLogoutFailed(String message);
    }

    // 对讲命令处理器
    public interface TalkCommandHandler {
        // 开始对讲
        void onStartTalk(String rtpUrl, String from);

        // 停止对讲
        void onStopTalk(String from);
    }

    // 码流命令处理器
    public interface StreamCommandHandler {
        // 开始推流
        void onStartStream(JSONObject params, String from);

        // 停止推流
        void onStopStream(String from);

        /**
         * 修改码流参数
         *
         * @param videoIndex 视频通道索引
         * @param resolution 分辨率
         * @param url        推流地址
         * @param videoWidth  宽
         * @param videoHeight 高
         * @param from       请求来源
         */
        void onReviseStream(int videoIndex, String resolution, String url, int videoWidth, int videoHeight, String from);
    }

    // 对讲命令处理器实例
    private TalkCommandHandler talkCommandHandler;

    // 码流命令处理器实例
    private StreamCommandHandler streamCommandHandler;

    // 配置命令处理器实例
    private ConfigCommandHandler configCommandHandler;

    // 配置命令处理器接口
    public interface ConfigCommandHandler {
        /**
         * 处理配置命令
         *
         * @param config 设备配置
         * @param from   请求来源
         */
        void onConfigCommand(DeviceConfig config, String from);
    }

    /**
     * 获取设备绑定链接和绑定码
     *
     * @param callback 回调
     */
    public void getBindingUrl(final BindingUrlCallback callback) {
        try {
            JSONObject requestBody = new JSONObject();
            requestBody.put("deviceId", deviceId);

            // Like login, this sends only the device ID and invokes the callback without a null
            // check.
            post("/device/binding-url", requestBody, new ApiCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        if (response.getBoolean("success")) {
                            // Both bindingUrl and bindingCode must be present; if either is
                            // missing, the callback receives a parse failure instead of success.
                            String bindingUrl = response.getString("bindingUrl");
                            String bindingCode = response.getString("bindingCode");
                            callback.onGetBindingUrlSuccess(bindingUrl, bindingCode);
                        } else {
                            callback.onGetBindingUrlFailed("获取绑定链接失败");
                        }
                    } catch (JSONException e) {
                        callback.onGetBindingUrlFailed("解析响应失败: " + e.getMessage());
                    }
                }

                @Override
                public void onError(String error) {
                    callback.onGetBindingUrlFailed(error);
                }
            });
        } catch (JSONException e) {
            callback.onGetBindingUrlFailed("创建请求失败: " + e.getMessage());
        }
    }

    /**
     * 获取绑定链接和绑定码的回调接口
     */
    public interface BindingUrlCallback {
        /**
         * 获取成功
         *
         * @param bindingUrl 绑定链接
         * @param bindingCode 绑定码
         */
        void onGetBindingUrlSuccess(String bindingUrl, String bindingCode);
        
        /**
         * 获取失败
         *
         * @param message 错误信息
         */
        void onGetBindingUrlFailed(String message);
    }

    /**
     * Package-visible and read by the socket connect callback at event time, not copied during
     * initialize.
     */
    NetWorkStatusCallback netWorkStatusCallback;

    /**
     * 设置网络状态回调
     *
     * @param callback 回调
     */
    public void setNetWorkStatusCallback(NetWorkStatusCallback callback) {
        this.netWorkStatusCallback = callback;
    }

    /**
     * 网络连接状态回调接口
     */
    public interface NetWorkStatusCallback {
        void onConnect();

        void onDisconnect();

        void onNetworkError();
    }

    /**
     * 上报告警事件
     * @param eventType 事件类型
     * @param eventData 事件数据
     * @param callback 回调接口
     */
    public void reportAlarmEvent(String eventType, JSONObject eventData, final AlarmCallback callback) {
        try {
            JSONObject requestBody = new JSONObject();
            requestBody.put("deviceId", deviceId);
            requestBody.put("eventType", eventType);
            // A null eventData is simply left out of the body rather than sent as a value.
            if (eventData != null) {
                requestBody.put("eventData", eventData);
            }

            post("/device/alarm", requestBody, new ApiCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        if (response.getBoolean("success")) {
                            if (callback != null) {
                                callback.onAlarmReportSuccess();
                            }
                            // Logging happens whether or not a callback was given, so reports from
                            // the callback-less overload still leave a trace.
                            Log.d(TAG, "告警事件上报成功: 类型=" + eventType);
                        } else {
                            if (callback != null) {
                                // The server's error text is optional; without it the message
                                // falls back to "未知错误".
                                String error = response.optString("error", "未知错误");
                                callback.onAlarmReportFailed("上报失败: " + error);
                            }
                            Log.e(TAG, "告警事件上报失败: " + response.optString("error", "未知错误"));
                        }
                    } catch (JSONException e) {
                        if (callback != null) {
                            callback.onAlarmReportFailed("解析响应失败: " + e.getMessage());
                        }
                        Log.e(TAG, "解析告警事件响应失败", e);
                    }
                }

                @Override
                public void onError(String error) {
                    if (callback != null) {
                        callback.onAlarmReportFailed(error);
                    }
                    Log.e(TAG, "上报告警事件失败: " + error);
                }
            });
        } catch (JSONException e) {
            if (callback != null) {
                callback.onAlarmReportFailed("创建请求失败: " + e.getMessage());
            }
            Log.e(TAG, "创建告警事件请求失败", e);
        }
    }

    /**
     * 上报告警事件（无回调版本）
     * @param eventType 事件类型
     * @param eventData 事件数据
     */
    public void reportAlarmEvent(String eventType, JSONObject eventData) {
        // With a null callback, the outcome is visible only in the log.
        reportAlarmEvent(eventType, eventData, null);
    }

    /**
     * 告警事件回调接口
     */
    public interface AlarmCallback {
        /**
         * 上报成功
         */
        void onAlarmReportSuccess();
        
        /**
         * 上报失败
         * @param message 错误信息
         */
        void onAlarmReportFailed(String message);
    }

    // 设置对讲命令处理器
    public void setTalkCommandHandler(TalkCommandHandler handler) {
        // Handlers are read when each command arrives, so they can be set before or after
        // initialize; setting null disables that branch, and the general handler still runs.
        this.talkCommandHandler = handler;
    }

    // 设置码流命令处理器
    public void setStreamCommandHandler(StreamCommandHandler handler) {
        // Receives start, stop and revise stream commands; other subcommands of stream reach only
        // the general handler.
        this.streamCommandHandler = handler;
    }

    // 设置配置命令处理器
    public void setConfigCommandHandler(ConfigCommandHandler handler) {
        // Receives the payload already converted by DeviceConfig.fromJson; a payload that fails to
        // parse is logged and never reaches this handler.
        this.configCommandHandler = handler;
    }

    /**
     * 上报设备配置更新
     *
     * @param config   设备配置
     * @param callback 回调接口
     */
    public void updateDeviceConfig(DeviceConfig config, final UpdateConfigCallback callback) {
        try {
            JSONObject requestBody = new JSONObject();
            requestBody.put("deviceId", deviceId);
            // config.toJson() is called directly, so a null config throws before any request is
            // sent.
            requestBody.put("config", config.toJson());

            post("/device/update-config", requestBody, new ApiCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        if (response.getBoolean("success")) {
                            if (callback != null) {
                                callback.onUpdateConfigSuccess();
                            }
                            Log.d(TAG, "设备配置更新成功");
                        } else {
                            if (callback != null) {
                                // As in reportAlarmEvent, a missing error field falls back to
                                // "未知错误", and the failure is logged even when no callback is
                                // supplied.
                                String error = response.optString("error", "未知错误");
                                callback.onUpdateConfigFailed("更新失败: " + error);
                            }
                            Log.e(TAG, "设备配置更新失败: " + response.optString("error", "未知错误"));
                        }
                    } catch (JSONException e) {
                        if (callback != null) {
                            callback.onUpdateConfigFailed("解析响应失败: " + e.getMessage());
                        }
                        Log.e(TAG, "解析设备配置响应失败", e);
                    }
                }

                @Override
                public void onError(String error) {
                    if (callback != null) {
                        callback.onUpdateConfigFailed(error);
                    }
                    Log.e(TAG, "更新设备配置失败: " + error);
                }
            });
        } catch (JSONException e) {
            if (callback != null) {
                callback.onUpdateConfigFailed("创建请求失败: " + e.getMessage());
            }
            Log.e(TAG, "创建设备配置请求失败", e);
        }
    }

    /**
     * 设备配置更新回调接口
     */
    public interface UpdateConfigCallback {
        /**
         * 更新成功
         */
        void onUpdateConfigSuccess();
        
        /**
         * 更新失败
         * @param message 错误信息
         */
        void onUpdateConfigFailed(String message);
    }
}
