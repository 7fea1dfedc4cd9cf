/*
 * Shows the events of one device in a scrolling list, optionally limited to one calendar day. The
 * static start method puts the device id, name, event date and display date into the launching
 * intent. initAction reads them back and closes the screen if the id is absent. Otherwise it
 * builds the views and list, creates the presenter and asks it to filter by device. Results arrive
 * through the contract's view callbacks: showEvents replaces the list with matching events sorted
 * newest first, and addNewEvent prepends one event. Both change the shared eventList on the UI
 * thread and then notify the adapter.
 */
package com.veldevio.ipcam.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.veldevio.ipcam.BaseActivity;
import com.veldevio.ipcam.R;
import com.veldevio.ipcam.preview.ScreenshotViewActivity;
import com.veldevio.ipcam.sdk.model.DeviceInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 设备事件详情页面
 * 显示指定设备在特定日期的所有事件
 */
public class DeviceEventDetailActivity extends BaseActivity implements SmartMonitoringContract.View {
    
    private static final String TAG = "DeviceEventDetail";
    /**
     * These keys are shared by start and initAction. Renaming one in only one place leaves its
     * field null, and a null device id closes the screen.
     */
    private static final String EXTRA_DEVICE_ID = "device_id";
    private static final String EXTRA_DEVICE_NAME = "device_name";
    private static final String EXTRA_EVENT_DATE = "event_date";
    private static final String EXTRA_DISPLAY_DATE = "display_date";
    
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView emptyView;
    private DeviceEventAdapter adapter;
    private SmartMonitoringContract.Presenter presenter;
    
    private String deviceId;
    private String deviceName;
    /**
     * The day is compared as a plain string with the yyyy-MM-dd form of each event timestamp, so
     * it must use that exact pattern. A null or empty value keeps every event of the device.
     */
    private String eventDate;
    /**
     * Used as the toolbar title and as the prefix of the empty-list message.
     */
    private String displayDate;
    /**
     * This list is handed to the adapter when it is built. showEvents and addNewEvent change this
     * same instance in place and then notify the adapter, so it is never reassigned.
     */
    private List<SmartMonitoringFragment.SmartEvent> eventList = new ArrayList<>();
    
    /**
     * 启动设备事件详情页面
     */
    public static void start(Context context, String deviceId, String deviceName, String eventDate, String displayDate) {
        Intent intent = new Intent(context, DeviceEventDetailActivity.class);
        intent.putExtra(EXTRA_DEVICE_ID, deviceId);
        intent.putExtra(EXTRA_DEVICE_NAME, deviceName);
        intent.putExtra(EXTRA_EVENT_DATE, eventDate);
        intent.putExtra(EXTRA_DISPLAY_DATE, displayDate);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_device_event_detail);
    }

    @Override
    protected void initView() {
        // 视图初始化在 initAction() 中进行
    }

    @Override
    protected void initAction() {
        // 获取传递的参数
        deviceId = getIntent().getStringExtra(EXTRA_DEVICE_ID);
        deviceName = getIntent().getStringExtra(EXTRA_DEVICE_NAME);
        eventDate = getIntent().getStringExtra(EXTRA_EVENT_DATE);
        displayDate = getIntent().getStringExtra(EXTRA_DISPLAY_DATE);
        
        // No event could match a missing id, so the screen closes before any view or presenter is
        // set up.
        if (deviceId == null) {
            finish();
            return;
        }
        
        // 初始化视图
        initViews();
        // Views and adapter are created before the presenter starts, because the view callbacks
        // use adapter, recyclerView and emptyView.
        setupRecyclerView();
        setupToolbar();
        
        // 初始化 Presenter
        presenter = new SmartMonitoringPresenter(this, this);
        presenter.start();
        
        // 加载设备事件
        loadDeviceEvents();
    }
    
    /**
     * 初始化视图
     */
    private void initViews() {
        recyclerView = findViewById(R.id.recycler_view);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        emptyView = findViewById(R.id.empty_view);
    }
    
    /**
     * 设置RecyclerView
     */
    private void setupRecyclerView() {
        adapter = new DeviceEventAdapter(eventList, (event) -> {
            // 点击事件查看详情
            showEventDetail(event);
        });
        
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        
        // Pull-to-refresh is switched off, but showLoading still drives this layout's spinner.
        swipeRefreshLayout.setEnabled(false); // 禁用下拉刷新
    }
    
    /**
     * 设置Toolbar
     */
    private void setupToolbar() {
        // With both name and display date, only the date is shown. With only a name such as Door,
        // the title becomes Door 事件记录. Otherwise, including a display date without a name, the
        // generic label is used.
        String title = deviceName != null && displayDate != null ? 
            displayDate : 
            (deviceName != null ? deviceName + " 事件记录" : "设备事件记录");
            
        // 使用 BaseActivity 的工具栏初始化方法
        initBaseActionBar(R.color.grey_bg);
        setActionBarInfo(title, "");
        // 隐藏工具栏左侧按钮
        setActionBarLeftGone();
        // 设置标题颜色
        setTitleTextColor(R.color.black);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * 加载设备事件
     */
    private void loadDeviceEvents() {
        // The presenter is assigned in initAction just before this call. The guard matters only if
        // this method runs some other way.
        if (presenter != null) {
            // 按设备ID过滤事件
            presenter.filterEventsByDevice(deviceId);
        }
    }
    
    /**
     * 显示事件详情
     */
    private void showEventDetail(SmartMonitoringFragment.SmartEvent event) {
        // 如果有图片，显示全屏图片查看
        if (event.hasPhoto()) {
            // Events with a photo open the full-screen viewer, which gets the photo URL under the
            // screenshot_path key. Other events only get a long toast.
            Intent intent = new Intent(this, ScreenshotViewActivity.class);
            intent.putExtra("screenshot_path", event.getPhotoUrl());
            startActivity(intent);
        } else {
            // 简单的事件信息显示
            Toast.makeText(this, "Event: " + event.getTitle() + "\n" + event.getDescription(), Toast.LENGTH_LONG).show();
        }
    }
    
    // SmartMonitoringContract.View 实现
    
    @Override
    public void setPresenter(SmartMonitoringContract.Presenter presenter) {
        this.presenter = presenter;
    }
    
    @Override
    public void showLoading(boolean show) {
        runOnUiThread(() -> {
            // The null check covers a callback that arrives before initViews has run.
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(show);
            }
        });
    }
    
    @Override
    public void showEvents(List<SmartMonitoringFragment.SmartEvent> events) {
        // 过滤出当前设备在指定日期的事件
        List<SmartMonitoringFragment.SmartEvent> filteredEvents = new ArrayList<>();
        for (SmartMonitoringFragment.SmartEvent event : events) {
            // Only events of this device are kept. deviceId is known to be non-null here because
            // of the guard in initAction.
            if (event.getDeviceId().equals(deviceId)) {
                // 检查事件日期是否匹配
                if (eventDate != null && !eventDate.isEmpty()) {
                    try {
                        // 解析事件时间戳
                        SimpleDateFormat dbFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                        Date eventTime = dbFormat.parse(event.getTimestamp());
                        
                        // 提取日期部分进行比较
                        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                        String eventDay = dayFormat.format(eventTime);
                        
                        if (eventDay.equals(eventDate)) {
                            filteredEvents.add(event);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error parsing event timestamp: " + e.getMessage());
                    }
                } else {
                    // 如果没有指定日期，显示此设备的所有事件
                    filteredEvents.add(event);
                }
            }
        }
        
        // 按时间倒序排序
        Collections.sort(filteredEvents, (e1, e2) -> {
            // Comparing e2 with e1 sorts newest first. If either timestamp fails to parse, the
            // pair is reported equal instead of aborting the sort.
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                return sdf.parse(e2.getTimestamp()).compareTo(sdf.parse(e1.getTimestamp()));
            } catch (Exception e) {
                return 0;
            }
        });
        
        // 更新UI
        runOnUiThread(() -> {
            // Clearing and refilling in place keeps the adapter's reference valid. Running on the
            // UI thread keeps the change and the notify call together.
            eventList.clear();
            eventList.addAll(filteredEvents);
            adapter.notifyDataSetChanged();
            // This runs inside runOnUiThread, so showEmptyView's own posting executes at once on
            // the main thread.
            showEmptyView(eventList.isEmpty());
        });
    }
    
    @Override
    public void setDeviceList(List<DeviceInfo> devices) {
        // 这个页面不需要设备列表
    }
    
    @Override
    public void showEmptyView(boolean show) {
        runOnUiThread(() -> {
            if (emptyView != null) {
                // When shown, the message names the display date if there is one, or falls back to
                // a device-level text.
                emptyView.setVisibility(show ? View.VISIBLE : View.GONE);
                if (show) {
                    String message = displayDate != null ? 
                        displayDate + " 暂无事件记录" : 
                        "该设备暂无事件记录";
                    emptyView.setText(message);
                }
            }
        });
    }
    
    @Override
    public void showError(String message) {
        runOnUiThread(() -> {
            // Posted to the UI thread so that presenter errors can be reported from any thread.
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        });
    }
    
    @Override
    public void addNewEvent(SmartMonitoringFragment.SmartEvent event) {
        // 如果是当前设备的新事件，在指定日期时添加到列表
        if (event.getDeviceId().equals(deviceId)) {
            boolean shouldAdd = false;
            
            // This applies the same day rule as showEvents. A parse failure leaves shouldAdd
            // false, so the event is not added.
            if (eventDate != null && !eventDate.isEmpty()) {
                try {
                    // 检查事件日期是否与指定日期一致
                    SimpleDateFormat dbFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    Date eventTime = dbFormat.parse(event.getTimestamp());
                    SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                    String eventDay = dayFormat.format(eventTime);
                    
                    shouldAdd = eventDay.equals(eventDate);
                } catch (Exception e) {
                    Log.e(TAG, "Error parsing new event timestamp: " + e.getMessage());
                }
            } else {
                shouldAdd = true;
            }
            
            if (shouldAdd) {
                runOnUiThread(() -> {
                    // The event is inserted at position 0 without re-sorting, so the list stays
                    // newest first only if the new event is the latest. The scroll brings it into
                    // view, and the empty-view check then hides the placeholder.
                    eventList.add(0, event);
                    adapter.notifyItemInserted(0);
                    recyclerView.smoothScrollToPosition(0);
                    showEmptyView(eventList.isEmpty());
                });
            }
        }
    }
}
