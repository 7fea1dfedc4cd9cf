/*
 * Binds a list of DeviceInfo to camera_item rows, showing the name, an online badge, a play button
 * styled by status and the battery level. It sends taps on the settings and play controls to their
 * activities. Each bind stores the row's DeviceInfo as the tag on tv_remark. The click listeners
 * are installed once per holder and read that tag when clicked, so a recycled holder always opens
 * the device it last bound. setData only swaps the list, so the caller must notify the adapter
 * afterwards.
 */
package com.veldevio.ipcam.main;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.veldevio.ipcam.R;
import com.veldevio.ipcam.main.setting.CameraSettingActivity;
import com.veldevio.ipcam.preview.PreviewActivity;
import com.veldevio.ipcam.sdk.model.DeviceInfo;

import java.util.List;

public class CameraListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private LayoutInflater mLayoutInflater;
    /**
     * May be null; getItemCount treats null as an empty list.
     */
    List<DeviceInfo> mCameraList;
    Context mContext;

    public CameraListAdapter(Context context, List<DeviceInfo> cameraList) {
        mCameraList = cameraList;
        mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches item views itself.
        View view = mLayoutInflater.inflate(R.layout.camera_item, parent, false);
        return new CameraListHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        DeviceInfo cameraInfo = mCameraList.get(position);
        CameraListHolder cHolder = (CameraListHolder) holder;

        // A null entry leaves the row's views and tag as they were.
        if (cameraInfo != null) {
            // 设置设备名称
            cHolder.tv_remark.setText(cameraInfo.getRemark());
            
            // 设置在线状态
            boolean isOnline = cameraInfo.isOnline();
            cHolder.tv_status.setText(isOnline ? "在线" : "离线");
            cHolder.tv_status.setBackgroundResource(isOnline ? R.drawable.status_badge_online : R.drawable.status_badge_offline);
            
            // 根据在线状态设置样式
            if (isOnline) {
                // 在线状态样式
                cHolder.iv_play.setVisibility(View.VISIBLE); // 显示播放按钮
                cHolder.tv_status.setTextColor(Color.WHITE);
                // 设置播放按钮为白色
                cHolder.iv_play.setImageResource(R.drawable.baseline_play_circle_outline_24);
                
                ImageViewCompat.setImageTintList(cHolder.iv_play, 
                    android.content.res.ColorStateList.valueOf(Color.WHITE));
                
                // 设置在线摄像头图标
                cHolder.iv_camera.setImageResource(R.drawable.camera_online);
            } else {
                // 离线状态样式
                cHolder.iv_play.setVisibility(View.INVISIBLE); // 隐藏播放按钮但保留空间
                
                // 设置离线摄像头图标
                cHolder.iv_camera.setImageResource(R.drawable.camera_offline);
                
                cHolder.tv_status.setTextColor(Color.WHITE);
                // 设置为灰色按钮
                cHolder.iv_play.setImageResource(R.drawable.baseline_play_circle_outline_24_grey);
                ImageViewCompat.setImageTintList(cHolder.iv_play, 
                    android.content.res.ColorStateList.valueOf(Color.LTGRAY));
            }
            
            // 设置电池信息
            int batteryLevel = cameraInfo.getBatteryLevel();
            // The battery row shows only when the device is online and its level is above 0. A
            // level of 20 gets the low icon and 21 the normal one. An offline device, or a level
            // of 0 or less, hides the battery row completely.
            if (isOnline && batteryLevel > 0) {
                cHolder.ll_battery.setVisibility(View.VISIBLE);
                cHolder.tv_battery.setText(batteryLevel + "%");
                
                // 根据电池电量设置图标
                if (batteryLevel <= 20) {
                    cHolder.iv_battery.setImageResource(R.drawable.ic_battery_low);
                } else {
                    cHolder.iv_battery.setImageResource(R.drawable.ic_battery);
                }
            } else {
                cHolder.ll_battery.setVisibility(View.GONE);
            }
            
            // 设置标签用于点击事件
            cHolder.tv_remark.setTag(cameraInfo);
        }
    }

    /**
     * Replaces only the reference and does not notify RecyclerView.
     */
    void setData(List<DeviceInfo> cameraList) {
        this.mCameraList = cameraList;
    }

    @Override
    public int getItemCount() {
        return mCameraList == null ? 0 : mCameraList.size();
    }

    /**
     * Listeners are set once, in the constructor, and find their device through the tv_remark tag.
     */
    public class CameraListHolder extends RecyclerView.ViewHolder {
        TextView tv_remark;
        TextView tv_status;
        ImageView iv_play;
        Button bt_setting;
        ImageView iv_camera;
        android.widget.LinearLayout ll_battery;
        ImageView iv_battery;
        TextView tv_battery;

        CameraListHolder(View view) {
            super(view);
            tv_remark = view.findViewById(R.id.tv_remark);
            tv_status = view.findViewById(R.id.tv_status);
            iv_play = view.findViewById(R.id.iv_play);
            bt_setting = view.findViewById(R.id.bt_setting);
            iv_camera = view.findViewById(R.id.iv_camera);
            ll_battery = view.findViewById(R.id.ll_battery);
            iv_battery = view.findViewById(R.id.iv_battery);
            tv_battery = view.findViewById(R.id.tv_battery);

            bt_setting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The settings screen opens even when no device is tagged, just without the
                    // cameraId and cameraRemark extras.
                    Intent intent = new Intent(mContext, CameraSettingActivity.class);
                    
                    // 从tag中获取DeviceInfo
                    DeviceInfo deviceInfo = (DeviceInfo) tv_remark.getTag();
                    if (deviceInfo != null) {
                        intent.putExtra("cameraId", deviceInfo.getDeviceId());
                        intent.putExtra("cameraRemark", deviceInfo.getRemark());
                    }
                    
                    mContext.startActivity(intent);
                }
            });

            // 点击播放按钮进入实时预览，会员校验由PreviewPresenter负责
            iv_play.setOnClickListener(v -> {
                DeviceInfo deviceInfo = (DeviceInfo) tv_remark.getTag();
                // Offline rows hide the play button with INVISIBLE, which also stops it from
                // getting clicks. An untagged row is ignored here.
                if (deviceInfo == null) return;
                Intent intent = new Intent(mContext, PreviewActivity.class);
                // The remark goes in under the "model" key, next to the device id under "id".
                intent.putExtra("id", deviceInfo.getDeviceId());
                intent.putExtra("model", deviceInfo.getRemark());
                mContext.startActivity(intent);
            });
        }
    }
}
