/*
 * Declares the contract between the smart-monitoring view and its presenter: the view shows
 * devices, event lists, loading, errors, empty state and single new events, while the presenter
 * starts, loads devices and events, filters by device and is destroyed.
 */
package com.veldevio.ipcam.main;

import com.veldevio.ipcam.sdk.model.DeviceInfo;

import java.util.List;

/**
 * 智能监控页面的MVP契约接口
 */
public interface SmartMonitoringContract {
    
    interface View {
        void setPresenter(Presenter presenter);
        void setDeviceList(List<DeviceInfo> devices);
        void showEvents(List<SmartMonitoringFragment.SmartEvent> events);
        void showLoading(boolean isLoading);
        void showError(String error);
        void showEmptyView(boolean show);
        void addNewEvent(SmartMonitoringFragment.SmartEvent event);
    }
    
    interface Presenter {
        void start();
        void loadDevices();
        void loadEvents(boolean isRefresh);
        void loadIncrementalEvents();
        void filterEventsByDevice(String deviceId);
        void destroy();
    }
}
