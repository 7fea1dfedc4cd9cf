/*
 * Shows SmartEvent items in item_device_event rows: title, description, reformatted time, an icon
 * for the event type and an optional photo loaded by Glide with rounded corners. A tap on the row
 * goes to the OnEventClickListener, and a tap on the photo opens ScreenshotViewActivity with the
 * photo URL. The event list is held by reference and must not be null, since getItemCount calls
 * size() on it.
 */
package com.veldevio.ipcam.main;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.veldevio.ipcam.R;
import com.veldevio.ipcam.preview.ScreenshotViewActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 设备事件适配器
 */
public class DeviceEventAdapter extends RecyclerView.Adapter<DeviceEventAdapter.EventViewHolder> {
    
    /**
     * Shared with the caller; changes to it show only after the adapter is notified.
     */
    private List<SmartMonitoringFragment.SmartEvent> events;
    /**
     * May be null, in which case row taps do nothing.
     */
    private OnEventClickListener listener;
    
    public interface OnEventClickListener {
        void onEventClick(SmartMonitoringFragment.SmartEvent event);
    }
    
    public DeviceEventAdapter(List<SmartMonitoringFragment.SmartEvent> events, OnEventClickListener listener) {
        this.events = events;
        this.listener = listener;
    }
    
    @NonNull
    @Override
    public EventViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_device_event, parent, false);
        return new EventViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(@NonNull EventViewHolder holder, int position) {
        // Lambdas below capture this event, so click listeners are set again on every bind to
        // match the current position.
        SmartMonitoringFragment.SmartEvent event = events.get(position);
        
        // 设置标题
        holder.titleView.setText(event.getTitle());
        
        // 设置描述
        holder.descriptionView.setText(event.getDescription());
        
        // 设置时间
        String formattedTime = formatTimestamp(event.getTimestamp());
        holder.timeView.setText(formattedTime);
        
        // 设置图标
        int iconResId = getIconResourceForType(event.getIconType());
        holder.iconView.setImageResource(iconResId);
        
        // 处理抓拍图片
        if (event.hasPhoto()) {
            holder.photoView.setVisibility(View.VISIBLE);
            
            // 设置Glide图片加载选项，圆角和调整大小
            RequestOptions requestOptions = new RequestOptions()
                    .transform(new CenterCrop(), new RoundedCorners(16)) // CenterCrop裁剪保持比例，圆角半径16px
                    .placeholder(R.drawable.ic_photo_placeholder)
                    .error(R.drawable.ic_photo_placeholder);
            
            // Glide ties the load to the context's lifecycle. Loading into a recycled view cancels
            // that view's earlier request.
            Glide.with(holder.itemView.getContext())
                    .load(event.getPhotoUrl())
                    .apply(requestOptions)
                    .into(holder.photoView);
            
            // 设置图片点击事件 - 使用现有的ScreenshotViewActivity显示图片
            holder.photoView.setOnClickListener(v -> {
                showPhotoWithScreenshotViewActivity(holder.itemView.getContext(), event.getPhotoUrl());
            });
        } else {
            // Clearing the listener stops a recycled row without a photo from opening the previous
            // event's image.
            holder.photoView.setVisibility(View.GONE);
            holder.photoView.setOnClickListener(null);
        }
        
        // 设置点击事件
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onEventClick(event);
            }
        });
    }
    
    @Override
    public int getItemCount() {
        return events.size();
    }
    
    /**
     * 格式化时间戳
     */
    private String formatTimestamp(String timestamp) {
        try {
            // SimpleDateFormat is not thread-safe, so new instances are made on each call rather
            // than shared.
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date date = inputFormat.parse(timestamp);
            
            SimpleDateFormat outputFormat = new SimpleDateFormat("MM月dd日 HH:mm", Locale.getDefault());
            return outputFormat.format(date);
        } catch (Exception e) {
            return timestamp;
        }
    }
    
    /**
     * 根据事件类型获取对应的图标资源ID
     */
    private int getIconResourceForType(String iconType) {
        // iconType must not be null, because a switch on a String calls hashCode. Unknown types
        // get the default icon.
        switch (iconType) {
            case "movement":
                return R.drawable.ic_baby_movement;
            case "cry":
                return R.drawable.ic_baby_cry;
            case "temperature":
                return R.drawable.ic_temperature;
            case "sound":
                return R.drawable.ic_sound_detected;
            case "face":
                return R.drawable.ic_face_detected;
            default:
                return R.drawable.ic_event_default;
        }
    }
    
    /**
     * 使用现有的ScreenshotViewActivity显示抓拍图片
     */
    private void showPhotoWithScreenshotViewActivity(android.content.Context context, String photoUrl) {
        // A null or empty URL does nothing.
        if (photoUrl != null && !photoUrl.isEmpty()) {
            Intent intent = new Intent(context, ScreenshotViewActivity.class);
            intent.putExtra("screenshot_path", photoUrl);
            context.startActivity(intent);
        }
    }
    
    /**
     * 事件ViewHolder
     */
    static class EventViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView descriptionView;
        TextView timeView;
        AppCompatImageView iconView;
        AppCompatImageView photoView;
        
        public EventViewHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.event_title);
            descriptionView = itemView.findViewById(R.id.event_description);
            timeView = itemView.findViewById(R.id.event_time);
            iconView = itemView.findViewById(R.id.event_icon);
            photoView = itemView.findViewById(R.id.event_photo);
        }
    }
}
