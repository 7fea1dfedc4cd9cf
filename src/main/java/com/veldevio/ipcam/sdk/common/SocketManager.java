/*
 * Wraps a Socket.IO client socket for the SDK. The constructor builds the reconnection options and
 * a first socket, and each rebuild (new token or new server URL) makes a fresh socket from the
 * same options. A rebuild reattaches the built-in connect, disconnect and connect-error handlers
 * and replays the listeners saved by on(). One isConnected flag, set and cleared by those
 * handlers, by disconnect() and by setAgcToken, gates emit() and connect(), while
 * isManualDisconnect picks whether a drop reaches the ConnectCallback as onDisconnect or
 * onNetworkError. The token and URL only take effect when a socket is created, so callers set them
 * before connect().
 */
package com.veldevio.ipcam.sdk.common;

import android.util.Log;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketManager {
    private static final String TAG = "SocketManager";
    /**
     * Replaced by createSocket on every rebuild; handlers attached to an old instance reach the
     * new one only through recreateSocket.
     */
    private Socket socket;
    private String serverUrl;
    private ConnectCallback connectCallback;
    private boolean isConnected = false;
    /**
     * Keyed by event name, so each event holds at most one wrapped listener; recreateSocket
     * replays this map onto every new socket.
     */
    private final Map<String, Emitter.Listener> listeners = new HashMap<>();
    /**
     * Set by disconnect() and cleared by connect(), so a drop while it is false is reported as a
     * network error.
     */
    private boolean isManualDisconnect = false;
    /**
     * Shared by every socket this class creates; only its auth field changes, in createSocket.
     */
    private IO.Options options; // 配置选项，用于设置认证信息
    private String agcToken; // AGC Token，用于Socket鉴权

    public interface ConnectCallback {
        void onConnect();
        void onDisconnect();
        void onNetworkError();
        /**
         * Authentication failures take the network-error path unless an implementation overrides
         * this.
         */
        default void onAuthError() {
            // 默认实现，子类可以重写
            onNetworkError();
        }
    }

    public interface SocketCallback {
        void onEvent(JSONObject data);
    }

    public SocketManager(String serverUrl) {
        this.serverUrl = serverUrl;
        try {
            // 初始化Socket配置选项
            options = new IO.Options();
            // Retries with no practical attempt limit, waiting between 1000 ms and 5000 ms between
            // tries.
            options.reconnection = true;
            options.reconnectionAttempts = Integer.MAX_VALUE;
            options.reconnectionDelay = 1000;
            options.reconnectionDelayMax = 5000;

            // 初始创建socket（可能在没有Token的情况下）
            createSocket();
            configureSocketEvents();

        } catch (URISyntaxException e) {
            // On a malformed URL the socket stays null, so connect, emit, on and off do nothing
            // until a rebuild succeeds.
            Log.e(TAG, "Socket初始化失败", e);
        }
    }

    /**
     * 设置AGC Token，用于Socket鉴权
     * @param token AGC Token
     */
    public void setAgcToken(String token) {
        // A null or unchanged token does nothing; only a new value forces a rebuild, because the
        // auth map is read when the socket is created.
        if (token != null && !token.equals(agcToken)) {
            this.agcToken = token;
            Log.d(TAG, "AGC Token已设置，重新初始化Socket");
            
            // 在重新创建socket之前保存当前连接状态
            // isActive also counts a socket that is still connecting or reconnecting.
            final boolean wasConnected = isConnected || (socket != null && socket.isActive());
            
            // 断开现有的连接（如果有）
            if (socket != null) {
                // Removing every handler first means this teardown reaches the ConnectCallback as
                // neither onDisconnect nor onNetworkError.
                socket.off();
                socket.disconnect();
                // The off() above keeps the disconnect handler from clearing the flag.
                isConnected = false;
            }
            
            // 重新创建socket，这样新的Token才会生效
            try {
                recreateSocket();
                
                // 确保如果之前已连接，重新连接
                if (wasConnected) {
                    // isConnected was cleared above, so connect() passes its guard and opens the
                    // new socket carrying the new token.
                    connect();
                }
            } catch (URISyntaxException e) {
                Log.e(TAG, "重新初始化Socket失败", e);
            }
        }
    }

    /**
     * 更换服务器地址：按新地址重建socket，重新挂上事件监听，调用方随后connect
     * @param serverUrl 服务器地址
     */
    public void setServerUrl(String serverUrl) {
        // The caller has disconnected the old socket; its disconnect event still reports as usual.
        this.serverUrl = serverUrl;
        try {
            // Unlike setAgcToken, this neither detaches nor disconnects the old socket and does
            // not reconnect; the caller calls connect() next.
            recreateSocket();
        } catch (URISyntaxException e) {
            Log.e(TAG, "重新初始化Socket失败", e);
        }
    }

    /**
     * 重新创建socket，并重新挂上事件监听（包括通过on()注册的）
     */
    private void recreateSocket() throws URISyntaxException {
        // The socket is replaced first so that both the built-in handlers and the saved listeners
        // land on the new instance.
        createSocket();
        configureSocketEvents(); // 重要：重新配置事件监听器
        // 重新挂上通过on()注册的事件监听
        for (Map.Entry<String, Emitter.Listener> entry : listeners.entrySet()) {
            socket.on(entry.getKey(), entry.getValue());
        }
    }

    /**
     * 创建Socket实例
     */
    private void createSocket() throws URISyntaxException {
        // 在socket创建时配置鉴权信息，而不是在connect时
        // 如果有AGC Token，则配置鉴权
        if (agcToken != null && !agcToken.isEmpty()) {
            // Socket.IO sends this map as the handshake auth payload, under the key "token".
            options.auth = new HashMap<>();
            options.auth.put("token", agcToken);
            Log.d(TAG, "使用AGC Token创建Socket");
        } else {
            // 没有Token时，清除auth配置，使用默认配置
            options.auth = null;
            Log.d(TAG, "使用默认配置创建Socket（无Token）");
        }
        
        // 创建socket时传递配置选项
        socket = IO.socket(serverUrl, options);
    }
    
    /**
     * 配置Socket事件监听器
     */
    private void configureSocketEvents() {
        socket.on(Socket.EVENT_CONNECT, args -> {
            // This flag gates both emit() and connect(). These handlers set it; disconnect() and
            // setAgcToken also clear it.
            isConnected = true;
            Log.d(TAG, "Socket连接成功");
            if (connectCallback != null) {
                connectCallback.onConnect();
            }
        });

        // Fires for manual and unexpected drops alike; isManualDisconnect chooses which callback
        // runs.
        socket.on(Socket.EVENT_DISCONNECT, args -> {
            isConnected = false;
            Log.d(TAG, "Socket断开连接");
            if (connectCallback != null) {
                if (isManualDisconnect) {
                    connectCallback.onDisconnect();
                } else {
                    connectCallback.onNetworkError();
                }
            }
        });

        socket.on(Socket.EVENT_CONNECT_ERROR, args -> {
            Log.e(TAG, "Socket连接错误: " + args[0]);
            // 检查是否是认证错误
            if (args.length > 0 && args[0] != null) {
                String errorMsg = args[0].toString();
                // The match is case-sensitive substring search: an error reading "Unauthorized"
                // triggers onAuthError, while other errors are only logged and no callback runs.
                if (errorMsg.contains("Authentication") || errorMsg.contains("Unauthorized") || errorMsg.contains("auth")) {
                    Log.e(TAG, "Socket认证失败，请检查AGC Token");
                    if (connectCallback != null) {
                        connectCallback.onAuthError();
                    }
                }
            }
        });
    }

    /**
     * 设置连接回调
     * @param callback 连接回调接口
     */
    public void setConnectCallback(ConnectCallback callback) {
        // A callback registered after the socket has connected still gets one onConnect at once.
        this.connectCallback = callback;
        // 如果已经连接，立即调用onConnect
        if (isConnected && callback != null) {
            callback.onConnect();
        }
    }

    /**
     * 连接Socket服务器（异步）
     * 注意：Token已在创建socket时配置，这里直接连接即可
     */
    public void connect() {
        // A socket that is mid-reconnect leaves the flag false, so this call still reaches
        // socket.connect().
        if (socket != null && !isConnected) {
            // Token已在createSocket时配置，直接连接
            socket.connect();
            // Reset so that the next unexpected drop is reported through onNetworkError.
            isManualDisconnect = false;
        }
    }

    /**
     * 断开Socket连接
     */
    public void disconnect() {
        if (socket != null) {
            isManualDisconnect = true;
            socket.disconnect();
            // Cleared at once: the disconnect event comes later on the socket's thread, and a
            // connect() right after this call must not be skipped.
            isConnected = false;
        }
    }

    /**
     * 发送事件到服务器
     * @param event 事件名称
     * @param data 事件数据
     */
    public void emit(String event, Object data) {
        // Events sent while disconnected are dropped after a warning, not queued.
        if (socket != null && isConnected) {
            socket.emit(event, data);
            Log.d(TAG, "发送事件: " + event + ", 数据: " + data);
        } else {
            Log.w(TAG, "Socket未连接，无法发送事件: " + event);
        }
    }

    /**
     * 监听服务器事件
     * @param event 事件名称
     * @param callback 事件回调
     */
    public void on(String event, SocketCallback callback) {
        // With a null socket the listener is not saved either, so it will not be replayed after a
        // later rebuild.
        if (socket != null) {
            // 如果已经存在该事件的监听器，先移除
            if (listeners.containsKey(event)) {
                // Detaching the old wrapper keeps exactly one handler per event name on the
                // socket.
                socket.off(event, listeners.get(event));
            }

            Emitter.Listener listener = args -> {
                try {
                    // Only the first argument is used, and events without arguments never reach
                    // the callback.
                    if (args.length > 0) {
                        // Other payloads are wrapped, e.g. a string "ok" reaches the callback as
                        // {"data":"ok"}.
                        if (args[0] instanceof JSONObject) {
                            callback.onEvent((JSONObject) args[0]);
                        } else {
                            // 尝试将参数转换为JSONObject
                            JSONObject json = new JSONObject();
                            json.put("data", args[0].toString());
                            callback.onEvent(json);
                        }
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "解析事件数据失败: " + event, e);
                }
            };

            listeners.put(event, listener);
            socket.on(event, listener);
            Log.d(TAG, "添加事件监听: " + event);
        }
    }

    /**
     * 移除事件监听
     * @param event 事件名称
     */
    public void off(String event) {
        // Only listeners added through on() can be removed; the built-in handlers stay attached.
        if (socket != null && listeners.containsKey(event)) {
            socket.off(event, listeners.get(event));
            listeners.remove(event);
            Log.d(TAG, "移除事件监听: " + event);
        }
    }

    /**
     * 检查Socket是否已连接
     * @return 连接状态
     */
    public boolean isConnected() {
        // Reports the flag, not the socket's own state, so it can lag behind a connect or drop in
        // progress.
        return isConnected;
    }
}
