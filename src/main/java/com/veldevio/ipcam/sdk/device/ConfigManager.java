/*
 * Keeps the device's three config items in an in-memory DeviceConfig backed by SharedPreferences,
 * and registers itself with DeviceSDK as the handler for remote config commands. Local changes go
 * through updateConfig, which builds a merged DeviceConfig, saves it, sends it via
 * updateDeviceConfig and notifies the listener with fromRemote false. Remote commands arrive
 * through onConfigCommand and are merged and saved the same way, then reported with fromRemote
 * true; they are not sent back to the server. Each item is stored and read only when present, so
 * absent items stay unset rather than defaulted.
 */
package com.veldevio.ipcam.sdk.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.veldevio.ipcam.sdk.model.DeviceConfig;

/**
 * 配置管理器
 * 负责处理设备配置的本地存储、命令下发、命令处理和变更通知
 */
public class ConfigManager implements DeviceSDK.ConfigCommandHandler {
    private static final String TAG = "ConfigManager";
    /**
     * The file name carries no device ID, so every ConfigManager in the app reads and writes the
     * same three keys.
     */
    private static final String PREF_NAME = "DeviceConfigPreferences";
    
    // 配置项键名
    private static final String KEY_VIDEO_INDEX = "video_index";
    private static final String KEY_BABY_CRY_DETECTION = "baby_cry_detection";
    private static final String KEY_AUTO_PLAY_MUSIC = "auto_play_music";
    
    // 配置版本号
    private static final int versionCode = 1;

    // 上下文和组件引用
    private final Context context;
    private final DeviceSDK deviceSDK;
    private final String deviceId;
    private final ConfigChangeListener configChangeListener;
    
    // 缓存的配置对象
    private DeviceConfig cachedConfig;

    /**
     * 配置变更监听器接口
     */
    public interface ConfigChangeListener {
        /**
         * 配置发生变化时的回调
         * @param config 新的配置对象
         * @param fromRemote 是否来自远程命令
         */
        void onConfigChanged(DeviceConfig config, boolean fromRemote);
    }
    
    /**
     * 构造函数
     * @param context 应用上下文
     * @param deviceSDK 设备SDK实例
     * @param deviceId 设备ID
     * @param configChangeListener 配置变更监听器
     */
    public ConfigManager(Context context, DeviceSDK deviceSDK, String deviceId, 
                         ConfigChangeListener configChangeListener) {
        this.context = context;
        this.deviceSDK = deviceSDK;
        this.deviceId = deviceId;
        this.configChangeListener = configChangeListener;
        
        // 从本地加载配置
        loadConfigFromLocal();
        
        // 注册命令处理器
        deviceSDK.setConfigCommandHandler(this);
    }
    
    /**
     * 从本地存储加载配置到缓存
     */
    private void loadConfigFromLocal() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        DeviceConfig config = new DeviceConfig();
        
        // 从SharedPreferences读取配置项
        if (sharedPreferences.contains(KEY_VIDEO_INDEX)) {
            config.setVideoIndex(sharedPreferences.getInt(KEY_VIDEO_INDEX, 1));
        }
        if (sharedPreferences.contains(KEY_BABY_CRY_DETECTION)) {
            config.setBabyCryDetection(sharedPreferences.getInt(KEY_BABY_CRY_DETECTION, 0));
        }
        if (sharedPreferences.contains(KEY_AUTO_PLAY_MUSIC)) {
            config.setAutoPlayMusic(sharedPreferences.getInt(KEY_AUTO_PLAY_MUSIC, 0));
        }
        
        cachedConfig = config;
        Log.d(TAG, "已从本地加载配置: " + config);
    }
    
    /**
     * 保存配置到本地存储
     * @param config 要保存的配置
     */
    private void saveConfigToLocal(DeviceConfig config) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        
        // 保存有的配置项
        if (config.hasVideoIndex()) {
            editor.putInt(KEY_VIDEO_INDEX, config.getVideoIndex());
        }
        if (config.hasBabyCryDetection()) {
            editor.putInt(KEY_BABY_CRY_DETECTION, config.getBabyCryDetection());
        }
        if (config.hasAutoPlayMusic()) {
            editor.putInt(KEY_AUTO_PLAY_MUSIC, config.getAutoPlayMusic());
        }
        
        // apply() writes in the background; the cache already holds the new values, so reads
        // through this class stay consistent.
        editor.apply();
        Log.d(TAG, "已保存配置到本地: " + config);
    }
    
    /**
     * 同步配置到服务器
     */
    public void syncConfigToServer() {
        // Runs on every local update; the outcome is only logged, with no retry and no change to
        // the cache.
        if (deviceSDK != null && cachedConfig != null) {
            // 设置当前版本号
            cachedConfig.setVersionCode(versionCode);
            
            // 调用SDK的updateDeviceConfig方法更新配置
            deviceSDK.updateDeviceConfig(cachedConfig, new DeviceSDK.UpdateConfigCallback() {
                @Override
                public void onUpdateConfigSuccess() {
                    Log.d(TAG, "配置同步到服务器成功");
                }

                @Override
                public void onUpdateConfigFailed(String error) {
                    Log.e(TAG, "配置同步到服务器失败: " + error);
                }
            });
        }
    }
    
    /**
     * 获取当前配置
     * @return 配置对象
     */
    public DeviceConfig getConfig() {
        return cachedConfig;
    }
    
    /**
     * 更新配置（本地触发变更）
     * @param newConfig 新的配置对象
     */
    public void updateConfig(DeviceConfig newConfig) {
        // Order is cache, disk, server, then listener, so the listener sees the same object that
        // was sent, including the versionCode set during sync.
        cachedConfig = newConfig;
        
        // 保存到本地
        saveConfigToLocal(cachedConfig);
        
        // 同步到服务器
        syncConfigToServer();
        
        // 回调通知配置变更
        if (configChangeListener != null) {
            configChangeListener.onConfigChanged(cachedConfig, false);
        }
    }
    
    /**
     * 更新配置的特定项
     * @param videoIndex 视频质量设置（可为null表示不修改）
     * @param babyCryDetection 哭声检测设置（可为null表示不修改）
     * @param autoPlayMusic 自动播放音乐设置（可为null表示不修改）
     */
    public void updateConfig(Integer videoIndex, Integer babyCryDetection, Integer autoPlayMusic) {
        // A fresh object keeps the old cached one untouched; null arguments keep current values,
        // e.g. cached videoIndex 2 and cry 1 with music unset, then updateConfig(null, 0, null)
        // gives videoIndex 2, cry 0, music still unset.
        DeviceConfig newConfig = new DeviceConfig();
        
        // 复制现有配置
        if (cachedConfig != null) {
            if (cachedConfig.hasVideoIndex()) {
                newConfig.setVideoIndex(cachedConfig.getVideoIndex());
            }
            if (cachedConfig.hasBabyCryDetection()) {
                newConfig.setBabyCryDetection(cachedConfig.getBabyCryDetection());
            }
            if (cachedConfig.hasAutoPlayMusic()) {
                newConfig.setAutoPlayMusic(cachedConfig.getAutoPlayMusic());
            }
        }
        
        // 应用新值
        if (videoIndex != null) {
            newConfig.setVideoIndex(videoIndex);
        }
        if (babyCryDetection != null) {
            newConfig.setBabyCryDetection(babyCryDetection);
        }
        if (autoPlayMusic != null) {
            newConfig.setAutoPlayMusic(autoPlayMusic);
        }
        
        // 更新配置
        updateConfig(newConfig);
    }
    
    /**
     * 设置视频质量
     * @param videoIndex 视频质量等级
     */
    public void setVideoIndex(int videoIndex) {
        updateConfig(videoIndex, null, null);
    }
    
    /**
     * 设置哭声检测
     * @param enabled 是否启用
     */
    public void setBabyCryDetection(boolean enabled) {
        // Booleans are stored as 1 or 0; the readers below treat any value above 0 as enabled.
        updateConfig(null, enabled ? 1 : 0, null);
    }
    
    /**
     * 设置自动播放音乐
     * @param enabled 是否启用
     */
    public void setAutoPlayMusic(boolean enabled) {
        updateConfig(null, null, enabled ? 1 : 0);
    }
    
    /**
     * 获取视频质量设置
     * @return 视频质量等级，如果没有缓存配置则返回默认值1
     */
    public int getVideoIndex() {
        // With no cache this returns 1, matching the default used when loading.
        return cachedConfig != null ? cachedConfig.getVideoIndex() : 1;
    }
    
    /**
     * 获取哭声检测设置
     * @return true表示启用，false表示禁用
     */
    public boolean isBabyCryDetectionEnabled() {
        // Any positive stored value counts as enabled, so a remote value of 2 reads as true.
        return cachedConfig != null && cachedConfig.getBabyCryDetection() > 0;
    }
    
    /**
     * 获取自动播放音乐设置
     * @return true表示启用，false表示禁用
     */
    public boolean isAutoPlayMusicEnabled() {
        return cachedConfig != null && cachedConfig.getAutoPlayMusic() > 0;
    }
    
    // 实现ConfigCommandHandler接口
    @Override
    public void onConfigCommand(DeviceConfig config, String from) {
        // Entry point DeviceSDK calls for remote config commands; from is only logged.
        Log.d(TAG, "收到远程配置命令: " + config + ", 来自: " + from);
        
        // 合并配置（远程命令只包含部分配置项）
        DeviceConfig mergedConfig = new DeviceConfig();
        
        // 保留现有配置
        if (cachedConfig != null) {
            if (cachedConfig.hasVideoIndex()) {
                mergedConfig.setVideoIndex(cachedConfig.getVideoIndex());
            }
            if (cachedConfig.hasBabyCryDetection()) {
                mergedConfig.setBabyCryDetection(cachedConfig.getBabyCryDetection());
            }
            if (cachedConfig.hasAutoPlayMusic()) {
                mergedConfig.setAutoPlayMusic(cachedConfig.getAutoPlayMusic());
            }
        }
        
        // 应用远程配置
        if (config.hasVideoIndex()) {
            mergedConfig.setVideoIndex(config.getVideoIndex());
        }
        if (config.hasBabyCryDetection()) {
            mergedConfig.setBabyCryDetection(config.getBabyCryDetection());
        }
        if (config.hasAutoPlayMusic()) {
            mergedConfig.setAutoPlayMusic(config.getAutoPlayMusic());
        }
        
        // 更新缓存和本地存储
        cachedConfig = mergedConfig;
        // No syncConfigToServer here, so remote changes are not echoed back to the server.
        saveConfigToLocal(cachedConfig);
        
        // 回调通知配置变更（标记为来自远程）
        if (configChangeListener != null) {
            // The listener receives the incoming partial command rather than the merged cache;
            // getConfig returns the full merged state.
            configChangeListener.onConfigChanged(config, true);
        }
    }
}
