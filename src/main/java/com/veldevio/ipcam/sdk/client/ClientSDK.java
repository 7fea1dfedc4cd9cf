/*
 * Wraps a camera service for an Android client over two channels. HTTP calls inherited from
 * ApiClient cover binding, streaming, talk, membership, payment, referral, alarm and configuration
 * requests, and a SocketManager carries push events. initialize must run first: it stores the
 * client and hardware IDs that almost every request body and path is built from, and wires socket
 * events to the caller's callback fields, which are read when each event fires. connect then opens
 * the socket, whose connect handler emits client_connect with both IDs. Most HTTP methods turn the
 * reply's success flag and fields into exactly one call on the caller's typed callback, and
 * several also route authentication-looking errors to the AgcAuthCallback.
 */
package com.veldevio.ipcam.sdk.client;

import android.util.Log;

import com.veldevio.ipcam.sdk.common.ApiClient;
import com.veldevio.ipcam.sdk.common.SocketManager;
import com.veldevio.ipcam.sdk.model.DeviceConfig;
import com.veldevio.ipcam.sdk.model.DeviceInfo;
import com.veldevio.ipcam.sdk.model.MembershipInfo;
import com.veldevio.ipcam.sdk.model.MembershipOption;
import com.veldevio.ipcam.sdk.model.PaymentInfo;
import com.veldevio.ipcam.sdk.model.StreamCommand;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The HTTP side uses the inherited get, post and delete with an ApiCallback: onSuccess receives
 * the parsed JSON reply and onError receives a message string. The socket side is the single
 * SocketManager below. setAgcToken and clearAgcToken keep the AGC token equal on both sides, and
 * setServerUrl points both at the same server.
 */
public class ClientSDK extends ApiClient {
    private static final String TAG = "ClientSDK";
    /**
     * Created once in the constructor and, being final, never replaced; setServerUrl repoints it
     * instead, so every on(...) registration made by initialize and setDeviceConfigCallback goes
     * to this one instance.
     */
    private final SocketManager socketManager;
    /**
     * Read each time a stream_revised event arrives rather than captured by initialize, so it can
     * be set or swapped at any time; while null, such events are only logged.
     */
    private StreamRevisionCallback streamRevisionCallback;
    /**
     * Used by both the connection_rejected and force_disconnect handlers, each calling it just
     * before disconnecting the socket; while null, the socket is still disconnected but nobody is
     * told why.
     */
    private ForceDisconnectCallback forceDisconnectCallback;
    /**
     * Receives the socket lifecycle forwarded by initialize's connect callback. initialize also
     * calls onNetworkError on it directly when it refuses an empty hardware ID, so it must be set
     * before initialize for that failure to be heard.
     */
    private NetWorkStatusCallback netWorkStatusCallback;
    /**
     * Stays null until initialize stores it, so initialize must run before any request: paths
     * built by concatenation, such as /bindings/ plus this value, would otherwise contain the text
     * null. Every request body built in this class sends it as clientId.
     */
    private String clientId;

    // 硬件ID字段，用于标识具体的硬件设备
    private String hardwareId;

    // AGC校验码回调接口
    private AgcAuthCallback agcAuthCallback;

    // AGC校验码回调接口定义
    public interface AgcAuthCallback {
        /**
         * Fired only from setAgcToken, after a non-empty token has reached both the base client
         * and the socket manager; a refused null or empty token fires nothing.
         */
        void onAuthTokenSet();
        /**
         * Fired from several places: checkAuthError; the error handlers of bind, unbind, the
         * bindings list and remark update, each with its own narrower word test; the socket's
         * onAuthError; and a connection_rejected event whose reason is unauthorized.
         */
        void onAuthTokenInvalid();
        /**
         * Fired only from clearAgcToken.
         */
        void onAuthTokenCleared();
    }

    public void setStreamRevisionCallback(StreamRevisionCallback callback) {
        this.streamRevisionCallback = callback;
    }

    public void setForceDisconnectCallback(ForceDisconnectCallback callback) {
        this.forceDisconnectCallback = callback;
    }

    public void setNetWorkStatusCallback(NetWorkStatusCallback callback) {
        this.netWorkStatusCallback = callback;
    }

    /**
     * 设置AGC校验码
     * @param agcToken AGC校验码
     */
    @Override
    public void setAgcToken(String agcToken) {
        // A null or empty token is refused with only a log line. Neither side's token changes and
        // no callback fires, so emptying the token has to go through clearAgcToken.
        if (agcToken == null || agcToken.isEmpty()) {
            Log.e(TAG, "设置AGC Token失败: token为空");
            return;
        }

        Log.d(TAG, "设置AGC Token");
        // Both the HTTP base and the socket manager receive the same value, so requests and the
        // socket present the same token.
        super.setAgcToken(agcToken);
        socketManager.setAgcToken(agcToken);

        // 通知回调
        if (agcAuthCallback != null) {
            agcAuthCallback.onAuthTokenSet();
        }
    }

    /**
     * 清除当前的AGC Token
     */
    public void clearAgcToken() {
        // Calls super directly instead of this class's setAgcToken, because the override refuses
        // an empty string. The empty string is the cleared value both sides receive.
        super.setAgcToken("");
        socketManager.setAgcToken("");

        // 通知回调
        if (agcAuthCallback != null) {
            agcAuthCallback.onAuthTokenCleared();
        }
    }

    /**
     * 检查是否已设置AGC Token
     * @return 是否已设置
     */
    @Override
    public boolean hasAgcToken() {
        // Consults only the base client's token, not the socket manager's copy; setAgcToken and
        // clearAgcToken in this class always update both together.
        return super.hasAgcToken();
    }


    /**
     * 设置AGC Token回调
     * @param callback 回调接口
     */
    public void setAgcAuthCallback(AgcAuthCallback callback) {
        this.agcAuthCallback = callback;
    }

    /**
     * 检查错误信息是否与认证相关，并通知回调
     * @param error 错误信息
     * @return 是否是认证错误
     */
    private boolean checkAuthError(String error) {
        // A case-sensitive substring test: an error such as Token expired counts, while token
        // expired does not, and any message that merely contains one of these words counts as
        // well. A null error is never an authentication error.
        boolean isAuthError = error != null && (
                error.contains("认证失败") ||
                        error.contains("Unauthorized") ||
                        error.contains("Authentication") ||
                        error.contains("Token"));

        // The token listener is notified here, so callers use the boolean only to decide whether
        // to report the error themselves. The referral methods stop when it is true, and the other
        // callers forward the error regardless.
        if (isAuthError && agcAuthCallback != null) {
            agcAuthCallback.onAuthTokenInvalid();
        }

        return isAuthError;
    }

    /**
     * The base client and the socket manager start with the same server URL. Nothing here calls
     * connect; the caller does that after initialize.
     */
    public ClientSDK(String serverUrl) {
        super(serverUrl);
        // The socket manager gets its URL here, and again from setServerUrl.
        this.socketManager = new SocketManager(serverUrl);
    }

    /**
     * The HTTP base is updated first, so the next request goes to the new server, and only then is
     * the socket closed and repointed.
     */
    @Override
    public void setServerUrl(String serverUrl) {
        // The socket is closed and rebuilt for the new server; nothing reconnects it. The caller
        // has to call connect again.
        super.setServerUrl(serverUrl);
        // 断开现有连接
        socketManager.disconnect();
        socketManager.setServerUrl(serverUrl);
    }

    public interface DeviceStatusCallback {
        /**
         * isOnline is true only when the pushed status text is exactly online; offline, Online or
         * any other value arrives as false.
         */
        void onDeviceStatusChange(String deviceId, boolean isOnline);
    }

    /**
     * Delivered from the stream_revised push. from defaults to unknown when the event omits it.
     * deviceId, videoIndex, resolution and url are required, and an event missing any of them is
     * dropped with a log line.
     */
    public interface StreamRevisionCallback {
        /**
         * 当流媒体设置被其他客户端变更时的回调
         *
         * @param deviceId 设备ID
         * @param videoIndex 新的摄像头索引
         * @param resolution 新的分辨率
         * @param url 新的流地址
         * @param from 变更来源客户端ID
         */
        void onStreamSettingsChanged(String deviceId, int videoIndex, String resolution, String url, String from);
    }

    public interface ForceDisconnectCallback {
        /**
         * reason is required in both events that trigger this; message falls back to a fixed text
         * that differs between connection_rejected and force_disconnect. The socket is
         * disconnected right after this returns.
         */
        void onForceDisconnect(String reason, String message);
    }

    public interface NetWorkStatusCallback {
        void onConnect();

        void onDisconnect();

        /**
         * 网络错误回调
         */
        void onNetworkError();

        /**
         * 认证错误回调
         * 当Socket连接认证失败时调用
         * 默认实现会调用onNetworkError
         */
        default void onAuthError() {
            // An implementer that overrides only onNetworkError therefore also sees authentication
            // failures there; the connect callback installed by initialize calls onAuthError for
            // socket authentication failures.
            onNetworkError();
        }
    }

    /**
     * Both IDs are stored before the hardware-ID check, so a refused call still overwrites them,
     * yet it installs no connect callback and registers no socket handlers. Only the hardware ID
     * is validated; a null clientId passes.
     */
    public void initialize(String clientId, String hardwareId, DeviceStatusCallback callback) {
        this.clientId = clientId;
        this.hardwareId = hardwareId;

        // 确保hardwareId不为空
        if (hardwareId == null || hardwareId.isEmpty()) {
            Log.e(TAG, "初始化失败：必须提供硬件ID");
            // Without a network status callback already set, this failure leaves only the log line
            // behind.
            if (netWorkStatusCallback != null) {
                netWorkStatusCallback.onNetworkError();
            }
            return;
        }

        // 配置连接回调
        socketManager.setConnectCallback(new SocketManager.ConnectCallback() {
            // Runs on every socket connect, including the reconnect done by setHardwareId, so the
            // server is re-sent both IDs each time. clientId here is initialize's parameter, fixed
            // when this callback was created, while the hardware ID is read from the field.
            @Override
            public void onConnect() {
                try {
                    // 发送连接数据，包含clientId和hardwareId
                    JSONObject connectData = new JSONObject();
                    connectData.put("clientId", clientId);
                    // The field, not initialize's parameter, so a later setHardwareId is sent.
                    connectData.put("hardwareId", ClientSDK.this.hardwareId);

                    // 发送连接事件
                    socketManager.emit("client_connect", connectData);
                    Log.d(TAG, "设备已连接并注册ID: " + clientId + ", 硬件ID: " + ClientSDK.this.hardwareId);
                } catch (JSONException e) {
                    Log.e(TAG, "创建连接数据失败", e);
                }

                // Within this handler the caller hears onConnect only after the registration emit
                // has been sent, or after building its data failed, never before.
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

            @Override
            public void onAuthError() {
                // Both listeners are told, the token listener first.
                // netWorkStatusCallback.onAuthError falls through to onNetworkError unless the
                // implementer overrides it.
                Log.e(TAG, "Socket认证失败，可能需要重新获取AGC Token");
                // 通知AGC认证回调
                if (agcAuthCallback != null) {
                    agcAuthCallback.onAuthTokenInvalid();
                }

                if (netWorkStatusCallback != null) {
                    netWorkStatusCallback.onAuthError();
                }
            }
        });

        // An event missing deviceId or status is dropped with a log line. Otherwise it goes to the
        // callback passed to initialize, which this handler captured; for example, status online
        // gives true and status offline gives false.
        socketManager.on("device_status_change", (data) -> {
            try {
                String deviceId = data.getString("deviceId");
                String status = data.getString("status");  // 获取状态字符串
                boolean isOnline = status.equals("online");  // 转换为 boolean
                callback.onDeviceStatusChange(deviceId, isOnline);
            } catch (JSONException e) {
                Log.e(TAG, "解析设备状态变化失败", e);
            }
        });

        // 注册连接被拒绝的通知处理
        socketManager.on("connection_rejected", (data) -> {
            // reason is required: without it the JSONException skips both callbacks and the
            // disconnect alike, so the socket is left as it was. message defaults to a fixed text.
            try {
                String reason = data.getString("reason");
                String message = data.optString("message", "连接被拒绝");

                // Only the exact lowercase reason unauthorized counts as a token problem here. The
                // force-disconnect callback still fires for every reason, that one included, and
                // the socket is then closed.
                Log.e(TAG, "连接被拒绝: 原因=" + reason + ", 消息=" + message);

                // 如果是认证失败，通知AGC回调
                if ("unauthorized".equals(reason)) {
                    Log.e(TAG, "认证错误导致连接被拒绝");
                    if (agcAuthCallback != null) {
                        agcAuthCallback.onAuthTokenInvalid();
                    }
                }

                // 触发强制断开连接回调
                if (forceDisconnectCallback != null) {
                    forceDisconnectCallback.onForceDisconnect(reason, message);
                }

                // 断开连接
                disconnect();
            } catch (JSONException e) {
                Log.e(TAG, "解析连接拒绝通知失败", e);
            }
        });

        // 注册流媒体设置变更通知的接收
        socketManager.on("stream_revised", (data) -> {
            try {
                // All four fields are read before anything is logged or delivered, so an event
                // with any of them missing never reaches the callback.
                String deviceId = data.getString("deviceId");
                int videoIndex = data.getInt("videoIndex");
                String resolution = data.getString("resolution");
                String url = data.getString("url");
                String from = data.optString("from", "unknown");

                Log.d(TAG, "收到流媒体设置变更通知: 设备=" + deviceId +
                        ", 摄像头=" + videoIndex + ", 分辨率=" + resolution +
                        ", URL=" + url + ", 来自=" + from);

                // 触发回调
                if (streamRevisionCallback != null) {
                    streamRevisionCallback.onStreamSettingsChanged(deviceId, videoIndex, resolution, url, from);
                }
            } catch (JSONException e) {
                Log.e(TAG, "解析流媒体设置变更通知失败", e);
            }
        });

        // 注册告警事件通知的接收
        socketManager.on("alarm_event", (data) -> {
            // deviceId and eventType are required. eventData may be absent and then reaches the
            // callback as null. A missing timestamp is replaced with this device's clock at
            // receipt, in milliseconds.
            try {
                String deviceId = data.getString("deviceId");
                String eventType = data.getString("eventType");
                JSONObject eventData = data.optJSONObject("eventData");
                long timestamp = data.optLong("timestamp", System.currentTimeMillis());

                Log.d(TAG, "收到告警事件通知: 设备=" + deviceId +
                        ", 事件类型=" + eventType + ", 时间戳=" + timestamp);

                // 触发回调
                if (alarmEventCallback != null) {
                    // alarmEventCallback is declared further down the class, but it is an ordinary
                    // field read here when each event fires, so setAlarmEventCallback works before
                    // or after initialize.
                    alarmEventCallback.onAlarmEvent(deviceId, eventType, eventData, timestamp);
                }
            } catch (JSONException e) {
                Log.e(TAG, "解析告警事件通知失败", e);
            }
        });

        // Same shape as connection_rejected but with no token check; a missing reason likewise
        // skips both the callback and the disconnect.
        socketManager.on("force_disconnect", (data) -> {
            try {
                String reason = data.getString("reason");
                String message = data.optString("message", "您的账号已在其他地方登录");
                Log.d(TAG, "收到强制断开连接通知: 原因=" + reason + ", 消息=" + message);
                // 触发回调
                if (forceDisconnectCallback != null) {
                    forceDisconnectCallback.onForceDisconnect(reason, message);
                }
                // 断开连接
                disconnect();
            } catch (JSONException e) {
                Log.e(TAG, "解析强制断开连接通知失败", e);
            }
        });
    }

    /**
     * Only closes the socket. This class keeps clientId, hardwareId, the token and every callback
     * field, so a later connect can reopen the socket without another initialize.
     */
    public void disconnect() {
        socketManager.disconnect();
    }

    /**
     * 检查Socket连接状态
     *
     * @return Socket是否已连接
     */
    public boolean isConnected() {
        return socketManager.isConnected();
    }

    /**
     * The client_connect registration comes from the connect callback installed by initialize, so
     * initialize has to run before this for the server to learn the IDs.
     */
    public void connect() {
        socketManager.connect();
    }

    public interface BindCallback {
        void onBindSuccess();

        void onBindFailed(String error);
    }

    /**
     * remark is sent only when it is non-empty; a null or empty remark leaves the key out instead
     * of sending an empty value.
     */
    public void bindDeviceWithCode(String bindingCode, String deviceId, String remark, BindCallback callback) {
        try {
            JSONObject requestData = new JSONObject();
            requestData.put("clientId", clientId);
            requestData.put("bindingCode", bindingCode);
            requestData.put("deviceId", deviceId);
            if (remark != null && !remark.isEmpty()) {
                requestData.put("remark", remark);
            }

            post("/bind-with-code", requestData, new ApiCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        // A false success flag gives a fixed failure text. A reply without the
                        // success key throws, and the catch below reports it with the parser's
                        // message; the other methods here follow the same pattern.
                        if (response.getBoolean("success")) {
                            // 处理成功绑定或已绑定的情况
                            int errorCode = response.optInt("errorCode", 0);
                            // A success reply carrying errorCode 1001 is logged as the device
                            // being already bound and still reported through onBindSuccess; any
                            // other errorCode, or none, is plain success.
                            if (errorCode == 1001) {
                                Log.i(TAG, "设备已绑定: " + deviceId + ", errorCode=1001");
                            }
                            callback.onBindSuccess();
                        } else {
                            callback.onBindFailed("绑定失败");
                        }
                    } catch (JSONException e) {
                        callback.onBindFailed("解析响应失败: " + e.getMessage());
                    }
                }

                // Tests only two of the words checkAuthError looks for. The error is then always
                // passed on to the caller as well, whether or not it matched.
                @Override
                public void onError(String error) {
                    // 检查是否为认证错误
                    if (error.contains("认证失败") || error.contains("Unauthorized")) {
                        // 通知AGC认证回调
                        if (agcAuthCallback != null) {
                            agcAuthCallback.onAuthTokenInvalid();
                        }
                    }
                    callback.onBindFailed(error);
                }
            });
        } catch (JSONException e) {
            // Only building the JSON body can fail at this point, and when it does no request is
            // sent.
            callback.onBindFailed("创建请求失败: " + e.getMessage());
        }
    }

    public interface UnbindCallback {
        void onUnbindSuccess();

        void onUnbindFailed(String error);
    }

    /**
     * Sends clientId and deviceId. The outcome maps the same way as binding, without the errorCode
     * case.
     */
    public void unbindDevice(String deviceId, UnbindCallback callback) {
        try {
            JSONObject requestData = new JSONObject();
            requestData.put("clientId", clientId);
            requestData.put("deviceId", deviceId);

            post("/unbind", requestData, new ApiCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        if (response.getBoolean("success")) {
                            callback.onUnbindSuccess();
                        } else {
                            callback.onUnbindFailed("解绑失败");
                        }
                    } catch (JSONException e) {
                        callback.onUnbindFailed("解析响应失败: " + e.getMessage());
                    }
                }

                @Override
                public void onError(String error) {
                    // 检查是否为认证错误
                    if (error.contains("认证失败") || error.contains("Unauthorized")) {
                        // 通知AGC认证回调
                        if (agcAuthCallback != null) {
                            agcAuthCallback.onAuthTokenInvalid();
                        }
                    }
                    callback.onUnbindFailed(error);
                }
            });
        } catch (JSONException e) {
            callback.onUnbindFailed("创建请求失败: " + e.getMessage());
        }
    }

    public interface GetBindingsCallback {
        void onGetBindingsSuccess(List<DeviceInfo> devices);

        void onGetBindingsFailed(String error);
    }

    /**
     * The reply comes in one of two shapes: an object with an error key, passed through as the
     * failure text, or one whose data array holds the devices.
     */
    public void getBindingDevices(GetBindingsCallback callback) {
        get("/bindings/" + clientId, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // 检查是否有错误响应
                    if (response.has("error")) {
                        // The error key takes precedence even if data is also present.
                        String error = response.getString("error");
                        callback.onGetBindingsFailed(error);
                        return;
                    }

                    List<DeviceInfo> devices = new ArrayList<>();
                    try {
                        JSONArray deviceArray = response.getJSONArray("data");
                        for (int i = 0; i < deviceArray.length(); i++) {
                            JSONObject device = deviceArray.getJSONObject(i);
                            // deviceId and online are required in every entry. One bad entry fails
                            // the whole call, and the devices built so far are discarded.
                            String deviceId = device.getString("deviceId");
                            String deviceRemark = device.optString("remark", "");
                            boolean online = device.getBoolean("online");

                            // 获取额外信息，使用默认值处理null情况
                            String model = device.optString("model", "unknown");
                            // A missing model or IP address becomes unknown, and a missing battery
                            // level becomes 0, so a reported 0 cannot be told apart from an absent
                            // reading.
                            int batteryLevel = device.optInt("batteryLevel", 0);
                            String ipAddress = device.optString("ipAddress", "unknown");

                            devices.add(new DeviceInfo(deviceId, deviceRemark, online, model, batteryLevel, ipAddress));
                        }
                        // The caller's success handler runs inside both try blocks. If it throws
                        // an unchecked exception, the outer catch below then also calls
                        // onGetBindingsFailed, so the caller can receive both outcomes.
                        callback.onGetBindingsSuccess(devices);
                    } catch (JSONException e) {
                        Log.e(TAG, "解析设备列表失败: " + e.getMessage());
                        callback.onGetBindingsFailed("解析响应失败: " + e.getMessage());
                    }
                } catch (Exception e) {
                    Log.e(TAG, "处理设备列表响应失败: " + e.getMessage());
                    callback.onGetBindingsFailed("处理响应失败: " + e.getMessage());
                }
            }

            @Override
            public void onError(String error) {
                // 检查是否为认证错误
                if (error.contains("认证失败") || error.contains("Unauthorized")) {
                    // 通知AGC认证回调
                    if (agcAuthCallback != null) {
                        agcAuthCallback.onAuthTokenInvalid();
                    }
                }
                callback.onGetBindingsFailed(error);
            }
        });
    }

    public interface UpdateRemarkCallback {
        void onUpdateRemarkSuccess();

        void onUpdateRemarkFailed(String error);
    }

    /**
     * remark is put unconditionally, unlike in binding, so an empty string is sent as it is.
     */
    public void updateDeviceRemark(String deviceId, String remark, UpdateRemarkCallback callback) {
        try {
            JSONObject requestData = new JSONObject();
            requestData.put("clientId", clientId);
            requestData.put("deviceId", deviceId);
            requestData.put("remark", remark);

            post("/bindings/update-remark", requestData, new ApiCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        if (response.getBoolean("success")) {
                            callback.onUpdateRemarkSuccess();
                        } else {
                            callback.onUpdateRemarkFailed("更新备注失败");
                        }
                    } catch (JSONException e) {
                        callback.onUpdateRemarkFailed("解析响应失败: " + e.getMessage());
                    }
                }

                @Override
                public void onError(String error) {
                    // 检查是否为认证错误
                    if (error.contains("认证失败") || error.contains("Unauthorized")) {
                        // 通知AGC认证回调
                        if (agcAuthCallback != null) {
                            agcAuthCallback.onAuthTokenInvalid();
                        }
                    }
                    callback.onUpdateRemarkFailed(error);
                }
            });
        } catch (JSONException e) {
            callback.onUpdateRemarkFailed("创建请求失败: " + e.getMessage());
        }
    }

    public interface GetDeviceStatusCallback {
        /**
         * 设备状态回调
         *
         * @param deviceId 设备ID
         * @param online 是否在线
         * @param model 设备型号
         * @param batteryLevel 电池电量
         * @param ipAddress IP地址
         */
        void onDeviceStatusRecv(String deviceId, boolean online, String model, int batteryLevel, String ipAddress);
    }

    /**
     * GetDeviceStatusCallback has no failure method, so on a parse failure or a request error this
     * only logs and the caller hears nothing. online is required. The deviceId handed back is the
     * one requested, not one read from the reply.
     */
    public void getDeviceStatus(String deviceId, GetDeviceStatusCallback callback) {
        get("/device/status/" + deviceId, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    boolean online = response.getBoolean("online");
                    String model = response.optString("model", "unknown");
                    int batteryLevel = response.optInt("batteryLevel", 0);
                    String ipAddress = response.optString("ipAddress", "unknown");

                    callback.onDeviceStatusRecv(deviceId, online, model, batteryLevel, ipAddress);
                } catch (JSONException e) {
                    Log.e(TAG, "解析设备状态失败", e);
                }
            }

            @Override
            public void onError(String error) {
                // Called only to notify the token listener; its result is not used.
                checkAuthError(error);
                Log.e(TAG, "获取设备状态失败: " + error);
            }
        });
    }

    public interface ControlCallback {
        void onControlSuccess();

        void onControlFailed(String error);
    }

    /**
     * command is nested under command exactly as given; its content is not checked here.
     */
    public void sendControlCommand(String deviceId, JSONObject command, ControlCallback callback) {
        try {
            JSONObject requestData = new JSONObject();
            requestData.put("clientId", clientId);
            requestData.put("deviceId", deviceId);
            requestData.put("command", command);

            post("/device/control", requestData, new ApiCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        if (response.getBoolean("success")) {
                            callback.onControlSuccess();
                        } else {
                            callback.onControlFailed("发送控制命令失败");
                        }
                    } catch (JSONException e) {
                        callback.onControlFailed("解析响应失败: " + e.getMessage());
                    }
                }

                @Override
                public void onError(String error) {
                    checkAuthError(error);
                    callback.onControlFailed(error);
                }
            });
        } catch (JSONException e) {
            callback.onControlFailed("创建请求失败: " + e.getMessage());
        }
    }

    public interface StreamCallback {
        /**
         * 流媒体开始回调
         *
         * @param url 流媒体地址
         * @param isNewStream 是否为新建流
         * @param videoIndex 摄像头索引
         * @param resolution 分辨率
         */
        void onStreamStarted(String url, boolean isNewStream, int videoIndex, String resolution);

        /**
         * 流媒体停止回调
         */
        void onStreamStopped();

        /**
         * 流媒体失败回调
         *
         * @param error 错误信息
         */
        void onStreamFailed(String error);

        /**
         * 流媒体设置修改回调
         *
         * @param url 更新后的流媒体地址 (可能为null)
         * @param videoIndex 更新后的摄像头索引
         * @param resolution 更新后的分辨率
         * @param message 服务器返回的消息
         */
        void onStreamRevised(String url, int videoIndex, String resolution, String message);
    }

    /**
     * 启动流媒体
     *
     * @param deviceId 设备ID
     * @param command 流媒体命令
     * @param callback 回调
     */
    public void startStream(String deviceId, StreamCommand command, StreamCallback callback) {
        // Besides the two IDs, the body carries hardwareId, which is null until initialize or
        // setHardwareId stores one, and the stream command serialized by StreamCommand.toJson
        // under command.
        try {
            JSONObject requestData = new JSONObject();
            requestData.put("clientId", clientId);
            requestData.put("deviceId", deviceId);

            // 添加hardwareId字段
            requestData.put("hardwareId", hardwareId);

            requestData.put("command", command.toJson());

            post("/device/start_stream", requestData, new ApiCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        if (response.getBoolean("success")) {
                            // url is required in a success reply. isNewStream defaults to true,
                            // videoIndex to 1 and resolution to sd, so a reply holding only
                            // success and url reports a new stream on index 1 at sd.
                            String url = response.getString("url");
                            boolean isNewStream = response.optBoolean("isNewStream", true);

                            // 解析流相关属性
                            int videoIndex = response.optInt("videoIndex", 1);
                            String resolution = response.optString("resolution", "sd");

                            callback.onStreamStarted(url, isNewStream, videoIndex, resolution);
                        } else {
                            callback.onStreamFailed("启动流媒体失败");
                        }
                    } catch (JSONException e) {
                        callback.onStreamFailed("解析响应失败: " + e.getMessage());
                    }
                }

                @Override
                public void onError(String error) {
                    checkAuthError(error);
                    callback.onStreamFailed(error);
                }
            });
        } catch (JSONException e) {
            callback.onStreamFailed("创建请求失败: " + e.getMessage());
        }
    }

    /**
     * 停止流媒体
     *
     * @param deviceId 设备ID
     * @param callback 回调
     */
    public void stopStream(String deviceId, StreamCallback callback) {
        // Reuses StreamCallback: success goes to onStreamStopped and every failure to
        // onStreamFailed, so one callback object can serve start, stop and revise.
        try {
            JSONObject requestData = new JSONObject();
            requestData.put("clientId", clientId);
            requestData.put("deviceId", deviceId);

            // 添加hardwareId字段
            requestData.put("hardwareId", hardwareId);

            post("/device/stop_stream", requestData, new ApiCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        if (response.getBoolean("success")) {
                            callback.onStreamStopped();
                        } else {
                            callback.onStreamFailed("停止流媒体失败");
                        }
                    } catch (JSONException e) {
                        callback.onStreamFailed("解析响应失败: " + e.getMessage());
                    }
                }

                @Override
                public void onError(String error) {
                    callback.onStreamFailed(error);
                }
            });
        } catch (JSONException e) {
            callback.onStreamFailed("创建请求失败: " + e.getMessage());
        }
    }

    /**
     * 修改现有流属性
     *
     * @param deviceId 设备ID
     * @param videoIndex 视频索引
     * @param resolution 分辨率
     * @param callback 回调
     */
    public void reviseStream(String deviceId, int videoIndex, String resolution, StreamCallback callback) {
        // videoIndex and resolution are sent flat in the body rather than inside a command object
        // as startStream does.
        try {
            JSONObject requestData = new JSONObject();
            requestData.put("clientId", clientId);
            requestData.put("deviceId", deviceId);
            requestData.put("hardwareId", hardwareId);
            requestData.put("videoIndex", videoIndex);
            requestData.put("resolution", resolution);

            post("/device/revise_stream", requestData, new ApiCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        if (response.getBoolean("success")) {
                            // url and message fall back to null when absent, so onStreamRevised
                            // can receive null for either one; the index and resolution fall back
                            // to 1 and sd as in startStream.
                            String url = response.optString("url", null);
                            int newVideoIndex = response.optInt("videoIndex", 1);
                            String newResolution = response.optString("resolution", "sd");
                            String message = response.optString("message", null);

                            callback.onStreamRevised(url, newVideoIndex, newResolution, message);
                        } else {
                            callback.onStreamFailed("修改流媒体设置失败");
                        }
                    } catch (JSONException e) {
                        callback.onStreamFailed("解析响应失败: " + e.getMessage());
                    }
                }

                @Override
                public void onError(String error) {
                    callback.onStreamFailed(error);
                }
            });
        } catch (JSONException e) {
            callback.onStreamFailed("创建请求失败: " + e.getMessage());
        }
    }

    public interface DeleteAllBindingsCallback {
        void onDeleteAllBindingsSuccess(int count);

        void onDeleteAllBindingsFailed(String error);
    }

    /**
     * Sends a delete with no body, so only the path names the client. deletedCount is required,
     * which means a success reply without it is reported as a parse failure.
     */
    public void deleteAllBindings(DeleteAllBindingsCallback callback) {
        delete("/bindings/" + clientId, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    if (response.getBoolean("success")) {
                        int count = response.getInt("deletedCount");
                        callback.onDeleteAllBindingsSuccess(count);
                    } else {
                        callback.onDeleteAllBindingsFailed("删除所有绑定关系失败");
                    }
                } catch (JSONException e) {
                    callback.onDeleteAllBindingsFailed("解析响应失败: " + e.getMessage());
                }
            }

            @Override
            public void onError(String error) {
                callback.onDeleteAllBindingsFailed(error);
            }
        });
    }

    /**
     * accountName is the value echoed back by the server, or null when the reply omits it; it is
     * not necessarily the name passed to registerClient.
     */
    public interface ClientRegisterCallback {
        void onRegisterSuccess(boolean isNewClient, String accountName, MembershipInfo membershipInfo);

        void onRegisterFailed(String error);
    }

    public interface MembershipCallback {
        void onGetMembershipSuccess(MembershipInfo membershipInfo);

        void onGetMembershipFailed(String error);
    }

    /**
     * trialOption is built locally with a fixed type, a fixed name and a price of 0.0; only its
     * duration, device limit and features come from the reply.
     */
    public interface MembershipOptionsCallback {
        void onGetMembershipOptionsSuccess(List<MembershipOption> options, MembershipOption trialOption);

        void onGetMembershipOptionsFailed(String error);
    }

    public interface PaymentCallback {
        void onPaymentCreated(PaymentInfo paymentInfo);

        void onPaymentFailed(String error);
    }

    public interface PaymentStatusCallback {
        void onPaymentStatusSuccess(PaymentInfo paymentInfo);

        void onPaymentStatusFailed(String error);
    }

    public interface PaymentHistoryCallback {
        void onGetPaymentHistorySuccess(List<PaymentInfo> payments);

        void onGetPaymentHistoryFailed(String error);
    }

    /**
     * Shared by startTalk and stopTalk; only starting yields a URL.
     */
    public interface TalkCallback {
        void onTalkStarted(String url);

        void onTalkStopped();

        void onTalkFailed(String error);
    }

    /**
     * Mirrors startStream without a command object: url is required in a success reply and no
     * defaults are applied.
     */
    public void startTalk(String deviceId, TalkCallback callback) {
        try {
            JSONObject requestData = new JSONObject();
            requestData.put("clientId", clientId);
            requestData.put("deviceId", deviceId);
            requestData.put("hardwareId", hardwareId);

            post("/device/start_talk", requestData, new ApiCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        if (response.getBoolean("success")) {
                            String url = response.getString("url");
                            callback.onTalkStarted(url);
                        } else {
                            callback.onTalkFailed("启动对讲失败");
                        }
                    } catch (JSONException e) {
                        callback.onTalkFailed("解析响应失败: " + e.getMessage());
                    }
                }

                @Override
                public void onError(String error) {
                    callback.onTalkFailed(error);
                }
            });
        } catch (JSONException e) {
            callback.onTalkFailed("创建请求失败: " + e.getMessage());
        }
    }

    /**
     * No talk state is kept in this class; the request carries the same three IDs that startTalk
     * sent.
     */
    public void stopTalk(String deviceId, TalkCallback callback) {
        try {
            JSONObject requestData = new JSONObject();
            requestData.put("clientId", clientId);
            requestData.put("deviceId", deviceId);
            requestData.put("hardwareId", hardwareId);

            post("/device/stop_talk", requestData, new ApiCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        if (response.getBoolean("success")) {
                            callback.onTalkStopped();
                        } else {
                            callback.onTalkFailed("停止对讲失败");
                        }
                    } catch (JSONException e) {
                        callback.onTalkFailed("解析响应失败: " + e.getMessage());
                    }
                }

                @Override
                public void onError(String error) {
                    callback.onTalkFailed(error);
                }
            });
        } catch (JSONException e) {
            callback.onTalkFailed("创建请求失败: " + e.getMessage());
        }
    }

    /**
     * account_name is sent only when it is non-empty. In the reply handler, the local accountName
     * shadows this parameter and holds the server's account_name or null.
     */
    public void registerClient(String accountName, ClientRegisterCallback callback) {
        try {
            JSONObject requestData = new JSONObject();
            requestData.put("clientId", clientId);
            if (accountName != null && !accountName.isEmpty()) {
                requestData.put("account_name", accountName);
            }

            post("/client/register", requestData, new ApiCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        if (response.getBoolean("success")) {
                            boolean isNewClient = response.getBoolean("isNewClient");
                            String accountName = response.optString("account_name", null);
                            // The membership object and its valid, remainingDays, deviceCount and
                            // deviceLimit fields are required. isNull also treats a missing key as
                            // null, so an absent endDate or type becomes a Java null instead of
                            // failing.
                            JSONObject membershipJson = response.getJSONObject("membership");

                            MembershipInfo membershipInfo = new MembershipInfo(
                                    membershipJson.getBoolean("valid"),
                                    membershipJson.isNull("endDate") ? null : membershipJson.getString("endDate"),
                                    membershipJson.isNull("type") ? null : membershipJson.getString("type"),
                                    membershipJson.getInt("remainingDays"),
                                    membershipJson.getInt("deviceCount"),
                                    membershipJson.getInt("deviceLimit")
                            );

                            callback.onRegisterSuccess(isNewClient, accountName, membershipInfo);
                        } else {
                            callback.onRegisterFailed("注册失败");
                        }
                    } catch (JSONException e) {
                        callback.onRegisterFailed("解析响应失败: " + e.getMessage());
                    }
                }

                @Override
                public void onError(String error) {
                    callback.onRegisterFailed(error);
                }
            });
        } catch (JSONException e) {
            callback.onRegisterFailed("创建请求失败: " + e.getMessage());
        }
    }

    /**
     * Reads the same six membership fields as registerClient, but from the top level of the reply
     * and without checking a success flag; a reply missing any required field is reported as a
     * parse failure.
     */
    public void getMembershipStatus(MembershipCallback callback) {
        get("/client/membership/" + clientId, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    MembershipInfo membershipInfo = new MembershipInfo(
                            response.getBoolean("valid"),
                            response.isNull("endDate") ? null : response.getString("endDate"),
                            response.isNull("type") ? null : response.getString("type"),
                            response.getInt("remainingDays"),
                            response.getInt("deviceCount"),
                            response.getInt("deviceLimit")
                    );
                    callback.onGetMembershipSuccess(membershipInfo);
                } catch (JSONException e) {
                    callback.onGetMembershipFailed("解析响应失败: " + e.getMessage());
                }
            }

            @Override
            public void onError(String error) {
                callback.onGetMembershipFailed(error);
            }
        });
    }

    /**
     * The path carries no client ID, so unlike most requests here this one does not depend on
     * initialize having run.
     */
    public void getMembershipOptions(MembershipOptionsCallback callback) {
        get("/client/membership/options", new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    List<MembershipOption> options = new ArrayList<>();
                    JSONArray optionsArray = response.getJSONArray("options");

                    for (int i = 0; i < optionsArray.length(); i++) {
                        JSONObject optionJson = optionsArray.getJSONObject(i);
                        List<String> features = new ArrayList<>();
                        // features is required for each option, even if it is empty, and one
                        // malformed option fails the whole list.
                        JSONArray featuresArray = optionJson.getJSONArray("features");

                        for (int j = 0; j < featuresArray.length(); j++) {
                            features.add(featuresArray.getString(j));
                        }

                        MembershipOption option = new MembershipOption(
                                optionJson.getString("type"),
                                optionJson.getString("name"),
                                optionJson.getDouble("price"),
                                optionJson.getString("duration"),
                                optionJson.getInt("deviceLimit"),
                                features
                        );
                        options.add(option);
                    }

                    // trial is required, so a reply that has paid options but no trial object
                    // fails entirely.
                    JSONObject trialJson = response.getJSONObject("trial");
                    List<String> trialFeatures = new ArrayList<>();
                    JSONArray trialFeaturesArray = trialJson.getJSONArray("features");
                    for (int i = 0; i < trialFeaturesArray.length(); i++) {
                        trialFeatures.add(trialFeaturesArray.getString(i));
                    }

                    MembershipOption trialOption = new MembershipOption(
                            "trial",
                            "试用会员",
                            0.0,
                            trialJson.getString("duration"),
                            trialJson.getInt("deviceLimit"),
                            trialFeatures
                    );

                    callback.onGetMembershipOptionsSuccess(options, trialOption);
                } catch (JSONException e) {
                    callback.onGetMembershipOptionsFailed("解析响应失败: " + e.getMessage());
                }
            }

            @Override
            public void onError(String error) {
                callback.onGetMembershipOptionsFailed(error);
            }
        });
    }

    /**
     * 创建支付宝支付订单
     */
    public void createAlipayOrder(String membershipType, PaymentCallback callback) {
        // A success reply must carry orderId, orderString, amount and membershipType; orderString
        // is handed to PaymentInfo unchanged.
        try {
            JSONObject requestData = new JSONObject();
            requestData.put("clientId", clientId);
            requestData.put("membershipType", membershipType);

            post("/payment/alipay/create", requestData, new ApiCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        if (response.getBoolean("success")) {
                            PaymentInfo paymentInfo = new PaymentInfo(
                                    response.getString("orderId"),
                                    response.getString("orderString"),
                                    response.getDouble("amount"),
                                    response.getString("membershipType")
                            );
                            callback.onPaymentCreated(paymentInfo);
                        } else {
                            callback.onPaymentFailed("创建支付订单失败");
                        }
                    } catch (JSONException e) {
                        callback.onPaymentFailed("解析响应失败: " + e.getMessage());
                    }
                }

                @Override
                public void onError(String error) {
                    callback.onPaymentFailed(error);
                }
            });
        } catch (JSONException e) {
            callback.onPaymentFailed("创建请求失败: " + e.getMessage());
        }
    }

    /**
     * 查询支付状态
     */
    public void queryPaymentStatus(String orderId, PaymentStatusCallback callback) {
        get("/payment/status/" + orderId, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // No success flag is read. status, membershipType and amount are required, and
                    // the orderId given to PaymentInfo is the one queried, not one taken from the
                    // reply. Unlike the payment history, createdAt and paidAt are passed on as
                    // received, without reformatting.
                    String status = response.getString("status");
                    String membershipType = response.getString("membershipType");
                    double amount = response.getDouble("amount");
                    String createdAt = response.optString("createdAt", null);
                    String paidAt = response.optString("paidAt", null);
                    PaymentInfo paymentInfo = new PaymentInfo(
                            orderId,
                            amount,
                            membershipType,
                            status,
                            createdAt,
                            paidAt
                    );
                    callback.onPaymentStatusSuccess(paymentInfo);
                } catch (JSONException e) {
                    callback.onPaymentStatusFailed("解析响应失败: " + e.getMessage());
                }
            }

            @Override
            public void onError(String error) {
                callback.onPaymentStatusFailed(error);
            }
        });
    }

    /**
     * 获取支付历史记录
     */
    public void getPaymentHistory(PaymentHistoryCallback callback) {
        get("/client/payment/history/" + clientId, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    List<PaymentInfo> payments = new ArrayList<>();
                    JSONArray paymentsArray = response.getJSONArray("payments");

                    for (int i = 0; i < paymentsArray.length(); i++) {
                        JSONObject paymentJson = paymentsArray.getJSONObject(i);
                        // History entries use snake_case keys, unlike the camelCase keys read by
                        // queryPaymentStatus.
                        String createdAt = paymentJson.optString("created_at", null);
                        String paidAt = paymentJson.optString("paid_at", null);

                        PaymentInfo payment = new PaymentInfo(
                                paymentJson.getString("order_id"),
                                paymentJson.getDouble("amount"),
                                paymentJson.getString("membership_type"),
                                paymentJson.getString("status"),
                                createdAt,
                                paidAt
                        );

                        // Format the dates for display
                        if (createdAt != null) {
                            // The raw strings go into the constructor and are then replaced by the
                            // formatted ones. formatDate returns its input when it cannot parse
                            // it, so an unexpected timestamp still shows up as received.
                            payment.setCreatedAt(formatDate(createdAt));
                        }
                        if (paidAt != null) {
                            payment.setPaidAt(formatDate(paidAt));
                        }

                        payments.add(payment);
                    }

                    callback.onGetPaymentHistorySuccess(payments);
                } catch (JSONException e) {
                    callback.onGetPaymentHistoryFailed("解析响应失败: " + e.getMessage());
                }
            }

            @Override
            public void onError(String error) {
                callback.onGetPaymentHistoryFailed(error);
            }
        });
    }

    // Helper method to format dates
    private String formatDate(String isoDate) {
        // An empty input yields an empty string instead of a parse error.
        if (isoDate == null || isoDate.isEmpty()) {
            return "";
        }

        try {
            // Parse ISO 8601 format with milliseconds in UTC
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
            // Both formatters are built on each call because SimpleDateFormat instances are not
            // thread-safe and are therefore not shared. The input must include the milliseconds
            // and the trailing Z exactly; a timestamp without milliseconds fails to parse and is
            // returned unchanged.
            inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            // Output format that's more readable
            SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            // Output is Shanghai time, eight hours ahead of UTC: an input whose time part is
            // 16:30:00.000Z prints as 00:30:00 on the following day.
            outputFormat.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));

            return outputFormat.format(inputFormat.parse(isoDate));
        } catch (Exception e) {
            Log.e(TAG, "Error formatting date: " + isoDate, e);
            return isoDate; // Return original if parsing fails
        }
    }

    /**
     * 设置硬件ID，可以在调用API后动态修改
     *
     * @param hardwareId 新的硬件ID
     * @return 是否设置成功
     */
    public boolean setHardwareId(String hardwareId) {
        // An empty or null ID is refused and returns false without touching the socket.
        if (hardwareId == null || hardwareId.isEmpty()) {
            Log.e(TAG, "设置硬件ID失败：硬件ID不能为空");
            return false;
        }

        // 记录旧的socket连接状态
        boolean wasConnected = socketManager.isConnected();

        // 如果当前已连接，需要先断开连接再重新连接以更新hardwareId
        if (wasConnected) {
            socketManager.disconnect();
        }

        // 更新硬件ID
        this.hardwareId = hardwareId;
        Log.d(TAG, "设置硬件ID: " + hardwareId);

        // 如果之前已连接，重新连接
        if (wasConnected) {
            // The connect triggers the callback installed by initialize, which reads the field
            // just updated. When the socket was not connected, the server learns the new ID only
            // at the next connect, while HTTP requests use it immediately.
            socketManager.connect();
        }

        // true means only that the field was updated; the outcome of the reconnect arrives through
        // the network status callback, not here.
        return true;
    }

    /**
     * 获取当前设置的硬件ID
     *
     * @return 当前硬件ID，如果未设置则返回null
     */
    public String getHardwareId() {
        // Returns whatever initialize or setHardwareId stored last, which can be an empty string
        // if initialize was given one and refused it.
        return this.hardwareId;
    }

    /**
     * 生成新的推荐码或获取已有的推荐码
     */
    public void generateReferralCode(ReferralCodeCallback callback) {
        // A success reply must contain referralCode and isNew; isNew distinguishes a freshly
        // generated code from the existing one.
        try {
            JSONObject requestData = new JSONObject();
            requestData.put("clientId", clientId);

            post("/client/referral/generate", requestData, new ApiCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        if (response.getBoolean("success")) {
                            String code = response.getString("referralCode");
                            boolean isNewCode = response.getBoolean("isNew");
                            callback.onReferralCodeGenerated(code, isNewCode);
                        } else {
                            callback.onReferralCodeFailed("生成推荐码失败");
                        }
                    } catch (JSONException e) {
                        callback.onReferralCodeFailed("解析响应失败: " + e.getMessage());
                    }
                }

                // When checkAuthError matches, only the token listener is told and
                // onReferralCodeFailed is not called, so with no AgcAuthCallback set such a
                // failure reaches no one.
                @Override
                public void onError(String error) {
                    // 首先检查是否为认证错误
                    if (checkAuthError(error)) {
                        // 如果是认证错误，已经通过checkAuthError处理并通知回调
                        return;
                    }
                    callback.onReferralCodeFailed(error);
                }
            });
        } catch (JSONException e) {
            callback.onReferralCodeFailed("创建请求失败: " + e.getMessage());
        }
    }

    /**
     * 获取客户端的推荐码信息
     */
    public void getReferralCode(ReferralInfoCallback callback) {
        get("/client/referral/" + clientId, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    if (response.getBoolean("success")) {
                        // 检查客户端是否有推荐码
                        if (response.getBoolean("hasReferralCode")) {
                            // When hasReferralCode is true, the code and successfulReferrals are
                            // required and createdAt is optional. When it is false, the callback
                            // receives false, null, null and 0.
                            String code = response.getString("referralCode");
                            String createdAt = response.optString("createdAt", null);
                            int referrals = response.getInt("successfulReferrals");

                            callback.onReferralInfoReceived(true, code, createdAt, referrals);
                        } else {
                            // 客户端没有推荐码
                            callback.onReferralInfoReceived(false, null, null, 0);
                        }
                    } else {
                        callback.onReferralInfoFailed("获取推荐码信息失败");
                    }
                } catch (JSONException e) {
                    callback.onReferralInfoFailed("解析响应失败: " + e.getMessage());
                }
            }

            // Same authentication handling as generateReferralCode: a matching error is not
            // forwarded to the caller.
            @Override
            public void onError(String error) {
                // 检查是否为认证错误
                if (checkAuthError(error)) {
                    return;
                }
                callback.onReferralInfoFailed(error);
            }
        });
    }

    /**
     * 使用推荐码
     */
    public void useReferralCode(String referralCode, UseReferralCallback callback) {
        // On success the reply carries the referrer's ID and this client's membership after
        // redemption, parsed with the same required fields as registerClient.
        try {
            JSONObject requestData = new JSONObject();
            requestData.put("clientId", clientId);
            requestData.put("referralCode", referralCode);

            post("/client/referral/redeem", requestData, new ApiCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        if (response.getBoolean("success")) {
                            String referrerClientId = response.getString("referrerClientId");

                            JSONObject membershipJson = response.getJSONObject("membership");
                            MembershipInfo membershipInfo = new MembershipInfo(
                                    membershipJson.getBoolean("valid"),
                                    membershipJson.isNull("endDate") ? null : membershipJson.getString("endDate"),
                                    membershipJson.isNull("type") ? null : membershipJson.getString("type"),
                                    membershipJson.getInt("remainingDays"),
                                    membershipJson.getInt("deviceCount"),
                                    membershipJson.getInt("deviceLimit")
                            );

                            callback.onReferralCodeUsed(referrerClientId, membershipInfo);
                        } else {
                            callback.onReferralCodeUseFailed("使用推荐码失败");
                        }
                    } catch (JSONException e) {
                        callback.onReferralCodeUseFailed("解析响应失败: " + e.getMessage());
                    }
                }

                @Override
                public void onError(String error) {
                    // 检查是否为认证错误
                    if (checkAuthError(error)) {
                        return;
                    }
                    callback.onReferralCodeUseFailed(error);
                }
            });
        } catch (JSONException e) {
            callback.onReferralCodeUseFailed("创建请求失败: " + e.getMessage());
        }
    }

    /**
     * 获取推荐历史记录
     */
    public void getReferralHistory(ReferralHistoryCallback callback) {
        get("/client/referral/history/" + clientId, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    if (response.getBoolean("success")) {
                        // 解析被该客户端推荐的用户列表
                        List<ReferralUser> referredUsers = new ArrayList<>();
                        // referredUsers is required, and every entry needs clientId, accountName
                        // and referredAt; an empty array yields an empty list.
                        JSONArray usersArray = response.getJSONArray("referredUsers");

                        for (int i = 0; i < usersArray.length(); i++) {
                            JSONObject userJson = usersArray.getJSONObject(i);
                            referredUsers.add(new ReferralUser(
                                    userJson.getString("clientId"),
                                    userJson.getString("accountName"),
                                    userJson.getString("referredAt")
                            ));
                        }

                        // 解析推荐该客户端的信息
                        ReferredByInfo referredByInfo = null;
                        // referredByInfo is optional: when it is absent or not an object it
                        // becomes null, meaning no referrer is reported. When it is present, all
                        // four of its fields are required.
                        JSONObject referredByJson = response.optJSONObject("referredByInfo");

                        if (referredByJson != null) {
                            referredByInfo = new ReferredByInfo(
                                    referredByJson.getString("referrerClientId"),
                                    referredByJson.getString("referrerAccountName"),
                                    referredByJson.getString("referredAt"),
                                    referredByJson.getString("referralCode")
                            );
                        }

                        callback.onReferralHistoryReceived(referredUsers, referredByInfo);
                    } else {
                        callback.onReferralHistoryFailed("获取推荐历史记录失败");
                    }
                } catch (JSONException e) {
                    callback.onReferralHistoryFailed("解析响应失败: " + e.getMessage());
                }
            }

            @Override
            public void onError(String error) {
                // 检查是否为认证错误
                if (checkAuthError(error)) {
                    return;
                }
                callback.onReferralHistoryFailed(error);
            }
        });
    }

    // 回调接口定义
    public interface ReferralCodeCallback {
        void onReferralCodeGenerated(String referralCode, boolean isNew);

        void onReferralCodeFailed(String error);
    }

    public interface ReferralInfoCallback {
        void onReferralInfoReceived(boolean hasReferralCode, String referralCode,
                                    String createdAt, int successfulReferrals);

        void onReferralInfoFailed(String error);
    }

    public interface UseReferralCallback {
        void onReferralCodeUsed(String referrerClientId, MembershipInfo membershipInfo);

        void onReferralCodeUseFailed(String error);
    }

    public interface ReferralHistoryCallback {
        void onReferralHistoryReceived(List<ReferralUser> referredUsers, ReferredByInfo referredByInfo);

        void onReferralHistoryFailed(String error);
    }

    // 数据模型类

    public static class ReferralUser {
        /**
         * Fields are assigned only by the constructor and have no setters, so each instance stays
         * as it was parsed from the history reply.
         */
        private String clientId;
        private String accountName;
        private String referredAt;

        public ReferralUser(String clientId, String accountName, String referredAt) {
            this.clientId = clientId;
            this.accountName = accountName;
            this.referredAt = referredAt;
        }

        public String getClientId() {
            return clientId;
        }

        public String getAccountName() {
            return accountName;
        }

        public String getReferredAt() {
            return referredAt;
        }
    }

    public static class ReferredByInfo {
        /**
         * Like ReferralUser, set once from the reply and read-only afterwards.
         */
        private String referrerClientId;
        private String referrerAccountName;
        private String referredAt;
        private String referralCode;

        public ReferredByInfo(String referrerClientId, String referrerAccountName,
                              String referredAt, String referralCode) {
            this.referrerClientId = referrerClientId;
            this.referrerAccountName = referrerAccountName;
            this.referredAt = referredAt;
            this.referralCode = referralCode;
        }

        public String getReferrerClientId() {
            return referrerClientId;
        }

        public String getReferrerAccountName() {
            return referrerAccountName;
        }

        public String getReferredAt() {
            return referredAt;
        }

        public String getReferralCode() {
            return referralCode;
        }
    }

    /**
     * 告警事件回调接口
     */
    public interface AlarmEventCallback {
        /**
         * 告警事件回调
         * @param deviceId 设备ID
         * @param eventType 事件类型
         * @param eventData 事件数据JSON对象
         * @param timestamp 时间戳
         */
        void onAlarmEvent(String deviceId, String eventType, JSONObject eventData, long timestamp);
    }

    /**
     * 设备推送令牌注册回调接口
     */
    public interface DeviceTokenCallback {
        /**
         * Shared by registerDeviceToken and deleteDeviceToken.
         */
        void onDeviceTokenSuccess();
        void onDeviceTokenFailed(String error);
    }

    /**
     * 设置告警事件回调
     * @param callback 回调接口
     */
    public void setAlarmEventCallback(AlarmEventCallback callback) {
        this.alarmEventCallback = callback;
    }

    // 告警事件回调字段
    private AlarmEventCallback alarmEventCallback;

    /**
     * 注册设备推送令牌
     * @param deviceToken 设备推送令牌
     * @param platform 平台类型（ios/android）
     * @param callback 回调
     */
    public void registerDeviceToken(String deviceToken, String platform, DeviceTokenCallback callback) {
        try {
            // Only the exact lowercase strings ios and android pass. The check runs before the
            // body is built, so any other value fails at once without a network call.
            if (!"ios".equals(platform) && !"android".equals(platform)) {
                callback.onDeviceTokenFailed("平台类型必须是 'ios' 或 'android'");
                return;
            }

            JSONObject requestData = new JSONObject();
            requestData.put("clientId", clientId);
            requestData.put("deviceToken", deviceToken);
            requestData.put("platform", platform);
            // hardwareId is sent on registration only; deleteDeviceToken sends just clientId and
            // the token.
            requestData.put("hardwareId", hardwareId);

            post("/client/register-device-token", requestData, new ApiCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        if (response.getBoolean("success")) {
                            callback.onDeviceTokenSuccess();
                        } else {
                            callback.onDeviceTokenFailed("注册推送令牌失败");
                        }
                    } catch (JSONException e) {
                        callback.onDeviceTokenFailed("解析响应失败: " + e.getMessage());
                    }
                }

                @Override
                public void onError(String error) {
                    checkAuthError(error);
                    callback.onDeviceTokenFailed(error);
                }
            });
        } catch (JSONException e) {
            callback.onDeviceTokenFailed("创建请求失败: " + e.getMessage());
        }
    }

    /**
     * 删除设备推送令牌
     * @param deviceToken 设备推送令牌
     * @param callback 回调
     */
    public void deleteDeviceToken(String deviceToken, DeviceTokenCallback callback) {
        try {
            JSONObject requestData = new JSONObject();
            requestData.put("clientId", clientId);
            requestData.put("deviceToken", deviceToken);

            // The token travels in the request body rather than in the path.
            delete("/client/device-token", requestData, new ApiCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        if (response.getBoolean("success")) {
                            callback.onDeviceTokenSuccess();
                        } else {
                            callback.onDeviceTokenFailed("删除推送令牌失败");
                        }
                    } catch (JSONException e) {
                        callback.onDeviceTokenFailed("解析响应失败: " + e.getMessage());
                    }
                }

                @Override
                public void onError(String error) {
                    checkAuthError(error);
                    callback.onDeviceTokenFailed(error);
                }
            });
        } catch (JSONException e) {
            callback.onDeviceTokenFailed("创建请求失败: " + e.getMessage());
        }
    }

    /**
     * 告警事件信息类
     */
    public static class AlarmEvent {
        private long id;
        private String eventType;
        private JSONObject eventData;
        private String createdAt;

        public AlarmEvent(long id, String eventType, JSONObject eventData, String createdAt) {
            this.id = id;
            this.eventType = eventType;
            this.eventData = eventData;
            this.createdAt = createdAt;
        }

        public long getId() {
            return id;
        }

        public String getEventType() {
            return eventType;
        }

        public JSONObject getEventData() {
            return eventData;
        }

        public String getCreatedAt() {
            return createdAt;
        }
    }

    /**
     * 获取设备告警事件回调接口
     */
    public interface GetAlarmsCallback {
        /**
         * 成功回调
         * @param alarms 告警事件列表
         * @param total 总数量
         */
        void onGetAlarmsSuccess(List<AlarmEvent> alarms, int total);

        /**
         * 失败回调
         * @param error 错误信息
         */
        void onGetAlarmsFailed(String error);
    }

    /**
     * 获取设备告警事件（分页）
     * @param deviceId 设备ID
     * @param limit 每页数量
     * @param offset 偏移量
     * @param callback 回调
     */
    public void getDeviceAlarms(String deviceId, int limit, int offset, GetAlarmsCallback callback) {
        // Locale.US keeps the numbers in ASCII digits. For clientId c1, deviceId d9, limit 20 and
        // offset 40 the path is /device/alarms/c1/d9?limit=20&offset=40. The IDs are inserted
        // without escaping.
        String url = String.format(Locale.US, "/device/alarms/%s/%s?limit=%d&offset=%d",
                clientId, deviceId, limit, offset);

        get(url, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // 检查是否有错误响应
                    if (response.has("error")) {
                        String error = response.getString("error");
                        callback.onGetAlarmsFailed(error);
                        return;
                    }

                    List<AlarmEvent> alarms = new ArrayList<>();
                    // total is passed through as reported and can exceed the number of entries on
                    // this page. Each entry needs id, eventType, an eventData object and
                    // createdAt, and one bad entry fails the whole page.
                    int total = response.getInt("total");
                    JSONArray alarmArray = response.getJSONArray("alarms");

                    for (int i = 0; i < alarmArray.length(); i++) {
                        JSONObject alarmJson = alarmArray.getJSONObject(i);
                        AlarmEvent alarm = new AlarmEvent(
                                alarmJson.getLong("id"),
                                alarmJson.getString("eventType"),
                                alarmJson.getJSONObject("eventData"),
                                alarmJson.getString("createdAt")
                        );
                        alarms.add(alarm);
                    }

                    callback.onGetAlarmsSuccess(alarms, total);
                } catch (JSONException e) {
                    callback.onGetAlarmsFailed("解析响应失败: " + e.getMessage());
                }
            }

            @Override
            public void onError(String error) {
                // 检查是否为认证错误
                checkAuthError(error);
                callback.onGetAlarmsFailed(error);
            }
        });
    }

    /**
     * 按时间范围获取设备告警事件（支持分页）
     * @param deviceId 设备ID
     * @param startTime 开始时间（毫秒时间戳）
     * @param endTime 结束时间（毫秒时间戳）
     * @param limit 每页数量
     * @param offset 偏移量
     * @param callback 回调
     */
    public void getDeviceAlarmsWithTimeRange(String deviceId, long startTime, long endTime, int limit, int offset, GetAlarmsCallback callback) {
        // With the same IDs, startTime 1000, endTime 5000, limit 50 and offset 0 give
        // /device/alarms/c1/d9/range?startTime=1000&endTime=5000&limit=50&offset=0.
        String url = String.format(Locale.US, "/device/alarms/%s/%s/range?startTime=%d&endTime=%d&limit=%d&offset=%d",
                clientId, deviceId, startTime, endTime, limit, offset);

        get(url, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // Parsing is the same as in getDeviceAlarms, including the check for an error
                    // key.
                    if (response.has("error")) {
                        String error = response.getString("error");
                        callback.onGetAlarmsFailed(error);
                        return;
                    }

                    List<AlarmEvent> alarms = new ArrayList<>();
                    int total = response.getInt("total");
                    JSONArray alarmArray = response.getJSONArray("alarms");

                    for (int i = 0; i < alarmArray.length(); i++) {
                        JSONObject alarmJson = alarmArray.getJSONObject(i);
                        AlarmEvent alarm = new AlarmEvent(
                                alarmJson.getLong("id"),
                                alarmJson.getString("eventType"),
                                alarmJson.getJSONObject("eventData"),
                                alarmJson.getString("createdAt")
                        );
                        alarms.add(alarm);
                    }

                    callback.onGetAlarmsSuccess(alarms, total);
                } catch (JSONException e) {
                    callback.onGetAlarmsFailed("解析响应失败: " + e.getMessage());
                }
            }

            @Override
            public void onError(String error) {
                checkAuthError(error);
                callback.onGetAlarmsFailed(error);
            }
        });
    }

    /**
     * 增量拉取设备告警事件
     * @param deviceId 设备ID
     * @param lastAlarmTime 最后一条告警的时间戳
     * @param callback 回调
     */
    public void getDeviceAlarmsIncremental(String deviceId, long lastAlarmTime, GetAlarmsCallback callback) {
        // The window ends at this device's current clock, and only the first 50 alarms are
        // requested. When total exceeds 50, the rest has to be fetched with
        // getDeviceAlarmsWithTimeRange and a larger offset.
        long endTime = System.currentTimeMillis();
        getDeviceAlarmsWithTimeRange(deviceId, lastAlarmTime, endTime, 50, 0, callback);
    }

    /**
     * 获取设备配置信息回调接口
     */
    public interface DeviceConfigCallback {
        /**
         * 成功回调
         * @param deviceId 设备ID
         * @param config 设备配置对象
         */
        void onGetDeviceConfigSuccess(String deviceId, DeviceConfig config);

        /**
         * 失败回调
         * @param error 错误信息
         */
        void onGetDeviceConfigFailed(String error);
    }

    /**
     * 获取设备配置信息
     * @param deviceId 设备ID
     * @param callback 回调接口
     */
    public void getDeviceConfig(String deviceId, DeviceConfigCallback callback) {
        get("/device/config/" + clientId + "/" + deviceId, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // 检查是否有错误响应
                    if (response.has("error")) {
                        String error = response.getString("error");
                        callback.onGetDeviceConfigFailed(error);
                        return;
                    }

                    // The device ID reported to the caller is the one in the reply, not the one
                    // requested. The config object is converted by DeviceConfig.fromJson.
                    String returnedDeviceId = response.getString("deviceId");
                    JSONObject configJson = response.getJSONObject("config");

                    // 解析设备配置
                    DeviceConfig config = DeviceConfig.fromJson(configJson);

                    callback.onGetDeviceConfigSuccess(returnedDeviceId, config);
                } catch (JSONException e) {
                    Log.e(TAG, "解析设备配置失败: " + e.getMessage());
                    callback.onGetDeviceConfigFailed("解析响应失败: " + e.getMessage());
                }
            }

            @Override
            public void onError(String error) {
                // 检查是否为认证错误
                checkAuthError(error);
                callback.onGetDeviceConfigFailed(error);
            }
        });
    }

    /**
     * 设备配置控制回调接口
     */
    public interface ControlConfigCallback {
        /**
         * 成功回调
         */
        void onControlConfigSuccess();

        /**
         * 失败回调
         * @param error 错误信息
         */
        void onControlConfigFailed(String error);
    }

    /**
     * 发送设备配置控制命令
     * @param deviceId 设备ID
     * @param config 设备配置对象
     * @param callback 回调接口
     */
    public void controlDeviceConfig(String deviceId, DeviceConfig config, ControlConfigCallback callback) {
        try {
            JSONObject requestData = new JSONObject();
            requestData.put("clientId", clientId);
            requestData.put("deviceId", deviceId);
            // config.toJson() is nested under config, the same key that getDeviceConfig and the
            // update push read back.
            requestData.put("config", config.toJson());

            post("/device/control-config", requestData, new ApiCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        if (response.getBoolean("success")) {
                            callback.onControlConfigSuccess();
                        } else {
                            callback.onControlConfigFailed("控制设备配置失败");
                        }
                    } catch (JSONException e) {
                        callback.onControlConfigFailed("解析响应失败: " + e.getMessage());
                    }
                }

                @Override
                public void onError(String error) {
                    // 检查是否为认证错误
                    checkAuthError(error);
                    callback.onControlConfigFailed(error);
                }
            });
        } catch (JSONException e) {
            callback.onControlConfigFailed("创建请求失败: " + e.getMessage());
        }
    }

    /**
     * 设备配置更新通知回调接口
     * 当设备配置被更改时，会收到此通知
     */
    public interface DeviceConfigUpdateCallback {
        /**
         * 配置更新通知回调
         * @param deviceId 设备ID
         * @param config 更新后的配置
         */
        void onDeviceConfigUpdated(String deviceId, DeviceConfig config);
    }

    /**
     * 设置设备配置更新回调
     * @param callback 回调接口
     */
    public void setDeviceConfigCallback(DeviceConfigUpdateCallback callback) {
        // 注册设备配置更新通知的接收
        socketManager.on("device_config_update", (data) -> {
            try {
                // Unlike the other push callbacks, this one is not stored in a field: the handler
                // captures it, and every call to this method calls on again for this event. It
                // does not depend on initialize. deviceId and a config object are required, or the
                // update is dropped with a log line.
                String deviceId = data.getString("deviceId");
                JSONObject configJson = data.getJSONObject("config");

                // 解析设备配置
                DeviceConfig config = DeviceConfig.fromJson(configJson);

                // 触发回调
                callback.onDeviceConfigUpdated(deviceId, config);
            } catch (JSONException e) {
                Log.e(TAG, "解析设备配置更新通知失败", e);
            }
        });
    }
}
