/*
 * Shows camera events as a list of groups, one per day, or one per day and device under the "all"
 * filter, above a row of device filter chips. A presenter is created in onViewCreated and feeds
 * this view through the contract methods: device lists arrive in setDeviceList, full event lists
 * in showEvents, and single live events in addNewEvent. These may be called off the UI thread, so
 * each one posts its UI work through runOnUiThread. showEvents builds new groups and then replaces
 * the contents of eventGroups, the list the adapter reads. Tapping a chip changes
 * currentDeviceFilter, asks the presenter to filter, and redraws the chips; tapping a group opens
 * the detail screen for that group's newest event.
 */
package com.veldevio.ipcam.main;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.veldevio.ipcam.R;
import com.veldevio.ipcam.sdk.model.DeviceInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Implements the contract's view side; currentDeviceFilter decides both how showEvents groups
 * events and which live events addNewEvent accepts.
 */
public class SmartMonitoringFragment extends Fragment implements SmartMonitoringContract.View {
    private static final String TAG = "SmartMonitoringPresenter";
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView emptyView;

    private LinearLayout deviceFilterLayout;
    private HorizontalScrollView deviceScrollView;
    private SmartEventGroupAdapter adapter;
    /**
     * The adapter holds this same list instance, so it is only cleared and refilled, never
     * reassigned, and each change is followed by an adapter notify call.
     */
    private List<EventGroup> eventGroups = new ArrayList<>();
    private SmartMonitoringContract.Presenter presenter;
    /**
     * Either "all" or a device id taken from a filter chip.
     */
    private String currentDeviceFilter = "all";

    /**
     * Replaced, never changed in place, so showEvents can read it off the UI thread.
     */
    private volatile List<DeviceInfo> deviceList = new ArrayList<>();
    /** True from onViewCreated's start() until the first onResume, which then need not start again. */
    private boolean presenterStarted;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_smart_monitoring, container, false);

        recyclerView = view.findViewById(R.id.recycler_view);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        emptyView = view.findViewById(R.id.empty_view);

        deviceFilterLayout = view.findViewById(R.id.device_filter_layout);
        deviceScrollView = view.findViewById(R.id.device_scroll_view);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "onViewCreated");

        // Groups are sorted newest first, so get(0) is the latest event; the detail screen gets
        // its device, its date as yyyy-MM-dd, and the group's display label.
        adapter = new SmartEventGroupAdapter(eventGroups, group -> {
            if (!group.getEvents().isEmpty()) {
                SmartEvent firstEvent = group.getEvents().get(0);
                navigateToDeviceEventDetail(
                        firstEvent.getDeviceId(),
                        extractDateFromTimestamp(firstEvent.getTimestamp()),
                        group.getDate());
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        // Only asks for newer events; the spinner is turned off later, when the presenter reports
        // the loading state through showLoading.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            if (presenter != null) {
                presenter.loadIncrementalEvents();
            }
        });
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);

        // The presenter's constructor calls setPresenter on this view, and it registers a listener
        // that onDestroyView removes through destroy().
        presenter = new SmartMonitoringPresenter(this, getContext());

        // A selected "all" chip is shown before any devices are known; updateDeviceFilter later
        // removes it together with the other chips and redraws them.
        addDeviceFilterOption("all", "全部", true);

        // start() loads devices and then events; presenterStarted stops the onResume that follows
        // from calling start() a second time.
        presenter.start();
        presenterStarted = true;
    }

    /**
     * Redraws the chips so the new selection is highlighted. If no devices are known yet, it asks
     * the presenter for them, and their arrival in setDeviceList redraws the chips again.
     */
    private void setupDeviceFilters() {
        updateDeviceFilter();

        if (deviceList.isEmpty()) {
            presenter.loadDevices();
        } else {
            updateDeviceFilter();
        }
    }

    private void updateDeviceFilter() {
        // Removes every chip, including the initial "all" one, so the row never shows duplicates.
        deviceFilterLayout.removeAllViews();

        addDeviceFilterOption("all", "全部", currentDeviceFilter.equals("all"));

        // One chip per device, in list order, labelled with its remark.
        for (DeviceInfo device : deviceList) {
            addDeviceFilterOption(device.getDeviceId(), device.getRemark(), currentDeviceFilter.equals(device.getDeviceId()));
        }
    }

    @Override
    public void setDeviceList(List<DeviceInfo> devices) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                // Copies the list because the presenter clears and refills the list it passes in.
                // Assigning a new list instead of changing the old one keeps the volatile read in
                // showEvents consistent.
                deviceList = new ArrayList<>(devices);
                updateDeviceFilter();
            });
        }
    }

    /**
     * Each chip's click listener captures its own deviceId; isSelected only picks the text colour
     * and background.
     */
    private void addDeviceFilterOption(String deviceId, String deviceName, boolean isSelected) {
        // A detached fragment has no context, so no chip is added.
        if (getContext() == null) return;

        TextView filterChip = new TextView(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // Margins and padding are raw pixel values, not dp.
        params.setMargins(16, 0, 16, 0);
        filterChip.setLayoutParams(params);
        filterChip.setText(deviceName);
        filterChip.setPadding(32, 16, 32, 16);

        if (isSelected) {
            filterChip.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
            filterChip.setBackgroundResource(R.drawable.bg_filter_selected);
        } else {
            filterChip.setTextColor(ContextCompat.getColor(getContext(), R.color.colorTextSecondary));
            filterChip.setBackgroundResource(R.drawable.bg_filter_normal);
        }

        // The filter is set before the chips are redrawn so the tapped chip comes out highlighted.
        // Tapping the chip that is already selected still filters again and redraws.
        filterChip.setOnClickListener(v -> {
            currentDeviceFilter = deviceId;
            presenter.filterEventsByDevice(deviceId);
            setupDeviceFilters();
        });

        deviceFilterLayout.addView(filterChip);
    }

    /**
     * Turns "yyyy-MM-dd HH:mm:ss" into its "yyyy-MM-dd" part. An unparseable timestamp is logged
     * and yields "", which is then passed on as the date.
     */
    private String extractDateFromTimestamp(String timestamp) {
        try {
            SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date date = dateTimeFormat.parse(timestamp);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            return dateFormat.format(date);
        } catch (Exception e) {
            Log.e(TAG, "Error parsing timestamp: " + e.getMessage());
            return "";
        }
    }

    private void navigateToDeviceEventDetail(String deviceId, String date, String groupDate) {
        // Uses the remark from the current device list, and falls back to "设备 " plus the id when
        // no device matches or the remark is empty.
        String deviceName = remarkOf(deviceId);

        if (deviceName.isEmpty()) {
            deviceName = "设备 " + deviceId;
        }

        // date is the plain yyyy-MM-dd day; groupDate is the shown label, such as "今天" or "今天 -
        // name".
        DeviceEventDetailActivity.start(getContext(), deviceId, deviceName, date, groupDate);
    }

    /**
     * The remark of the first device in deviceList with this id, or "" when there is none.
     */
    private String remarkOf(String deviceId) {
        for (DeviceInfo device : deviceList) {
            if (device.getDeviceId().equals(deviceId)) {
                return device.getRemark();
            }
        }
        return "";
    }

    @Override
    public void onResume() {
        // The first resume right after onViewCreated finds the presenter started already.
        if (!presenterStarted) {
            presenter.start();
        }
        // Cleared here so that any later resume, such as a return from the detail screen, calls
        // start() again, which reinstalls the presenter's event callback and reloads devices.
        presenterStarted = false;
        // The manager is shared: a detail screen may have left its own device filter on it.
        presenter.filterEventsByDevice(currentDeviceFilter);
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // The presenter belongs to this view; a new view gets a new one.
        presenter.destroy();
        super.onDestroyView();
    }

    @Override
    public void setPresenter(SmartMonitoringContract.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void showLoading(final boolean isLoading) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (swipeRefreshLayout != null) {
                        swipeRefreshLayout.setRefreshing(isLoading);
                    }
                }
            });
        }
    }

    @Override
    public void showEvents(List<SmartEvent> events) {
        // Groups a copy, so the caller's list can change while this method runs without affecting
        // the grouping.
        final List<SmartEvent> eventsCopy = new ArrayList<>(events);

        // The TreeMap only collects groups by key; their display order comes from the sort below.
        Map<String, List<SmartEvent>> eventMap = new TreeMap<>();

        SimpleDateFormat dateOnlyFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        for (SmartEvent event : eventsCopy) {
            try {
                // A new formatter per parse keeps this method free of shared formatter state,
                // since SimpleDateFormat is not thread-safe and this may run off the UI thread.
                SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                Date eventDate = dateTimeFormat.parse(event.getTimestamp());
                String dateStr = dateOnlyFormat.format(eventDate);

                // Under "all", a device "abc" gets the key "<day>_abc", so each device has its own
                // group per day. Under a single-device filter the key is just the day.
                if (currentDeviceFilter.equals("all")) {
                    dateStr = dateStr + "_" + event.getDeviceId(); // 使用特殊分隔符
                }

                if (!eventMap.containsKey(dateStr)) {
                    eventMap.put(dateStr, new ArrayList<>());
                }

                eventMap.get(dateStr).add(event);
            } catch (Exception e) {
                Log.e(TAG, "Error parsing date: " + e.getMessage());
            }
        }

        final List<EventGroup> adaptedGroups = new ArrayList<>();

        List<Map.Entry<String, List<SmartEvent>>> sortedEntries = new ArrayList<>(eventMap.entrySet());
        // Sorts by day, newest first, comparing only the first 10 characters of each key. Keys
        // from the same day compare equal, and List.sort is stable, so they keep the TreeMap
        // order, which is ascending by device id string. A parse failure compares as equal.
        sortedEntries.sort((entry1, entry2) -> {
            try {
                String key1 = entry1.getKey();
                String key2 = entry2.getKey();

                // Assumes the day part is exactly 10 characters, as yyyy-MM-dd gives for
                // four-digit years.
                if (key1.contains("_")) key1 = key1.substring(0, 10);
                if (key2.contains("_")) key2 = key2.substring(0, 10);

                SimpleDateFormat keyFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                Date date1 = keyFormat.parse(key1);
                Date date2 = keyFormat.parse(key2);
                return date2.compareTo(date1);
            } catch (Exception e) {
                return 0;
            }
        });

        for (Map.Entry<String, List<SmartEvent>> entry : sortedEntries) {
            String dateKey = entry.getKey();
            List<SmartEvent> dateEvents = entry.getValue();

            if (!dateEvents.isEmpty()) {
                // Sorts in place, newest first; the adapter's preview and the click handler both
                // rely on get(0) being the latest event.
                dateEvents.sort((e1, e2) -> {
                    try {
                        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                        Date date1 = dateTimeFormat.parse(e1.getTimestamp());
                        Date date2 = dateTimeFormat.parse(e2.getTimestamp());
                        return date2.compareTo(date1);
                    } catch (Exception e) {
                        return 0;
                    }
                });

                String displayDate;
                // Character 10 is the "_" separator, so the device id starts at 11. The name comes
                // from deviceList first, then from the group's newest event remark, giving labels
                // such as "今天 - name" that addNewEvent later looks up.
                if (currentDeviceFilter.equals("all") && dateKey.contains("_")) {
                    String datePart = dateKey.substring(0, 10);
                    String deviceId = dateKey.substring(11);

                    String deviceName = remarkOf(deviceId);
                    if (deviceName.isEmpty() && !dateEvents.isEmpty()) {
                        deviceName = dateEvents.get(0).getDeviceRemark();
                    }

                    displayDate = formatDateForDisplay(datePart) + " - " + deviceName;
                } else {
                    displayDate = formatDateForDisplay(dateKey);
                }

                adaptedGroups.add(new EventGroup(displayDate, dateEvents));
            }
        }

        if (getActivity() != null) {
            // The new groups are swapped in on the UI thread, where the adapter reads eventGroups;
            // notifyDataSetChanged then rebinds every row.
            getActivity().runOnUiThread(() -> {
                eventGroups.clear();
                eventGroups.addAll(adaptedGroups);
                adapter.notifyDataSetChanged();
                showEmptyView(eventGroups.isEmpty());
            });
        }
    }

    /**
     * Compares year and day-of-year with today and yesterday. Subtracting a day through Calendar
     * also handles the turn of the year, so the first of January labels the last day of the
     * previous year "昨天". Older days show as "MM月dd日", and an unparseable input is returned
     * unchanged.
     */
    private String formatDateForDisplay(String dateStr) {
        try {
            SimpleDateFormat dateOnlyFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Date date = dateOnlyFormat.parse(dateStr);

            Calendar today = Calendar.getInstance();
            Calendar yesterday = Calendar.getInstance();
            yesterday.add(Calendar.DAY_OF_YEAR, -1);

            Calendar eventDate = Calendar.getInstance();
            eventDate.setTime(date);

            if (today.get(Calendar.YEAR) == eventDate.get(Calendar.YEAR) &&
                    today.get(Calendar.DAY_OF_YEAR) == eventDate.get(Calendar.DAY_OF_YEAR)) {
                return "今天";
            } else if (yesterday.get(Calendar.YEAR) == eventDate.get(Calendar.YEAR) &&
                    yesterday.get(Calendar.DAY_OF_YEAR) == eventDate.get(Calendar.DAY_OF_YEAR)) {
                return "昨天";
            } else {
                SimpleDateFormat displayFormat = new SimpleDateFormat("MM月dd日", Locale.getDefault());
                return displayFormat.format(date);
            }
        } catch (Exception e) {
            return dateStr;
        }
    }

    @Override
    public void showEmptyView(boolean isEmpty) {
        // Does nothing before the view is inflated or once the fragment is detached.
        if (emptyView != null && getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
            });
        }
    }

    @Override
    public void addNewEvent(SmartEvent event) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                // Live events for other devices are dropped while a single device is selected.
                if (currentDeviceFilter.equals("all") || event.getDeviceId().equals(currentDeviceFilter)) {

                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                    final String todayStr = dateFormat.format(new Date());

                    // showEvents labels today's group "今天" under a single-device filter, and
                    // "今天 - name" for each device under "all"; the event joins its own group.
                    String todayLabel = "今天";
                    if (currentDeviceFilter.equals("all")) {
                        String deviceName = remarkOf(event.getDeviceId());
                        todayLabel = "今天 - " + (deviceName.isEmpty() ? event.getDeviceRemark() : deviceName);
                    }

                    synchronized (eventGroups) {
                        EventGroup todayGroup = null;
                        for (EventGroup group : eventGroups) {
                            // Only a group with exactly that label matches; else a new one is
                            // inserted at the top.
                            if (group.getDate().equals(todayLabel)) {
                                todayGroup = group;
                                break;
                            }
                        }

                        if (todayGroup == null) {
                            todayGroup = new EventGroup(todayLabel, new ArrayList<>());
                            // A new group becomes row 0; it is announced before the event is
                            // added, and the notifyItemChanged below then rebinds it with the
                            // event.
                            eventGroups.add(0, todayGroup);
                            adapter.notifyItemInserted(0);
                        }

                        // Adding at index 0 keeps the group newest first, so the preview row shows
                        // this event.
                        todayGroup.getEvents().add(0, event);
                        adapter.notifyItemChanged(eventGroups.indexOf(todayGroup));
                    }

                    if (recyclerView != null) {
                        // Scrolls to the top, where today's group is.
                        recyclerView.smoothScrollToPosition(0);
                    }

                    showEmptyView(eventGroups.isEmpty());
                }
            });
        }
    }

    @Override
    public void showError(final String error) {
        // The toast is built inside run() with getContext(), which was checked before posting but
        // not again inside run().
        if (getActivity() != null && getContext() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Plain event record. timestamp is expected as "yyyy-MM-dd HH:mm:ss", the format every parser
     * in this file uses, and photoUrl is the only field that can change after construction.
     */
    public static class SmartEvent {
        private long id;
        private String deviceId;
        private String deviceRemark;
        private String title;
        private String description;
        private String timestamp;
        private String iconType; // "movement", "cry", "face", "sound", "temperature"
        private String photoUrl; // 照片URL或路径

        public SmartEvent(long id, String deviceId, String deviceRemark, String title, String description,
                          String timestamp, String iconType) {
            this.id = id;
            this.deviceId = deviceId;
            this.deviceRemark = deviceRemark;
            this.title = title;
            this.description = description;
            this.timestamp = timestamp;
            this.iconType = iconType;
            // Without a photo, hasPhoto() is false and the adapter hides the photo view.
            this.photoUrl = null;
        }

        public SmartEvent(long id, String deviceId, String deviceRemark, String title, String description,
                          String timestamp, String iconType, String photoUrl) {
            this.id = id;
            this.deviceId = deviceId;
            this.deviceRemark = deviceRemark;
            this.title = title;
            this.description = description;
            this.timestamp = timestamp;
            this.iconType = iconType;
            this.photoUrl = photoUrl;
        }

        public long getId() { return id; }
        public String getDeviceId() { return deviceId; }
        public String getDeviceRemark() { return deviceRemark; }
        public String getTitle() { return title; }
        public String getDescription() { return description; }
        public String getTimestamp() { return timestamp; }
        public String getIconType() { return iconType; }
        public String getPhotoUrl() { return photoUrl; }
        public void setPhotoUrl(String photoUrl) { this.photoUrl = photoUrl; }
        public boolean hasPhoto() { return photoUrl != null && !photoUrl.isEmpty(); }
    }

    /**
     * date holds the display label, not a raw date; events is the list the fragment sorts and
     * inserts into directly, so getEventCount follows those changes.
     */
    public static class EventGroup {
        private String date;
        private List<SmartEvent> events;

        public EventGroup(String date, List<SmartEvent> events) {
            this.date = date;
            this.events = events;
        }

        public String getDate() { return date; }
        public List<SmartEvent> getEvents() { return events; }
        public int getEventCount() { return events.size(); }
    }

    public interface OnEventGroupClickListener {
        void onEventGroupClick(EventGroup group);
    }

    /**
     * Reads the fragment's eventGroups by reference, so it renders whatever the fragment last put
     * in that list.
     */
    private static class SmartEventGroupAdapter extends RecyclerView.Adapter<SmartEventGroupAdapter.GroupViewHolder> {
        private List<EventGroup> eventGroups;
        private OnEventGroupClickListener listener;

        public SmartEventGroupAdapter(List<EventGroup> eventGroups, OnEventGroupClickListener listener) {
            this.eventGroups = eventGroups;
            this.listener = listener;
        }

        @NonNull
        @Override
        public SmartEventGroupAdapter.GroupViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_event_group, parent, false);
            return new SmartEventGroupAdapter.GroupViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull SmartEventGroupAdapter.GroupViewHolder holder, int position) {
            EventGroup group = eventGroups.get(position);
            holder.dateView.setText(group.getDate());

            holder.countView.setText(group.getEventCount() + "条消息");

            if (!group.getEvents().isEmpty()) {
                // Index 0 is the newest event after the fragment's sorting, so the row previews
                // the latest one.
                SmartEvent latestEvent = group.getEvents().get(0);

                holder.previewTitleView.setText(latestEvent.getTitle());
                holder.previewTimeView.setText(getTimeFromTimestamp(latestEvent.getTimestamp()));

                int iconResId = getIconResourceForType(latestEvent.getIconType());
                holder.previewIconView.setImageResource(iconResId);

                if (latestEvent.hasPhoto()) {
                    holder.eventPhotoView.setVisibility(View.VISIBLE);

                    RequestOptions requestOptions = new RequestOptions()
                            .transform(new CenterCrop(), new RoundedCorners(16))
                            .placeholder(R.drawable.ic_photo_placeholder)
                            .error(R.drawable.ic_photo_placeholder);

                    Glide.with(holder.itemView.getContext())
                            .load(latestEvent.getPhotoUrl())
                            .apply(requestOptions)
                            .into(holder.eventPhotoView);

                    holder.eventPhotoView.setOnClickListener(v -> {
                        listener.onEventGroupClick(group);
                    });
                } else {
                    // Rows are recycled, so hiding the photo and clearing its listener stops a
                    // previous group's photo or click from carrying over.
                    holder.eventPhotoView.setVisibility(View.GONE);
                    holder.eventPhotoView.setOnClickListener(null);
                }

                holder.itemView.setOnClickListener(v -> {
                    listener.onEventGroupClick(group);
                });
            }
        }

        /**
         * Shows only HH:mm of the event; an unparseable timestamp shows as empty text.
         */
        private String getTimeFromTimestamp(String timestamp) {
            try {
                SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                Date date = dateTimeFormat.parse(timestamp);
                SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
                return timeFormat.format(date);
            } catch (Exception e) {
                return "";
            }
        }

        /**
         * Known type strings map to their drawables, and any other string gets the default icon.
         */
        private int getIconResourceForType(String iconType) {
            switch (iconType) {
                case "movement":
                    return R.drawable.ic_baby_movement;
                case "cry":
                    return R.drawable.ic_baby_cry;
                case "face":
                    return R.drawable.ic_face_detected;
                case "sound":
                    return R.drawable.ic_sound_detected;
                case "temperature":
                    return R.drawable.ic_temperature;
                default:
                    return R.drawable.ic_event_default;
            }
        }

        @Override
        public int getItemCount() {
            return eventGroups.size();
        }

        /**
         * Looks up the row's views once, so binding does not repeat findViewById.
         */
        static class GroupViewHolder extends RecyclerView.ViewHolder {
            TextView dateView;
            TextView countView;
            TextView previewTitleView;
            TextView previewTimeView;
            AppCompatImageView previewIconView;
            AppCompatImageView eventPhotoView;

            public GroupViewHolder(@NonNull View itemView) {
                super(itemView);
                dateView = itemView.findViewById(R.id.event_date);
                countView = itemView.findViewById(R.id.event_count);
                previewTitleView = itemView.findViewById(R.id.preview_title);
                previewTimeView = itemView.findViewById(R.id.preview_time);
                previewIconView = itemView.findViewById(R.id.preview_icon);
                eventPhotoView = itemView.findViewById(R.id.event_photo);
            }
        }
    }
}
