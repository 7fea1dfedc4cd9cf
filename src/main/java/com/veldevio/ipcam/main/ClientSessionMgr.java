/*
 * Singleton that links the signed-in AGConnect user to the camera client SDK. initialize()
 * requests a fresh AGC token and hands it to ClientSDK, then starts a 20-minute refresh loop on a
 * main-looper Handler. It then initializes and connects the SDK, registering first when
 * registerClient asked for it, and finally runs the requests that ensureInitialized queued
 * meanwhile. The bound-device list lives in deviceInfoList under deviceListLock, is sorted
 * online-first, is mirrored as JSON into SharedPreferences, and reaches listeners only as copies
 * through notifyCallback with an EVENT_* code. Membership info is cached in the same preferences
 * with a save timestamp, and a forced disconnect signs out, wipes that state and warns the user.
 */
package com.veldevio.ipcam.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.huawei.agconnect.auth.AGCAuthException;
import com.huawei.agconnect.auth.AGConnectAuth;
import com.huawei.agconnect.auth.AGConnectUser;
import com.huawei.agconnect.auth.TokenResult;
import com.huawei.agconnect.core.service.auth.OnTokenListener;
import com.huawei.agconnect.core.service.auth.TokenSnapshot;
import com.huawei.agconnect.exception.AGCNetworkException;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.veldevio.ipcam.XkApplication;
import com.veldevio.ipcam.sdk.IPCameraSDK;
import com.veldevio.ipcam.sdk.client.ClientSDK;
import com.veldevio.ipcam.sdk.model.DeviceInfo;
import com.veldevio.ipcam.sdk.model.MembershipInfo;
import com.veldevio.ipcam.util.DeviceIdUtils;
import com.veldevio.ipcam.util.Util;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 会话管理类 负责令牌刷新、设备绑定等功能
 */
public class ClientSessionMgr {
    private static final String TAG = "ClientSessionMgr";
    /**
     * Event codes passed as msgid to OnResponseCallback.onResult. EVENT_CAMERA_LIST carries a
     * List<DeviceInfo> copy, or the error string when the status is failed. EVENT_FORCE_DISCONNECT
     * carries the server message, and the network events carry null.
     */
    public static final int EVENT_CAMERA_LIST = 1;
    public static final int EVENT_FORCE_DISCONNECT = 2;
    public static final int EVENT_NETWORK_CONNECT = 3;
    public static final int EVENT_NETWORK_DISCONNECT = 4;
    public static final int EVENT_NETWORK_ERROR = 5;
    /**
     * Live device list. Every read and write in this class happens inside synchronized
     * (deviceListLock), and listeners only receive copies, so they never iterate it while another
     * thread re-sorts it.
     */
    List<DeviceInfo> deviceInfoList = new ArrayList<>();

    // 响应状态常量
    public static final int RESPONSE_STATUS_SUCCESS = 0;
    /**
     * Only the bindings-failure path in updateCameraList sends RESPONSE_STATUS_FAILED; every other
     * notification uses RESPONSE_STATUS_SUCCESS.
     */
    public static final int RESPONSE_STATUS_FAILED = -1;

    /**
     * Created lazily by getInstance and reset to null by destroy. The first Context given is the
     * one kept; later calls ignore their argument.
     */
    private static ClientSessionMgr instance;
    private ClientSDK clientSDK;
    private IPCameraSDK sdk;
    private final Object deviceListLock = new Object();
    /**
     * isInitialize decides whether ensureInitialized runs a request now or queues it.
     * isInitializing stops a second token request from starting while one is in flight.
     */
    private boolean isInitialize = false;
    Context mContext;
    /**
     * Holds requests that arrived before the session was ready. processPendingRequests drains it
     * once, after a successful connect or register.
     */
    private List<Runnable> pendingRequests = new ArrayList<>();
    private boolean isInitializing = false;
    private Handler tokenRefreshHandler;
    /**
     * The single scheduled refresh that stopTokenRefresh can cancel. scheduleTokenRefresh and the
     * retry path both overwrite it.
     */
    private Runnable tokenRefreshRunnable;
    private OnTokenListener tokenListener;

    /**
     * 20 * 60 * 1000 = 1,200,000 ms.
     */
    private static final long TOKEN_REFRESH_INTERVAL = 20 * 60 * 1000; // 20分钟刷新一次
    XkApplication app;

    /**
     * Changed on the UI thread and read from SDK threads, so it is a copy-on-write list.
     */
    List<OnResponseCallback> responseCallbacks = new CopyOnWriteArrayList<>();

    // 会员信息缓存
    private static final String PREF_NAME = "membership_prefs";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, the maximum age before cached membership info counts as
     * stale.
     */
    private static final long ONE_DAY_IN_MILLIS = 86400000L;
    private static final String KEY_MEMBERSHIP_TIMESTAMP = "membership_timestamp";
    private static final String KEY_MEMBERSHIP_INFO = "membership_info";
    private static final String KEY_CACHED_DEVICE_LIST = "cached_device_list";

    /**
     * Set by registerClient. When true at token success, initialize registers the client before
     * connecting, and both fields are then reset.
     */
    boolean needRegister = false;
    ClientSDK.ClientRegisterCallback registerCallback;

    private ClientSessionMgr(Context context) {
        this.mContext = context;
        // The main looper makes every scheduled refresh run on the UI thread, whichever thread
        // created the manager.
        tokenRefreshHandler = new Handler(Looper.getMainLooper());
        // The application context must be an XkApplication, or this cast throws and the manager is
        // never built.
        app = (XkApplication)mContext.getApplicationContext();
        String serverUrl = app.getServerUrl();
        sdk = new IPCameraSDK(serverUrl);
        clientSDK = sdk.getClientSDK();

        // Tags crash reports with the AGC uid when someone is already signed in at construction
        // time.
        if (AGConnectAuth.getInstance().getCurrentUser() != null) {
            CrashReport.setUserId(AGConnectAuth.getInstance().getCurrentUser().getUid());
        }
    }

    /**
     * 刷新令牌
     */
    private void refreshToken() {
        // getToken(true) asks for a new token instead of a cached one. Success pushes it into the
        // SDK and re-arms the 20-minute timer, so the loop keeps itself alive only through
        // successful refreshes or retries.
        Log.d(TAG, "开始自动刷新 token");

        // 首先检查用户是否已登录
        AGConnectUser currentUser = AGConnectAuth.getInstance().getCurrentUser();
        // With nobody signed in nothing is re-posted, so the loop ends here and only a later
        // initialize starts it again.
        if (currentUser == null) {
            Log.w(TAG, "用户未登录，停止 token 刷新");
            return;
        }

        currentUser.getToken(true).addOnSuccessListener(new OnSuccessListener<TokenResult>() {
            @Override
            public void onSuccess(TokenResult result) {
                Log.d(TAG, "Token 刷新成功");
                // 更新SDK中的token
                if (clientSDK != null) {
                    clientSDK.setAgcToken(result.getToken());
                }
                // 安排下一次刷新
                scheduleTokenRefresh();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.e(TAG, "Token 刷新失败: " + e.getMessage(), e);

                // 检查是否是认证异常
                if (e instanceof AGCAuthException) {
                    AGCAuthException authException = (AGCAuthException) e;
                    int errorCode = authException.getCode();
                    // On this one auth error code the user is signed out and no retry is posted,
                    // which ends the refresh loop. Every other failure falls through to the
                    // 5-minute retry.
                    if (errorCode == 203817986) {
                        Log.d(TAG, "Token 刷新失败，需要重新登录");
                        AGConnectAuth.getInstance().signOut();
                        return;
                    }
                }
                // 刷新失败时，5分钟后重试；记为当前刷新任务，stopTokenRefresh 可取消
                tokenRefreshRunnable = new Runnable() {
                    @Override
                    public void run() {
                        refreshToken();
                    }
                };
                // Retries after 5 * 60 * 1000 = 300,000 ms. If that retry succeeds,
                // scheduleTokenRefresh restores the 20-minute cadence.
                tokenRefreshHandler.postDelayed(tokenRefreshRunnable, 5 * 60 * 1000);
            }
        });
    }

    /**
     * 安排下一次token刷新
     */
    private void scheduleTokenRefresh() {
        // Cancelling the old runnable before posting keeps one timer from this path, even when
        // initialize runs again while a refresh is already pending.
        if (tokenRefreshRunnable != null) {
            tokenRefreshHandler.removeCallbacks(tokenRefreshRunnable);
        }
        tokenRefreshRunnable = new Runnable() {
            @Override
            public void run() {
                refreshToken();
            }
        };
        tokenRefreshHandler.postDelayed(tokenRefreshRunnable, TOKEN_REFRESH_INTERVAL);
        Log.d(TAG, "已安排 token 自动刷新，将在 " + (TOKEN_REFRESH_INTERVAL / 1000 / 60) + " 分钟后执行");
    }

    /**
     * 停止自动刷新token
     */
    private void stopTokenRefresh() {
        // Nulling the field makes a second stop a no-op.
        if (tokenRefreshRunnable != null) {
            tokenRefreshHandler.removeCallbacks(tokenRefreshRunnable);
            tokenRefreshRunnable = null;
            Log.d(TAG, "已停止 token 自动刷新");
        }
    }

    /**
     * 处理设备上下线状态变化事件
     */
    private void handleDeviceStatusChange(String deviceId, boolean isOnline) {
        // Called from the SDK's DeviceStatusCallback. Only the first entry with a matching id is
        // updated, and each entry's getDeviceId() must be non-null for equals to work. An unknown
        // id changes no entry, but the list is still re-sorted and broadcast.
        Log.d(TAG, "设备状态变化: " + deviceId + " 在线状态: " + isOnline);

        List<DeviceInfo> deviceList = null;
        // reversed() on a Boolean comparator puts online (true) before offline (false), and
        // List.sort is stable. For example, [A offline, B online, C offline] becomes [B, A, C].
        // The copy is taken inside the lock, but listeners run after it is released.
        synchronized (deviceListLock) {
            // 在设备列表中找到相应设备并更新其状态
            for (DeviceInfo device : deviceInfoList) {
                if (device.getDeviceId().equals(deviceId)) {
                    // 更新设备在线状态
                    device.setOnline(isOnline);
                    Log.d(TAG, "已更新设备 " + deviceId + " 的在线状态为: " + isOnline);
                    break;
                }
            }

            // 对设备列表重新排序，在线设备排在前面
            deviceInfoList.sort(Comparator.comparing(DeviceInfo::isOnline).reversed());
            // 创建副本用于回调通知
            deviceList = new ArrayList<>(deviceInfoList);
        }

        // 通知所有回调更新设备列表
        notifyCallback(EVENT_CAMERA_LIST, RESPONSE_STATUS_SUCCESS, 0, deviceList);
    }

    /**
     * 处理强制断开连接事件
     */
    private void handleForceDisconnect(String reason, String message) {
        // The order matters: sign out, then clearSessionInfo, which stops refreshing, empties the
        // list and prefs, disconnects and broadcasts an empty camera list. Only then is
        // EVENT_FORCE_DISCONNECT sent with the server message, followed by the on-screen prompt.
        Log.d(TAG, "账号在其他设备登录，强制断开连接: 原因=" + reason + ", 消息=" + message);

        AGConnectAuth.getInstance().signOut();
        clearSessionInfo();
        notifyCallback(EVENT_FORCE_DISCONNECT, RESPONSE_STATUS_SUCCESS, 0, message);
        // 显示用户提示信息
        showForceDisconnectDialogFallback(message);
    }

    /**
     * 降级显示强制断开连接对话框
     */
    private void showForceDisconnectDialogFallback(final String message) {
        // Posted to the main looper because the SDK may call in from another thread, and Toast and
        // AlertDialog need the UI thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // 检查Context是否有效
                    if (!isContextValidForDialog(mContext)) {
                        Log.w(TAG, "Context无效，无法显示强制断开连接对话框，改用Toast提示");
                        Toast.makeText(mContext,
                                "您的账号已在另一台设备上登录，当前设备已自动退出登录",
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // 使用当前活动的Context创建对话框
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle("退出登录提醒")
                            .setMessage("您的账号已在另一台设备上登录，为保障账号安全，当前设备已自动退出登录。")
                            .setPositiveButton("我知道了", (dialog, which) -> {
                                dialog.dismiss();
                            })
                            .setCancelable(false);

                    // show() can throw when the Activity's window has gone away between the check
                    // and this call. The catch below then falls back to a Toast.
                    AlertDialog dialog = builder.create();
                    dialog.show();
                } catch (Exception e) {
                    Log.e(TAG, "显示强制断开连接对话框时发生异常: " + e.getMessage(), e);

                    // 作为最后的降级方案，尝试使用Toast
                    try {
                        Toast.makeText(mContext,
                                "您的账号已在另一台设备上登录，当前设备已自动退出登录",
                                Toast.LENGTH_LONG).show();
                    } catch (Exception toastException) {
                        Log.e(TAG, "连Toast都无法显示: " + toastException.getMessage());
                    }
                }
            }
        });
    }

    /**
     * 获取AGC token并初始化客户端连接，未登录时返回false
     */
    public boolean initialize() {

        // Returns false only when nobody is signed in. true means a token request has started or
        // is already running, not that the session is ready. The token listener and the SDK
        // callbacks below are registered synchronously, before the token arrives.
        AGConnectUser agcUser = AGConnectAuth.getInstance().getCurrentUser();
        if (agcUser == null) {
            return false;
        }
        // Both the success and failure listeners clear isInitializing, so a later call can try
        // again after either outcome.
        if (isInitializing) {
            return true; // 已经在初始化中，直接返回
        }
        isInitializing = true;

        Log.d(TAG, "getToken start");
        // 第一步：获取AGC token
        AGConnectAuth.getInstance().getCurrentUser().getToken(true)
                .addOnSuccessListener(new OnSuccessListener<TokenResult>() {
                    @Override
                    public void onSuccess(TokenResult result) {

                        Log.d(TAG, "getToken end");

                        if (clientSDK != null) {

                            clientSDK.setAgcToken(result.getToken());

                            // 安排自动刷新token
                            scheduleTokenRefresh();

                            // 第二步：初始化客户端

                            String uid = agcUser.isAnonymous() ? DeviceIdUtils.getUniqueDeviceId(mContext) : AGConnectAuth.getInstance().getCurrentUser().getUid();

                            // Anonymous users pass the device id as both the uid and the device
                            // id. Signed-in users pass their AGC uid plus the device id. Device
                            // status events are routed into handleDeviceStatusChange.
                            clientSDK.initialize(uid, DeviceIdUtils.getUniqueDeviceId(mContext), new ClientSDK.DeviceStatusCallback() {
                                @Override
                                public void onDeviceStatusChange(String deviceId, boolean isOnline) {
                                    // 在这里处理设备上下线状态变化事件
                                    handleDeviceStatusChange(deviceId, isOnline);
                                }
                            });

                            // Registration path: connect only once the server answers register.
                            // Then forward the result, store any membership info and drain the
                            // queue, so queued work runs after membership is saved.
                            if (needRegister && registerCallback != null) {
                                Util.getUserIdentifier();
                                clientSDK.registerClient(Util.getAccountName(), new ClientSDK.ClientRegisterCallback() {
                                    @Override
                                    public void onRegisterSuccess(boolean success, String message, MembershipInfo membershipInfo) {
                                        clientSDK.connect();

                                        // Forward the register callback to the original callback
                                        registerCallback.onRegisterSuccess(success, message, membershipInfo);

                                        // Store membership info if available
                                        storeMembershipInfo(membershipInfo);
                                        processPendingRequests();

                                        // Resetting these flags sends the next initialize down the
                                        // plain connect path.
                                        needRegister = false;
                                        registerCallback = null;
                                    }

                                    @Override
                                    public void onRegisterFailed(String errorMessage) {
                                        // Forward the register callback to the original callback
                                        registerCallback.onRegisterFailed(errorMessage);
                                        needRegister = false;
                                        registerCallback = null;
                                        // Not initialized: the next request runs initialize() again.
                                        isInitialize = false;
                                    }
                                });
                            } else {
                                // 第三步：连接WebSocket
                                clientSDK.connect();
                                // Plain path: connect, mark ready, fetch membership with no
                                // callback so the result is only stored, then run the queued
                                // requests.
                                isInitialize = true;
                                refreshMembershipInfo(null);
                                processPendingRequests();
                            }
                        }

                        // This is set even on the registration path, before registration finishes.
                        // Requests queued earlier wait for processPendingRequests() after a
                        // successful register, or for the next initialize() after a failed one.
                        // Requests that arrive after this point run at once through
                        // ensureInitialized().
                        isInitialize = true;
                        isInitializing = false;
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.d(TAG, "getToken fail" + e.getMessage());
                        // Clearing the flag lets the next ensureInitialized or getClientSDK call
                        // start a fresh token request.
                        isInitializing = false;
                        if (e instanceof AGCAuthException) {
                            AGCAuthException authException = (AGCAuthException) e;
                            int errorCode = authException.getCode();
                            // The same auth error code as in refreshToken. Here any pending
                            // refresh timer is also cancelled before signing out.
                            if (errorCode == 203817986) {
                                Log.d(TAG, "getToken need relogin");
                                // Token失效，停止自动刷新并退出登录
                                stopTokenRefresh();
                                AGConnectAuth.getInstance().signOut();
                            }

                        } else if (e instanceof AGCNetworkException) {
                            int errorCode = ((AGCNetworkException) e).getCode();
                            // The Toast appears only for network error code 0. The cached device
                            // list is loaded for any network failure, so the screen still shows
                            // the last known devices.
                            if (errorCode == 0) {
                                Toast.makeText(mContext, "网络异常，请检查网络后重试", Toast.LENGTH_SHORT).show();
                            }

                            //加入缓存数据显示
                            loadCacheCameraList();
                        }
                    }
                });

        // Keeps the SDK token in step when AGC refreshes the token on its own, outside the
        // 20-minute schedule. One listener for each manager, added on the first call that passes
        // the guards above and removed in destroy().
        if (tokenListener == null) {
            tokenListener = new OnTokenListener() {
                @Override
                public void onChanged(TokenSnapshot tokenSnapshot) {
                    TokenSnapshot.State state = tokenSnapshot.getState();
                    Log.d(TAG, "getToken onChanged state:" + state);
                    // Only TOKEN_UPDATED forwards a token to the SDK; other states are only
                    // logged.
                    if (state == TokenSnapshot.State.TOKEN_UPDATED && clientSDK != null) {
                        clientSDK.setAgcToken(tokenSnapshot.getToken());
                    }
                }
            };
            AGConnectAuth.getInstance().addTokenListener(tokenListener);
        }

        // Both SDK callbacks are set on every initialize call that passes the guards, before the
        // token request completes.
        clientSDK.setForceDisconnectCallback(new ClientSDK.ForceDisconnectCallback() {
            @Override
            public void onForceDisconnect(String reason, String message) {
                handleForceDisconnect(reason, message);
            }
        });

        clientSDK.setNetWorkStatusCallback(new ClientSDK.NetWorkStatusCallback() {
            @Override
            public void onConnect() {
                Log.d(TAG, "onConnect");
                notifyCallback(EVENT_NETWORK_CONNECT, RESPONSE_STATUS_SUCCESS, 0, null);
                // Each connect or reconnect fetches the bindings again, so the list catches up
                // with changes made while offline.
                updateCameraList();
            }

            @Override
            public void onDisconnect() {
                Log.d(TAG, "onDisconnect");
                notifyCallback(EVENT_NETWORK_DISCONNECT, RESPONSE_STATUS_SUCCESS, 0, null);
            }

            @Override
            public void onNetworkError() {
                Log.d(TAG, "onNetworkError");
                notifyCallback(EVENT_NETWORK_ERROR, RESPONSE_STATUS_SUCCESS, 0, null);
            }
        });
        return true;
    }

    /**
     * 检查本地保存的MembershipInfo是否需要刷新
     */
    private boolean isMembershipExpired() {
        // A stored timestamp of 0 means nothing has been saved yet, so the info counts as expired.
        long lastUpdateTime = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getLong(KEY_MEMBERSHIP_TIMESTAMP, 0);
        long currentTime = System.currentTimeMillis();
        if (lastUpdateTime != 0) {
            long elapsed = currentTime - lastUpdateTime;
            // Saved 30 minutes ago with 5 days left gives false. Saved 25 hours ago gives an
            // elapsed 90,000,000 ms, above 86,400,000, so true. With exactly 1 day left it is true
            // at any age, and the 3,600,000 ms (one hour) check only decides whether to log.
            if (elapsed <= ONE_DAY_IN_MILLIS) {
                MembershipInfo membershipInfo = getMembershipInfo();
                // 会员只剩最后一天时始终需要刷新
                if (membershipInfo.isValid() && membershipInfo.getRemainingDays() == 1) {
                    if (elapsed > 3600000L) {
                        Log.d(TAG, "MembershipInfo临近，需要及时刷新");
                    }
                    return true;
                }
                Log.d(TAG, "MembershipInfo未过期，上次更新距今: " + elapsed / 1000 / 60 + "分钟");
                return false;
            }
        }
        Log.d(TAG, "MembershipInfo已过期，需要刷新");
        return true;
    }

    /**
     * 获取单例实例
     */
    public static ClientSessionMgr getInstance(Context context) {
        // Lazy creation; later calls ignore the context argument.
        if (instance == null) {
            instance = new ClientSessionMgr(context);
        }
        return instance;
    }

    /**
     * 响应回调接口
     */
    public interface OnResponseCallback {
        /**
         * 回调响应
         *
         * @param msgid         消息id
         * @param response_code 响应码
         * @param responseData  响应数据
         * @param content       响应内容
         */
        void onResult(int msgid, int response_code, int responseData, Object content);
    }

    /**
     * The current list is replayed only to the new callback, synchronously on the caller's thread,
     * so a late screen draws known devices before the server replies. An empty list sends nothing.
     * Adding the same callback twice means it is notified twice.
     */
    public void addListener(OnResponseCallback callback) {
        responseCallbacks.add(callback);

        // 如果已有缓存的设备列表，直接通过新回调返回，确保先把本地信息刷新一遍再去获取服务端信息
        List<DeviceInfo> cachedList = null;
        synchronized (deviceListLock) {
            if (!deviceInfoList.isEmpty()) {
                cachedList = new ArrayList<>(deviceInfoList);
            }
        }

        if (cachedList != null) {
            // 立即向新添加的回调返回当前的设备列表
            callback.onResult(EVENT_CAMERA_LIST, RESPONSE_STATUS_SUCCESS, 0, cachedList);
        }
    }

    /**
     * Removes one occurrence of the callback.
     */
    public void removeListener(OnResponseCallback callback) {
        responseCallbacks.remove(callback);
    }


    /**
     * A shallow snapshot: changing the returned list doesn't touch the manager, but its DeviceInfo
     * objects are the ones handleDeviceStatusChange later updates.
     */
    public List<DeviceInfo> getDeviceInfoList() {
        synchronized (deviceListLock) {
            return new ArrayList<>(deviceInfoList);
        }
    }


    /**
     * 通知所有回调
     */
    private void notifyCallback(int msgid, int responseCode, int responseData, Object content) {

        // Callbacks run on whichever thread called notifyCallback: SDK threads, the main thread or
        // the caller of clearSessionInfo.
        for (OnResponseCallback callback : new ArrayList<>(responseCallbacks)) {
            Log.d(TAG, "notifyCallback");
            callback.onResult(msgid, responseCode, responseData, content);
        }
    }

    public ClientSDK getClientSDK() {
        // Starts initialize when the session isn't ready but returns at once. The SDK returned may
        // not be connected yet, and it is null after destroy.
        if (!isInitialize) {
            initialize();
        }
        return clientSDK;
    }

    /**
     * 确保会话已初始化，然后执行请求
     */
    private void ensureInitialized(final Runnable request) {
        // If initialize returns false because nobody is signed in, the request stays queued until
        // a later initialize succeeds. An init already in flight picks up the queued request when
        // it finishes.
        if (!isInitialize) {
            // 添加请求到待处理列表并初始化
            pendingRequests.add(request);
            if (!isInitializing) {
                initialize();
            }
        } else {
            // 已初始化，直接执行请求
            request.run();
        }
    }

    /**
     * 初始化完成后处理所有待处理请求
     */
    private void processPendingRequests() {
        Log.d(TAG, "处理" + pendingRequests.size() + "个待处理的请求");
        // The list is copied and cleared before running, so a request that queues more work
        // through ensureInitialized adds to the fresh list, not the one being iterated.
        List<Runnable> requests = new ArrayList<>(pendingRequests);
        pendingRequests.clear();

        for (Runnable request : requests) {
            request.run();
        }
    }

    /**
     * 注册推送设备token
     */
    public void registerUmDeviceToken(String deviceToken) {
        Log.d(TAG, "registerUmDeviceToken " + deviceToken);
        // 确保已初始化，然后执行绑定请求
        ensureInitialized(new Runnable() {
            @Override
            public void run() {
                // Registers the push token with the platform string "android". Both outcomes are
                // only logged.
                getClientSDK().registerDeviceToken(deviceToken, "android", new ClientSDK.DeviceTokenCallback() {
                    @Override
                    public void onDeviceTokenSuccess() {
                        Log.d(TAG, "onDeviceTokenSuccess");
                    }

                    @Override
                    public void onDeviceTokenFailed(String errorMessage) {
                        Log.d(TAG, "onDeviceTokenFailed");
                    }
                });
            }
        });
    }

    /**
     * Fills the list from storage only when it is empty, so cached JSON never overwrites newer
     * server data. If the cache is also empty, nothing is broadcast.
     */
    private void loadCacheCameraList() {
        // 在锁外准备要通知的数据，避免通知中再次获取锁导致死锁
        List<DeviceInfo> notifyList = null;
        synchronized (deviceListLock) {
            // 首先尝试从缓存加载设备列表显示加载，用户体验较好
            if (deviceInfoList.isEmpty()) {
                List<DeviceInfo> cachedDevices = loadCachedDeviceList();
                if (!cachedDevices.isEmpty()) {
                    // 使用缓存的设备列表
                    deviceInfoList.addAll(cachedDevices);
                    // 对缓存的设备也进行排序，在线设备排在前面
                    deviceInfoList.sort(Comparator.comparing(DeviceInfo::isOnline).reversed());
                    notifyList = new ArrayList<>(deviceInfoList);
                    Log.d(TAG, "已加载缓存的设备列表显示给用户");
                }
            }
        }

        if (notifyList != null) {
            notifyCallback(EVENT_CAMERA_LIST, RESPONSE_STATUS_SUCCESS, 0, notifyList);
        }
    }

    /**
     * 获取并更新相机列表
     */
    public void updateCameraList() {
        // Cached devices are shown first, and only when the list is empty. Then the bindings are
        // fetched. Success replaces the whole list, sorts it, broadcasts it and stores the list as
        // received. Failure broadcasts the error string and leaves the list untouched.
        ensureInitialized(() -> {
            loadCacheCameraList();

            getClientSDK().getBindingDevices(new ClientSDK.GetBindingsCallback() {
                @Override
                public void onGetBindingsSuccess(List<DeviceInfo> deviceList) {
                    Log.d(TAG, "获取绑定设备成功, 设备数量: " + deviceList.size());
                    // 更新本地设备列表
                    List<DeviceInfo> currentList;
                    synchronized (deviceListLock) {
                        deviceInfoList.clear();
                        deviceInfoList.addAll(deviceList);
                        // 对设备列表进行排序，在线设备排在前面
                        deviceInfoList.sort(Comparator.comparing(DeviceInfo::isOnline).reversed());
                        // 创建副本用于回调
                        currentList = new ArrayList<>(deviceInfoList);
                    }
                    // 通知所有回调，传递设备列表副本
                    ClientSessionMgr.this.notifyCallback(EVENT_CAMERA_LIST, RESPONSE_STATUS_SUCCESS, 0, currentList);

                    // 缓存设备列表到本地存储
                    cacheDeviceList(deviceList);
                }

                @Override
                public void onGetBindingsFailed(String errorMessage) {
                    Log.e(TAG, "获取绑定设备失败");
                    ClientSessionMgr.this.notifyCallback(EVENT_CAMERA_LIST, RESPONSE_STATUS_FAILED, 0, errorMessage);
                }
            });
        });
    }

    /**
     * 缓存设备列表到本地存储
     */
    private void cacheDeviceList(List<DeviceInfo> deviceList) {
        // Any serialization error is logged and swallowed, and the previous cached JSON is kept.
        // apply() writes to disk in the background.
        try {
            Gson gson = new Gson();
            String deviceListJson = gson.toJson(deviceList);

            mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putString(KEY_CACHED_DEVICE_LIST, deviceListJson)
                    .apply();
            Log.d(TAG, "已缓存设备列表, 设备数量: " + deviceList.size());
        } catch (Exception e) {
            Log.e(TAG, "缓存设备列表失败: " + e.getMessage());
        }
    }

    /**
     * 从本地存储加载设备列表
     */
    private List<DeviceInfo> loadCachedDeviceList() {
        // Never returns null. A missing key, bad JSON or a null parse result (the size() call
        // throws inside the try) all end in a new empty list.
        try {
            String deviceListJson = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                    .getString(KEY_CACHED_DEVICE_LIST, null);

            if (deviceListJson != null) {
                Gson gson = new Gson();
                List<DeviceInfo> deviceList = gson.fromJson(deviceListJson,
                        new TypeToken<List<DeviceInfo>>() {
                        }.getType());
                Log.d(TAG, "已加载缓存的设备列表, 设备数量: " + deviceList.size());
                return deviceList;
            }
        } catch (Exception e) {
            Log.e(TAG, "加载缓存的设备列表失败: " + e.getMessage());
        }
        return new ArrayList<>();
    }

    /**
     * The empty request only triggers initialization. A session that already started (an earlier
     * user) is initialized again, so the new login registers and reaches its callback.
     */
    public void registerClient(ClientSDK.ClientRegisterCallback callback) {
        // Any token request already in flight reads needRegister and registerCallback only when it
        // succeeds, so it registers using these values. Otherwise ensureInitialized queues the
        // empty request and starts initialize.
        needRegister = true;
        registerCallback = callback;
        isInitialize = false;
        ensureInitialized(() -> {
        });
    }

    /**
     * 销毁单例实例，释放资源
     */
    public void destroy() {
        // Full teardown: stop refreshing, drop the token listener, all listeners and the device
        // list. The SDK is disconnected and released only if the session was initialized. The next
        // getInstance then builds a new manager and SDK.
        Log.d(TAG, "销毁ClientSessionMgr资源");

        // 停止token自动刷新
        stopTokenRefresh();
        if (tokenListener != null) {
            AGConnectAuth.getInstance().removeTokenListener(tokenListener);
        }

        // 清空回调列表
        responseCallbacks.clear();

        // 清空设备列表
        synchronized (deviceListLock) {
            deviceInfoList.clear();
        }

        // 清理ClientSDK资源
        if (clientSDK != null && isInitialize) {
            clientSDK.disconnect();
            clientSDK = null;
        }

        // 重置状态
        isInitialize = false;

        // 清除单例实例
        instance = null;
        Log.d(TAG, "ClientSessionMgr资源已销毁");
    }


    /**
     * Unlike destroy, this keeps the listeners, the token listener, the SDK object and the
     * singleton, so the same instance can initialize again for a new login.
     */
    public void clearSessionInfo() {
        Log.d(TAG, "clearSessionInfo资源");

        // 停止token自动刷新
        stopTokenRefresh();
        needRegister = false;
        registerCallback = null;
        List<DeviceInfo> newDeviceInfoList = null;
        synchronized (deviceListLock) {
            // 清空设备列表
            deviceInfoList.clear();
            newDeviceInfoList = new ArrayList<>(deviceInfoList);
        }

        // 清除所有本地存储的缓存数据，包括会员信息
        mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .remove(KEY_CACHED_DEVICE_LIST)
                .remove(KEY_MEMBERSHIP_INFO)
                .remove(KEY_MEMBERSHIP_TIMESTAMP)
                .apply();

        // 清理ClientSDK资源
        if (clientSDK != null && isInitialize) {
            clientSDK.disconnect();
        }

        // 重置状态
        isInitialize = false;

        // Listeners receive an empty list, so open screens clear their device views.
        notifyCallback(EVENT_CAMERA_LIST, RESPONSE_STATUS_SUCCESS, 0, newDeviceInfoList);
        Log.d(TAG, "clearSessionInfo资源已完成");
    }



    /**
     * 保存会员信息到本地存储并更新时间戳
     */
    private void storeMembershipInfo(MembershipInfo membershipInfo) {
        // A null value is ignored, so the timestamp never advances without data. The info and its
        // timestamp are written in one edit, which is why isMembershipExpired measures age from
        // the moment of saving.
        if (membershipInfo == null) return;

        try {
            Gson gson = new Gson();
            String membershipInfoJson = gson.toJson(membershipInfo);

            mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putString(KEY_MEMBERSHIP_INFO, membershipInfoJson)
                    .putLong(KEY_MEMBERSHIP_TIMESTAMP, System.currentTimeMillis())
                    .apply();
            Log.d(TAG, "已保存MembershipInfo并更新时间戳");

        } catch (Exception e) {
            Log.e(TAG, "Failed to store membership info: " + e.getMessage());
        }
    }

    /**
     * 获取存储的MembershipInfo
     */
    private MembershipInfo getStoredMembershipInfo() {
        // Returns null when nothing is stored or the JSON can't be parsed.
        try {
            String membershipInfoJson = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                    .getString(KEY_MEMBERSHIP_INFO, null);

            if (membershipInfoJson != null) {
                Gson gson = new Gson();
                return gson.fromJson(membershipInfoJson, MembershipInfo.class);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to retrieve membership info: " + e.getMessage());
        }
        return null;
    }

    /**
     * 从服务端刷新MembershipInfo
     */
    public void refreshMembershipInfo(final ClientSDK.MembershipCallback callback) {
        // Needs both a client SDK and a completed initialize; otherwise it fails at once with "SDK
        // not initialized". A failed fetch leaves the stored info and timestamp unchanged, and
        // callback may be null.
        if (clientSDK != null && isInitialize) {
            clientSDK.getMembershipStatus(new ClientSDK.MembershipCallback() {
                @Override
                public void onGetMembershipSuccess(MembershipInfo membershipInfo) {
                    // 存储membershipInfo到本地
                    storeMembershipInfo(membershipInfo);

                    // 回调成功结果
                    if (callback != null) {
                        callback.onGetMembershipSuccess(membershipInfo);
                    }
                }

                @Override
                public void onGetMembershipFailed(String errorMessage) {

                    // 回调失败结果
                    if (callback != null) {
                        callback.onGetMembershipFailed(errorMessage);
                    }
                }
            });
        } else {
            // 回调失败结果
            if (callback != null) {
                callback.onGetMembershipFailed("SDK not initialized");
            }
        }
    }

    /**
     * 获取MembershipInfo
     */
    public MembershipInfo getMembershipInfo() {
        // Reads preferences on each call and may return null.
        return getStoredMembershipInfo();
    }

    /**
     * 获取membership信息的时间戳
     */
    public long getMembershipTimestamp() {
        // 0 means membership info has never been stored.
        return mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getLong(KEY_MEMBERSHIP_TIMESTAMP, 0);
    }

    /**
     * 检查Context是否适合显示对话框
     */
    private boolean isContextValidForDialog(Context context) {
        // An Activity qualifies only when it is neither finishing nor destroyed and its decor view
        // holds a window token. An Application context is rejected because it has no window for a
        // dialog. Any other Context type passes.
        if (context == null) {
            return false;
        }

        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return !activity.isFinishing() &&
                    !activity.isDestroyed() &&
                    activity.getWindow() != null &&
                    activity.getWindow().getDecorView().getWindowToken() != null;
        }

        return !(context instanceof Application);
    }
}
