/*
 * Connects the monitoring view to the shared SmartEventManager and to device list responses from
 * the session manager. The constructor registers itself with the view, initializes the manager
 * with the SDK, installs a callback that forwards loaded events, errors, loading state and live
 * events to the view, and adds a device list listener. A successful device list response is copied
 * into the cached devices, passed to the manager and the view, and then triggers a non-forced
 * event load. start() reinstalls the callback and loads devices; destroy() removes the listener.
 */
package com.veldevio.ipcam.main;

import android.content.Context;
import android.util.Log;

import com.veldevio.ipcam.sdk.client.ClientSDK;
import com.veldevio.ipcam.sdk.model.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * SmartMonitoringFragment的Presenter实现类
 */
public class SmartMonitoringPresenter implements SmartMonitoringContract.Presenter {
    private static final String TAG = "SmartMonitoringPresenter";

    // View引用
    private final SmartMonitoringContract.View view;

    // 事件管理器
    private SmartEventManager eventManager;

    // 上下文
    private final Context context;

    // SDK引用
    private ClientSDK clientSDK;
    /**
     * Cached device list, refilled in place on each successful response; while it is non-empty,
     * loadDevices uses it instead of asking the session manager.
     */
    private final List<DeviceInfo> devices = new ArrayList<>();
    // 设备列表监听及其所在的会话管理器，destroy() 时移除
    private final ClientSessionMgr.OnResponseCallback deviceListCallback;
    private final ClientSessionMgr sessionMgr;

    public SmartMonitoringPresenter(SmartMonitoringContract.View view, Context context) {
        this.view = view;
        this.context = context;

        // 设置presenter引用
        this.view.setPresenter(this);

        // 获取SDK实例并保存引用
        clientSDK = ClientSessionMgr.getInstance(context).getClientSDK();

        // 获取事件管理器实例
        eventManager = SmartEventManager.getInstance();

        // 初始化管理器，传递SDK实例
        eventManager.initialize(context, clientSDK);

        // 设置回调
        setupEventManagerCallback();

        // 监听设备列表响应
        deviceListCallback = new ClientSessionMgr.OnResponseCallback() {
            @Override
            public void onResult(int type, int result, int responseData, Object data) {
                // 类型1为设备列表响应
                if (type == ClientSessionMgr.EVENT_CAMERA_LIST) {
                    if (result == ClientSessionMgr.RESPONSE_STATUS_SUCCESS) {    // 如果更新摄像机成功
                        List<DeviceInfo> deviceList = ClientSessionMgr.getInstance(context).getDeviceInfoList();
                        Log.e(TAG, "deviceList size = " + deviceList.size());
                        devices.clear();
                        devices.addAll(deviceList);

                        // 更新事件管理器中的设备列表
                        eventManager.updateDeviceList(devices);

                        // 将摄像机列表更新到 UI
                        view.setDeviceList(devices);

                        // 加载事件
                        eventManager.loadEvents(false);
                    } else if (result == ClientSessionMgr.RESPONSE_STATUS_FAILED) {
                        // 失败时用已有列表更新界面
                        view.setDeviceList(devices);
                    }
                }
            }
        };

        // Registered once for each presenter instance on the shared session manager, and removed
        // again in destroy().
        sessionMgr = ClientSessionMgr.getInstance(context);
        sessionMgr.addListener(deviceListCallback);
    }

    /**
     * Only the listener is removed; the event manager callback set here stays installed until
     * another presenter replaces it.
     */
    @Override
    public void destroy() {
        // The view is gone: device list updates no longer reach it or load events for it.
        sessionMgr.removeListener(deviceListCallback);
    }

    @Override
    public void start() {
        Log.d(TAG, "start");

        // 重新设置回调
        setupEventManagerCallback();

        // 加载设备列表
        loadDevices();
    }

    @Override
    public void loadDevices() {
        Log.e(TAG, "loadDevices");

        // With cached devices the view is updated at once and no event load follows; otherwise the
        // event load happens when updateCameraList's response reaches deviceListCallback.
        if (!devices.isEmpty()) {
            // 如果已经有设备列表，则更新UI
            view.setDeviceList(devices);
        } else {
            // 如果没有设备列表，则请求更新
            ClientSessionMgr.getInstance(context).updateCameraList();
        }
    }

    @Override
    public void loadEvents(boolean forceRefresh) {
        eventManager.loadEvents(forceRefresh);
    }

    @Override
    public void loadIncrementalEvents() {
        eventManager.loadIncrementalEvents();
    }

    @Override
    public void filterEventsByDevice(String deviceId) {
        eventManager.filterEventsByDevice(deviceId);
    }

    /**
     * 设置事件管理器的回调
     */
    private void setupEventManagerCallback() {
        eventManager.setEventLoadCallback(new SmartEventManager.EventLoadCallback() {
            @Override
            public void onEventsLoaded(List<SmartMonitoringFragment.SmartEvent> events) {
                // The fragment's view methods post their UI work themselves, so these calls need
                // not run on the UI thread.
                view.showEvents(events);
                view.showEmptyView(events.isEmpty());
            }

            @Override
            public void onEventLoadFailed(String error) {
                view.showError(error);
                // After a failure the empty view follows the events the manager already holds, so
                // earlier results are not reported as empty.
                List<SmartMonitoringFragment.SmartEvent> currentEvents = eventManager.getCurrentEvents();
                view.showEmptyView(currentEvents.isEmpty());
            }

            @Override
            public void onLoadingStatusChanged(boolean isLoading) {
                view.showLoading(isLoading);
            }

            @Override
            public void onNewEventReceived(SmartMonitoringFragment.SmartEvent event) {
                view.addNewEvent(event);
            }
        });
    }

    /**
     * 获取当前事件列表
     */
    public List<SmartMonitoringFragment.SmartEvent> getCurrentEvents() {
        return eventManager.getCurrentEvents();
    }

    /**
     * 获取全部事件列表
     */
    public List<SmartMonitoringFragment.SmartEvent> getAllEvents() {
        return eventManager.getAllEvents();
    }

    /**
     * 清空事件列表
     */
    public void clearEvents() {
        eventManager.clearEvents();
    }
}
