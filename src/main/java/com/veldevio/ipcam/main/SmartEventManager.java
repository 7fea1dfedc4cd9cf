/*
 * Keeps one process-wide cache of smart events for the devices it is given, fills it from the
 * client SDK and reports results through one EventLoadCallback. initialize stores the application
 * context and SDK and registers a listener for pushed alarms. updateDeviceList must run before
 * loading, because a load with no devices ends at once with nothing fetched. A full load asks each
 * device for a time window in pages, and an incremental load asks for alarms since lastSyncTime;
 * both convert alarms into SmartEvent, skip duplicates, sort newest first and report the list
 * filtered by currentDeviceFilter.
 */
package com.veldevio.ipcam.main;

import android.content.Context;
import android.util.Log;

import com.veldevio.ipcam.R;
import com.veldevio.ipcam.main.SmartMonitoringFragment.SmartEvent;
import com.veldevio.ipcam.sdk.client.ClientSDK;
import com.veldevio.ipcam.sdk.model.DeviceInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 智能事件管理器，负责管理事件的加载、缓存和过滤
 */
public class SmartEventManager {
    private static final String TAG = "SmartEventManager";
    /**
     * Number of alarms asked for per page in time-range queries; a device with more alarms than
     * this is fetched in several requests.
     */
    private static final int PAGE_SIZE = 50;
    /**
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms; the L suffix makes the product a long. It is the
     * window used when the cache is empty.
     */
    private static final long SEVEN_DAYS_MILLIS = 7 * 24 * 60 * 60 * 1000L;
    
    /**
     * volatile so that the unlocked first check in getInstance sees a fully built instance that
     * another thread published.
     */
    private static volatile SmartEventManager instance;
    /**
     * Set by initialize to the application context rather than the caller's context; reset clears
     * it.
     */
    private Context context;
    private ClientSDK clientSDK;
    
    // 事件存储
    private final List<SmartEvent> allEvents = new ArrayList<>();
    /**
     * Copy of the list from updateDeviceList; used for the per-device requests and for looking up
     * remark names.
     */
    private final List<DeviceInfo> devices = new ArrayList<>();
    /**
     * Held around every access to allEvents; eventExists and sortEventsByTimestamp do not lock and
     * rely on their callers holding it.
     */
    private final Object eventsLock = new Object();
    
    // 同步状态
    private long lastSyncTime = 0;
    /**
     * Device id whose events are reported; "all" means no filtering. filterEvents calls equals on
     * it, so it must be non-null.
     */
    private String currentDeviceFilter = "all";
    
    // 回调接口
    public interface EventLoadCallback {
        /**
         * Receives the cached events after a finished load or a filter change, already filtered by
         * the current device.
         */
        void onEventsLoaded(List<SmartEvent> events);
        /**
         * Gets an error text when the manager is not initialized or a single-device load fails.
         */
        void onEventLoadFailed(String error);
        /**
         * Called with true when a load starts and with false when it ends, including early exits
         * for an empty device list.
         */
        void onLoadingStatusChanged(boolean isLoading);
        /**
         * Called for alarms pushed by the SDK; these events are passed here without being added to
         * the cache.
         */
        void onNewEventReceived(SmartEvent newEvent);
    }
    
    /**
     * Single listener, replaced by each setEventLoadCallback and cleared by reset; every
     * notification is skipped while it is null.
     */
    private EventLoadCallback callback;
    
    /**
     * Private, so the only instance comes from getInstance.
     */
    private SmartEventManager() {}
    
    /**
     * Double-checked locking: the lock is taken only while instance is still null, and the second
     * check stops two threads from each creating one.
     */
    public static SmartEventManager getInstance() {
        if (instance == null) {
            synchronized (SmartEventManager.class) {
                if (instance == null) {
                    instance = new SmartEventManager();
                }
            }
        }
        return instance;
    }
    
    /**
     * 初始化管理器
     */
    public void initialize(Context context, ClientSDK clientSDK) {
        // Runs only while the context or the SDK is missing, so calls after setup keep the first
        // SDK and do not register the alarm listener again.
        if (this.context == null || this.clientSDK == null) {
            // The application context lives as long as the process, so this singleton holds no
            // activity.
            this.context = context.getApplicationContext();
            this.clientSDK = clientSDK;
            // Registers handleAlarmEvent with the SDK, so clientSDK must be set before this call.
            setupEventListeners();
        }
    }

    
    /**
     * 检查管理器是否已初始化
     */
    private boolean isInitialized() {
        // Also requires ClientSessionMgr to still hold a client SDK, so the manager reads as
        // uninitialized once that session has none, even with its own fields set.
        return context != null && clientSDK != null && 
               ClientSessionMgr.getInstance(context).getClientSDK() != null;
    }

    
    /**
     * 重置管理器
     */
    public static void reset() {
        // Uses the same class lock as the creation step in getInstance.
        synchronized (SmartEventManager.class) {
            if (instance != null) {
                // Clears cached events and lastSyncTime on the old object, so anyone still holding
                // that reference sees an empty cache.
                instance.clearEvents();
                instance.context = null;
                instance.clientSDK = null;
                instance.callback = null;
                instance = null;
            }
        }
    }
    
    /**
     * 检查管理器是否已初始化
     */
    public static boolean isInstanceInitialized() {
        // Reads the static field directly, so the check never creates an instance the way
        // getInstance would.
        return instance != null && instance.isInitialized();
    }
    
    /**
     * 设置回调
     */
    public void setEventLoadCallback(EventLoadCallback callback) {
        this.callback = callback;
    }
    
    /**
     * 更新设备列表
     */
    public void updateDeviceList(List<DeviceInfo> deviceList) {
        // Replaces rather than merges, and keeps null entries as given; the loaders and
        // getDeviceRemark skip them.
        devices.clear();
        devices.addAll(deviceList);
    }
    
    /**
     * 加载事件（可选择清空后全量刷新）
     */
    public void loadEvents(boolean isRefresh) {
        if (!isInitialized()) {
            if (callback != null) {
                callback.onEventLoadFailed("SmartEventManager not initialized");
            }
            return;
        }
        
        if (callback != null) {
            // Turns loading on before any request; the matching false comes from a finish method
            // or from an early exit.
            callback.onLoadingStatusChanged(true);
        }
        
        // A refresh empties the cache and resets lastSyncTime, so loadEventsForAllDevices sees an
        // empty list and uses the seven-day window.
        if (isRefresh) {
            synchronized (eventsLock) {
                allEvents.clear();
            }
            lastSyncTime = 0;
        }
        
        // 加载所有设备的事件
        loadEventsFromSource();
    }
    
    /**
     * 加载增量事件
     */
    public void loadIncrementalEvents() {
        if (!isInitialized()) {
            if (callback != null) {
                callback.onEventLoadFailed("SmartEventManager not initialized");
            }
            return;
        }
        
        if (callback != null) {
            callback.onLoadingStatusChanged(true);
        }
        
        // lastSyncTime stays 0 until a load finishes, and returns to 0 after a refresh or
        // clearEvents; in that case a full refresh runs instead.
        if (lastSyncTime == 0) {
            // 第一次加载，使用全量加载
            loadEvents(true);
        } else {
            // 增量更新
            loadIncrementalEventsForAllDevices();
        }
    }
    
    /**
     * 按设备过滤事件
     */
    public void filterEventsByDevice(String deviceId) {
        if (!isInitialized()) {
            if (callback != null) {
                callback.onEventLoadFailed("SmartEventManager not initialized");
            }
            return;
        }
        
        // Stored before filtering so that later loads also report only this device's events.
        this.currentDeviceFilter = deviceId;
        List<SmartEvent> filteredEvents = filterEvents();
        
        if (callback != null) {
            callback.onEventsLoaded(filteredEvents);
        }
    }
    
    /**
     * 获取当前显示的事件列表
     */
    public List<SmartEvent> getCurrentEvents() {
        // Builds a new list on each call, so callers may change it without touching the cache.
        return filterEvents();
    }
    
    /**
     * 获取所有事件（不过滤）
     */
    public List<SmartEvent> getAllEvents() {
        synchronized (eventsLock) {
            // The copy is taken under the lock, so later changes to the cache do not show in it.
            return new ArrayList<>(allEvents);
        }
    }
    
    /**
     * 清空所有事件
     */
    public void clearEvents() {
        synchronized (eventsLock) {
            allEvents.clear();
        }
        // Reset so that the next loadIncrementalEvents falls back to a full load.
        lastSyncTime = 0;
    }
    
    /**
     * 过滤事件
     */
    private List<SmartEvent> filterEvents() {
        List<SmartEvent> filteredEvents = new ArrayList<>();
        
        synchronized (eventsLock) {
            // "all" is a reserved value for every device; any other value is matched exactly
            // against each event's device id.
            if (currentDeviceFilter.equals("all")) {
                filteredEvents.addAll(allEvents);
            } else {
                for (SmartEvent event : allEvents) {
                    if (event.getDeviceId().equals(currentDeviceFilter)) {
                        filteredEvents.add(event);
                    }
                }
            }
        }
        
        return filteredEvents;
    }
    
    /**
     * 从数据源加载事件
     */
    private void loadEventsFromSource() {
        // Clears the loading flag before reporting the error, because loadEvents has already set
        // it.
        if (!isInitialized()) {
            if (callback != null) {
                callback.onLoadingStatusChanged(false);
                callback.onEventLoadFailed("SmartEventManager not initialized");
            }
            return;
        }
        
        loadEventsForAllDevices();
    }
    
    /**
     * 加载所有设备的事件
     */
    private void loadEventsForAllDevices() {
        // With no devices the load ends at once with an empty list, and lastSyncTime stays
        // unchanged.
        if (devices.isEmpty()) {
            if (callback != null) {
                callback.onLoadingStatusChanged(false);
                callback.onEventsLoaded(new ArrayList<>());
            }
            return;
        }
        
        // Copy, so a call to updateDeviceList during the requests changes neither the loop nor the
        // device count.
        List<DeviceInfo> allDevices = new ArrayList<>(devices);
        // One-element array so the anonymous callbacks can increment a shared counter; the load
        // finishes when it reaches totalDevices.
        final int[] completedRequests = {0};
        final int totalDevices = allDevices.size();
        
        // 计算时间范围：无缓存事件时取最近七天，否则从 lastSyncTime 到当前时间
        long endTime = System.currentTimeMillis();
        long startTime;
        synchronized (eventsLock) {
            // Example: with an empty cache and endTime 1,000,000,000,000, startTime is
            // 1,000,000,000,000 − 604,800,000 = 999,395,200,000; with cached events the window
            // starts at lastSyncTime.
            startTime = allEvents.isEmpty() ? endTime - SEVEN_DAYS_MILLIS : lastSyncTime;
        }
        
        for (DeviceInfo device : allDevices) {
            final DeviceInfo currentDevice = device; // 创建final引用
            // A null entry counts as finished at once so the total still adds up; if the last
            // device in the list is null, this path finishes the load.
            if (currentDevice == null) {
                completedRequests[0]++;
                if (completedRequests[0] >= totalDevices) {
                    finishLoadingAllDevices(endTime);
                }
                continue;
            }
            
            // 获取该设备指定时间范围内的所有事件
            clientSDK.getDeviceAlarmsWithTimeRange(currentDevice.getDeviceId(), 
                startTime, endTime, PAGE_SIZE, 0, new ClientSDK.GetAlarmsCallback() {
                    // Alarms of this device fetched so far; the next page starts here.
                    int loaded = 0;

                    @Override
                    public void onGetAlarmsSuccess(java.util.List<ClientSDK.AlarmEvent> events, int totalEvents) {
                        Log.d(TAG, "Loaded " + events.size() + " events for device " + currentDevice.getDeviceId() + " in range");
                        
                        synchronized (eventsLock) {
                            // 转换并添加到事件列表（避免重复）
                            for (ClientSDK.AlarmEvent alarmEvent : events) {
                                // Conversion returns null for alarms it cannot parse; those alarms
                                // and duplicates already in the cache are dropped.
                                SmartEvent event = createEventFromAlarmEvent(currentDevice.getDeviceId(), alarmEvent);
                                if (event != null && !eventExists(event)) {
                                    allEvents.add(event);
                                }
                            }
                        }

                        // 还有下一页时继续请求，该设备全部取完才算完成
                        loaded += events.size();
                        // Asks for the next page at offset loaded and reuses this callback, so
                        // loaded keeps counting. Example: totalEvents 120 with PAGE_SIZE 50 gives
                        // requests at offsets 0, 50 and 100, and the device is done after the
                        // third page. An empty page stops the paging even if totalEvents is
                        // higher.
                        if (!events.isEmpty() && loaded < totalEvents) {
                            clientSDK.getDeviceAlarmsWithTimeRange(currentDevice.getDeviceId(),
                                    startTime, endTime, PAGE_SIZE, loaded, this);
                            return;
                        }
                        
                        // Counted only after the last page, so a device with several pages is
                        // counted once.
                        completedRequests[0]++;
                        
                        // 当所有设备的请求都完成时，回调
                        if (completedRequests[0] >= totalDevices) {
                            finishLoadingAllDevices(endTime);
                        }
                    }
                    
                    @Override
                    public void onGetAlarmsFailed(String error) {
                        Log.e(TAG, "Failed to get alarm events for device " + currentDevice.getDeviceId() + ": " + error);
                        // A failure on any page still counts the device as done; events from
                        // earlier pages stay cached, and no error reaches the callback.
                        completedRequests[0]++;
                        
                        // 即使某个设备失败，也要完成其他设备的加载
                        if (completedRequests[0] >= totalDevices) {
                            finishLoadingAllDevices(endTime);
                        }
                    }
                });
        }
    }
    
    /**
     * 完成所有设备的加载
     */
    private void finishLoadingAllDevices(long endTime) {
        // 更新最后同步时间：请求时间窗的终点，之后产生的事件留给下一次加载
        lastSyncTime = endTime;
        
        // 排序所有事件（最新的在前）
        synchronized (eventsLock) {
            // Sorted under eventsLock because the comparator reorders allEvents in place.
            sortEventsByTimestamp();
        }
        
        // 回调更新UI
        List<SmartMonitoringFragment.SmartEvent> filteredEvents = filterEvents();
        if (callback != null) {
            // The event list is delivered before the loading flag is cleared.
            callback.onEventsLoaded(filteredEvents);
            callback.onLoadingStatusChanged(false);
        }
        
        synchronized (eventsLock) {
            Log.d(TAG, "Finished loading all devices. Total events: " + allEvents.size());
        }
    }
    
    /**
     * 加载指定设备的事件
     */
    private void loadEventsForDevice(String deviceId) {
        // 计算时间范围：无缓存事件时取最近七天，否则从 lastSyncTime 到当前时间
        long endTime = System.currentTimeMillis();
        long startTime;
        synchronized (eventsLock) {
            // Same window rule as the all-device load, but only the first page of up to PAGE_SIZE
            // alarms is requested, and totalEvents is not used.
            startTime = allEvents.isEmpty() ? endTime - SEVEN_DAYS_MILLIS : lastSyncTime;
        }
        
        // 获取指定设备在时间范围内的所有事件
        clientSDK.getDeviceAlarmsWithTimeRange(deviceId, startTime, endTime, PAGE_SIZE, 0, new ClientSDK.GetAlarmsCallback() {
            @Override
            public void onGetAlarmsSuccess(java.util.List<ClientSDK.AlarmEvent> events, int totalEvents) {
                Log.d(TAG, "Loaded " + events.size() + " events for device " + deviceId + " in range");
                
                synchronized (eventsLock) {
                    // 转换并添加到事件列表（避免重复）
                    for (ClientSDK.AlarmEvent alarmEvent : events) {
                        SmartEvent event = createEventFromAlarmEvent(deviceId, alarmEvent);
                        if (event != null && !eventExists(event)) {
                            allEvents.add(event);
                        }
                    }
                    
                    // 更新最后同步时间：请求时间窗的终点
                    lastSyncTime = endTime;
                    
                    // 排序事件（最新的在前）
                    sortEventsByTimestamp();
                    
                    // Logged inside the lock so the count matches the list that was just sorted.
                    Log.d(TAG, "Finished loading device " + deviceId + ". Total events: " + allEvents.size());
                }
                
                // 回调更新UI
                List<SmartEvent> filteredEvents = filterEvents();
                if (callback != null) {
                    callback.onEventsLoaded(filteredEvents);
                    callback.onLoadingStatusChanged(false);
                }
            }
            
            @Override
            public void onGetAlarmsFailed(String error) {
                Log.e(TAG, "Failed to get alarm events: " + error);
                if (callback != null) {
                    // A failure here reaches the callback as a localized message from resources;
                    // the all-device load only logs its failures.
                    callback.onEventLoadFailed(context.getString(R.string.error_loading_events));
                    callback.onLoadingStatusChanged(false);
                }
            }
        });
    }
    
    /**
     * 增量加载所有设备的事件
     */
    private void loadIncrementalEventsForAllDevices() {
        // With no devices only the loading flag is cleared; no event list is delivered and
        // lastSyncTime does not move.
        if (devices.isEmpty()) {
            if (callback != null) {
                callback.onLoadingStatusChanged(false);
            }
            return;
        }
        
        List<DeviceInfo> allDevices = new ArrayList<>(devices);
        final int[] completedRequests = {0};
        final int totalDevices = allDevices.size();
        // Taken before the requests, whose windows end at their own, later clock.
        final long requestTime = System.currentTimeMillis();
        // Counts the events actually added across all devices, for the final log line.
        final int[] newEventsCount = {0};
        
        for (DeviceInfo device : allDevices) {
            final DeviceInfo currentDevice = device; // 创建final引用
            if (currentDevice == null) {
                completedRequests[0]++;
                if (completedRequests[0] >= totalDevices) {
                    finishIncrementalLoad(newEventsCount[0], requestTime);
                }
                continue;
            }
            
            // 使用SDK的增量加载方法
            clientSDK.getDeviceAlarmsIncremental(currentDevice.getDeviceId(), lastSyncTime, new ClientSDK.GetAlarmsCallback() {
                @Override
                public void onGetAlarmsSuccess(java.util.List<ClientSDK.AlarmEvent> events, int totalEvents) {
                    Log.d(TAG, "Loaded " + events.size() + " incremental events for device " + currentDevice.getDeviceId());
                    
                    synchronized (eventsLock) {
                        // 转换并添加新事件
                        for (ClientSDK.AlarmEvent alarmEvent : events) {
                            SmartEvent event = createEventFromAlarmEvent(currentDevice.getDeviceId(), alarmEvent);
                            if (event != null && !eventExists(event)) {
                                allEvents.add(event);
                                // Counted only when added, so duplicates that are returned again
                                // do not raise the count.
                                newEventsCount[0]++;
                            }
                        }
                    }
                    
                    // Incremental requests are not paged, so each device completes on its single
                    // response.
                    completedRequests[0]++;
                    
                    // 当所有设备的请求都完成时，回调
                    if (completedRequests[0] >= totalDevices) {
                        finishIncrementalLoad(newEventsCount[0], requestTime);
                    }
                }
                
                @Override
                public void onGetAlarmsFailed(String error) {
                    Log.e(TAG, "Failed to get incremental alarm events for device " + currentDevice.getDeviceId() + ": " + error);
                    completedRequests[0]++;
                    
                    // 即使某个设备失败，也要完成其他设备的加载
                    if (completedRequests[0] >= totalDevices) {
                        finishIncrementalLoad(newEventsCount[0], requestTime);
                    }
                }
            });
        }
    }
    
    /**
     * 增量加载指定设备的事件
     */
    private void loadIncrementalEventsForDevice(String deviceId) {
        // Read before the request is sent, and later passed to finishIncrementalLoad as the new
        // lastSyncTime.
        final long requestTime = System.currentTimeMillis();
        // 使用SDK的增量加载方法，传入上次同步时间
        clientSDK.getDeviceAlarmsIncremental(deviceId, lastSyncTime, new ClientSDK.GetAlarmsCallback() {
            @Override
            public void onGetAlarmsSuccess(java.util.List<ClientSDK.AlarmEvent> events, int totalEvents) {
                Log.d(TAG, "Loaded " + events.size() + " incremental events for device " + deviceId);
                
                int newEventsCount;
                synchronized (eventsLock) {
                    // 转换并添加新事件
                    newEventsCount = 0;
                    for (ClientSDK.AlarmEvent alarmEvent : events) {
                        SmartEvent event = createEventFromAlarmEvent(deviceId, alarmEvent);
                        if (event != null && !eventExists(event)) {
                            allEvents.add(event);
                            newEventsCount++;
                        }
                    }
                }
                
                // 完成增量加载
                finishIncrementalLoad(newEventsCount, requestTime);
            }
            
            @Override
            public void onGetAlarmsFailed(String error) {
                // Only the loading flag is cleared; no error reaches the callback, and
                // lastSyncTime stays as it was.
                Log.e(TAG, "Failed to get incremental alarm events: " + error);
                if (callback != null) {
                    callback.onLoadingStatusChanged(false);
                }
            }
        });
    }
    
    /**
     * 完成增量加载
     */
    private void finishIncrementalLoad(int newEventsCount, long requestTime) {
        // 更新最后同步时间：请求发出的时间，之后产生的事件留给下一次加载
        lastSyncTime = requestTime;
        
        // 排序事件（最新的在前）
        synchronized (eventsLock) {
            // Sorted under eventsLock because sortEventsByTimestamp reorders allEvents in place
            // without locking.
            sortEventsByTimestamp();
        }
        
        // 回调更新UI
        List<SmartEvent> filteredEvents = filterEvents();
        // Delivers the whole filtered cache, not just the new events.
        if (callback != null) {
            callback.onEventsLoaded(filteredEvents);
            callback.onLoadingStatusChanged(false);
        }
        
        synchronized (eventsLock) {
            Log.d(TAG, "Finished incremental load. New events: " + newEventsCount + ". Total events: " + allEvents.size());
        }
    }
    
    /**
     * 检查事件是否已存在
     */
    private boolean eventExists(SmartEvent event) {
        // Callers must hold eventsLock. An event counts as a duplicate when its id matches, or
        // when both device id and formatted timestamp match, so two events of one device within
        // the same second are treated as one.
        for (SmartEvent existingEvent : allEvents) {
            if (existingEvent.getId() == event.getId() || 
                (existingEvent.getDeviceId().equals(event.getDeviceId()) && 
                 existingEvent.getTimestamp().equals(event.getTimestamp()))) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * 按时间戳排序事件（最新的在前）
     */
    private void sortEventsByTimestamp() {
        // Callers must hold eventsLock. Each comparison parses both timestamps; a string that
        // fails to parse compares as equal, and the list sort keeps equal elements in their
        // current order.
        allEvents.sort((event1, event2) -> {
            try {
                // The pattern matches the display format written by createEventFromAlarmEvent and
                // handleAlarmEvent, so parsing reverses that formatting.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                java.util.Date date1 = sdf.parse(event1.getTimestamp());
                java.util.Date date2 = sdf.parse(event2.getTimestamp());
                
                if (date1 != null && date2 != null) {
                    // The arguments are reversed so that later dates come first.
                    return date2.compareTo(date1); // 降序排列
                }
            } catch (Exception e) {
                // 时间解析失败时视为相等
            }
            return 0;
        });
    }
    
    /**
     * 从报警事件创建智能事件
     */
    private SmartEvent createEventFromAlarmEvent(String deviceId, ClientSDK.AlarmEvent alarmEvent) {
        // Any failure, including a null or unparseable createdAt, is logged and gives null, which
        // callers skip.
        try {
            String eventTitle = getEventTitle(alarmEvent.getEventType());
            String description = getEventDescription(alarmEvent.getEventType(), alarmEvent.getEventData());
            String iconType = getEventIconType(alarmEvent.getEventType());
            // Looks up the remark in the current device list, with a fixed unknown-device label
            // when no device matches.
            String deviceName = getDeviceRemark(deviceId);
            
            // 从eventData中获取photoUrl
            String photoUrl = null;
            if (alarmEvent.getEventData() != null) {
                // A missing key gives the null fallback, and an empty string is also turned into
                // null, so such events have no photo.
                photoUrl = alarmEvent.getEventData().optString("photoUrl", null);
                if (photoUrl != null && photoUrl.isEmpty()) {
                    photoUrl = null;
                }
            }
            
            // 解析ISO时间戳并转换为可读格式，ISO时间按UTC解析
            SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            // The quoted 'Z' is matched as a literal, not read as a zone, so UTC is set
            // explicitly; without it the time would be read as local time.
            isoFormat.setTimeZone(java.util.TimeZone.getTimeZone("UTC")); // 设置为UTC时区
            java.util.Date timestamp;
            try {
                // A value in this pattern with milliseconds and a trailing Z parses here; a value
                // without the T or the Z falls through to the local-time pattern below.
                timestamp = isoFormat.parse(alarmEvent.getCreatedAt());
            } catch (Exception e) {
                // 如果ISO格式解析失败，尝试其他格式
                SimpleDateFormat altFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                // The fallback reads the value as local time; if it also fails, the exception
                // reaches the outer catch and null is returned.
                timestamp = altFormat.parse(alarmEvent.getCreatedAt());
            }
            
            // Shows the instant in device-local time, in the format that sortEventsByTimestamp and
            // eventExists compare on.
            SimpleDateFormat displayFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            String formattedTime = displayFormat.format(timestamp);
            
            return new SmartEvent(alarmEvent.getId(), deviceId, deviceName, 
                eventTitle, description, formattedTime, iconType, photoUrl);
        } catch (Exception e) {
            Log.e(TAG, "Error creating event from alarm event", e);
            return null;
        }
    }
    
    /**
     * 设置事件监听器
     */
    private void setupEventListeners() {
        // Skipped when initialize was given a null SDK.
        if (clientSDK != null) {
            clientSDK.setAlarmEventCallback(this::handleAlarmEvent);
        }
    }
    
    /**
     * 处理报警事件
     */
    private void handleAlarmEvent(String deviceId, String eventType, JSONObject eventData, long timestamp) {
        // Builds a SmartEvent from a pushed alarm and hands it only to onNewEventReceived; the
        // cache is not updated, so the event is listed only if a later load returns it.
        try {
            String eventTypeDisplay = getEventTitle(eventType);
            String description = getEventDescription(eventType, eventData);
            String iconType = getEventIconType(eventType);
            String deviceName = getDeviceRemark(deviceId);
            
            // 从eventData中获取photoUrl
            String photoUrl = null;
            if (eventData != null) {
                photoUrl = eventData.optString("photoUrl", null);
                if (photoUrl != null && photoUrl.isEmpty()) {
                    photoUrl = null;
                }
            }
            
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            // The pushed timestamp is read by Date as epoch milliseconds and shown in local time.
            String formattedTime = sdf.format(new java.util.Date(timestamp));
            
            // The id is the receive time in milliseconds, not an id from the alarm.
            SmartEvent newEvent = new SmartEvent(
                System.currentTimeMillis(),
                deviceId,
                deviceName,
                eventTypeDisplay,
                description,
                formattedTime,
                iconType,
                photoUrl
            );
            
            // 回调新事件
            if (callback != null) {
                callback.onNewEventReceived(newEvent);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error handling alarm event", e);
        }
    }
    
    /**
     * 获取事件类型显示名称
     */
    private String getEventTitle(String eventType) {
        // A null type throws NullPointerException in a String switch, and both callers catch it in
        // their try blocks; unknown types get a generic title.
        switch (eventType) {
            case "babycry":
                return "宝宝哭声";  // 宝宝哭声事件
            case "face_detected":
            case "movement_detected":
                return "有人活动";  // 人体检测和移动检测都显示为"有人活动"
            case "motion_detected":
                return "画面发生变化";  // 动态检测显示为"画面发生变化"
            case "sound_detected":
                return "检测到声音";
            case "temperature_alert":
                return "温度异常";
            default:
                return "智能事件";
        }
    }
    
    /**
     * 获取事件描述
     */
    private String getEventDescription(String eventType, JSONObject eventData) {
        // The try turns failures, such as a null eventType, or null eventData for a temperature
        // alert, into the generic text.
        try {
            switch (eventType) {
                case "babycry":
                    return "宝宝哭了，快去看下吧";
                case "face_detected":
                case "movement_detected":
                    return "检测到活动变化，点击查看详情";
                case "sound_detected":
                    return "监控区域检测到异常声音";
                case "motion_detected":
                    return "检测到画面变化，点击查看详情";
                case "temperature_alert":
                    double temperature = eventData.optDouble("temperature", 0.0);
                    String unit = eventData.optString("unit", "C");
                    // Example: temperature 38.46 and unit F format as 38.5°F; a missing
                    // temperature shows 0.0, and a missing unit shows C.
                    return String.format("当前温度：%.1f°%s，不在适宜范围内", temperature, unit);
                default:
                    return "点击查看详情";
            }
        } catch (Exception e) {
            return "点击查看详情";
        }
    }
    
    /**
     * 获取事件图标类型
     */
    private String getEventIconType(String eventType) {
        // The grouping here differs from the titles: face_detected gets its own icon although it
        // shares a title with movement_detected, while movement_detected and motion_detected share
        // an icon but not a title.
        switch (eventType) {
            case "face_detected":
                return "face";
            case "movement_detected":
            case "motion_detected":
                return "movement"; // 两种运动事件使用相同的图标
            case "sound_detected":
                return "sound";
            case "babycry":
                return "cry"; // 宝宝哭声类型图标
            case "temperature_alert":
                return "temperature"; // 温度异常类型图标
            default:
                return "default";
        }
    }
    
    /**
     * 获取设备备注名
     */
    private String getDeviceRemark(String deviceId) {
        // The first matching device wins and null entries are skipped; with no match, a fixed
        // label is returned.
        for (DeviceInfo device : devices) {
            if (device != null && device.getDeviceId().equals(deviceId)) {
                return device.getRemark();
            }
        }
        return "未知设备";
    }
}
